/*
 * Runs the Radio page of HomeActivity against a local directory server that
 * StartApp.startRadioDirectory starts for each test. stop closes the server, clears the radio.url
 * property, stops the player and signs out of Firebase, so every test starts signed out. The
 * favourites tests read and write the signed-in user's stations collection in Firestore, under
 * users, the user's uid, then stations.
 */
package unnamed;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.doubleTwist.cloudPlayer.AudioPlayerService;
import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.helpers.RadioTimeHelper;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Radio page of HomeActivity on the directory stand-in (a top list with the folder Jazz and
 * City Radio, Blue Note FM in the folder), driven as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	private RadioDirectory directory;

	@Before
	public void startDirectory() throws Exception {
		directory = StartApp.startRadioDirectory();
	}

	@After
	public void stop() {
		directory.close();
		System.clearProperty("radio.url");
		StartApp.stopPlayer();
		FirebaseAuth.getInstance().signOut();
	}

	/**
	 * setup takes the activity through create, start and resume before the Radio page is opened.
	 */
	private static HomeActivity openRadio() throws Exception {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		StartApp.openPage(activity, "Radio");
		return activity;
	}

	/**
	 * Reads the current fragment's empty_text view, so the page must already have a view.
	 */
	private static boolean showsEmptyText(HomeActivity activity) {
		return activity.getCurrentFragment().getView().findViewById(R.id.empty_text).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aFolderOpensWithItsSections() throws Exception {
		HomeActivity activity = openRadio();
		// A folder row shows only its title, while a station row shows its title, a dash and its
		// subtitle.
		assertEquals(Arrays.asList("Jazz", "City Radio - News and talk"), StartApp.visibleRows(activity));
		StartApp.pick(activity, "Jazz");
		// Opening a folder sets the activity title to its name and lists its sections under a
		// Stations header.
		assertEquals("Jazz", activity.getTitle().toString());
		assertEquals(Arrays.asList("Stations", "Blue Note FM - Jazz all day"), StartApp.visibleRows(activity));
	}

	@Test
	public void searchFindsStationsOrSaysThereAreNone() throws Exception {
		HomeActivity activity = openRadio();
		StartApp.search(activity, "jazz");
		assertEquals(Collections.singletonList("Blue Note FM - Jazz all day"), StartApp.visibleRows(activity));
		// A search with no results shows a single row that quotes the query.
		StartApp.search(activity, "polka");
		assertEquals(Collections.singletonList("No stations found for \"polka\""), StartApp.visibleRows(activity));
	}

	@Test
	public void aStationPlaysItsStream() throws Exception {
		HomeActivity activity = openRadio();
		// Picking a station starts playback with the station's name as the title.
		StartApp.pick(activity, "City Radio");
		assertEquals("City Radio", AudioPlayerService.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
		assertEquals(PlaybackStateCompat.STATE_PLAYING, AudioPlayerService.getPlaybackState().getState());
	}

	@Test
	public void anErrorAnswerOrNoAnswerShowsTheEmptyText() throws Exception {
		HomeActivity activity = openRadio();
		// The directory does not know this link and answers with an error, so the list stays empty
		// and empty_text shows.
		RadioTimeHelper.BrowseItem unknown = new RadioTimeHelper.BrowseItem();
		unknown.type = "link";
		unknown.text = "Gone";
		unknown.URL = directory.getBaseUrl() + "Browse.ashx?id=gone";
		activity.onItemSelected(unknown);
		StartApp.settle();
		assertTrue(showsEmptyText(activity));
		assertEquals(Collections.emptyList(), StartApp.visibleRows(activity));

		StartApp.backToPages(activity);
		assertTrue(!showsEmptyText(activity));
		// With the directory closed, the refresh gets no answer, and the same empty text must
		// appear.
		directory.close();
		StartApp.refresh(activity);
		assertTrue(showsEmptyText(activity));
		assertEquals(Collections.emptyList(), StartApp.visibleRows(activity));
	}

	@Test
	public void cloudFavouritesComeDownAndOpenAsAFolder() throws Exception {
		AuthUI.signIn("radio@example.com");
		// Marks station s2 as a cloud favourite before the page opens, so the first load puts a
		// Favorites folder on top.
		stations().document("s2").set(Collections.singletonMap("favorite", true));
		HomeActivity activity = openRadio();
		assertEquals(Arrays.asList("Favorites", "Jazz", "City Radio - News and talk"), StartApp.visibleRows(activity));
		StartApp.pick(activity, "Favorites");
		assertEquals(Collections.singletonList("Blue Note FM - Jazz all day"), StartApp.visibleRows(activity));
	}

	@Test
	public void localFavouritesGoUpOnce() throws Exception {
		AuthUI.signIn("radio2@example.com");
		// Built but not set up, this activity serves only as the Context for storing the local
		// favourites.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).get();
		RadioTimeHelper.setFavorites(activity, Collections.singleton("s1"));
		activity = openRadio();
		assertEquals(Arrays.asList("Favorites", "Jazz", "City Radio - News and talk"), StartApp.visibleRows(activity));
		// The local favourite s1 must be uploaded as the single document, and RadioFavoritesSynced
		// is set once the upload is done.
		assertEquals(Collections.singletonList("s1"), Collections.singletonList(stations().get().getResult().getDocuments().get(0).getId()));
		assertTrue(Prefs.getBoolean(activity, "RadioFavoritesSynced", false));
	}

	/**
	 * Needs a signed-in user, because getCurrentUser is dereferenced.
	 */
	private static CollectionReference stations() {
		return FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).collection("stations");
	}
}
