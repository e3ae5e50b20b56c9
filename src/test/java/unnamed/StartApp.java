/*
 * Launches HomeActivity under Robolectric and runs the steps that system properties ask for,
 * printing the screen and the player after each step and saving it as a PNG. Everything goes
 * through static helpers that share a few static fields: home (the activity's controller), player
 * and podcastService (service controllers built on demand), podcastServer, and pcm, the audio data
 * of copied WAV files. Files have to go through copy before the app scans them, because the
 * emulated retriever and player only know the tags and lengths registered there under each
 * absolute path. The emulated device starts no services and runs no loopers by itself, so
 * runPlayer hands started intents to the services after each tap, and settle, await or stream run
 * the loopers until work on other threads is done.
 */
package unnamed;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.widget.ActionBarContextView;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.doubleTwist.cloudPlayer.AudioPlayerService;
import com.doubleTwist.cloudPlayer.DownloadService;
import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.cloudPlayer.LargeWidgetProvider;
import com.doubleTwist.cloudPlayer.MediaLibraryService;
import com.doubleTwist.cloudPlayer.PodcastEpisodesActivity;
import com.doubleTwist.podcast.PodcastUpdateService;
import com.doubleTwist.providers.NGPodcastStore;
import com.firebase.ui.auth.AuthUI;
import com.google.common.io.ByteStreams;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.doubleTwist.providers.NGMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: HomeActivity under Robolectric on the audio files of a folder, which are copied onto
 * the device's music folder first. The library scan runs to its end; the screen's title and
 * visible rows are printed and the screen is saved as target/start.png.
 *
 *   mvn -B test -Dtest=StartApp -Dmusic=/path/to/folder [-Dpage=Albums] [-Dpick=Title,...]
 *       [-Dswitch] [-Dsearch=word] [-Dsort="Artist"]
 *       [-Dplay=row] [-Dselect=all|row,row... [-Dcommand=play|play_next|queue|append|addToPlaylist|delete]]
 *       [-Droute="name"] [-Dwidget=next,previous,playpause,repeat,shuffle,end] [-Dseek=ms]
 *       [-Dbuy=sku] [-Drestore=sku,sku] [-Dsignin=address [-Dcloud=Key=value,...]] [-Drate="text"]
 *       [-Dplaylist=Name] [-Dmove=0,2] [-Dfolder=/path/to/folder] [-Dradio=on [-Dradio.stop=true]]
 *       [-Dfeeds=/path/to/feeds] [-Dpodcast=name.xml|URL [-Dpodcast.auth=user:password]] [-Dpodcasts="words"]
 *       [-Dpodcasts.category=Name] [-Drefresh=true] [-Depisodes="Podcast" [-Depisodes.sort=Title] [-Dplay.episode=row]
 *       [-Dhide.listened=true] [-Ddownload=row] [-Ddelete=row]] [-Dunsubscribe="Podcast"]
 *       [-Dallplay.players=A,B,C [-Dallplay=A,group:A+B,volume:40,volume:A=70,This Device]]
 *       [-Dairplay=Name[:PIN] -Droute=Name [-Dpin=PIN]]
 *
 * Without -Dmusic a small generated folder is used. -Dpage opens a page by its tab title, -Dpick
 * taps the rows of these titles one after the other (an artist, album, folder, a video, ...) and
 * prints the activity a tap starts (a video's player), -Dswitch swaps the page's list and grid
 * (its show_counts / list view menu item), -Dsearch
 * types into the search box, -Dsort picks an entry of the "Sort by" dialog, -Dplay taps that row
 * (1 is the first), -Dselect selects all rows or the rows given and gives the selection bar's
 * -Dcommand (play by default), -Dwidget presses the buttons of a wide home-screen widget one after
 * another ("end" lets the playing track end). -Dplaylist makes a playlist with the "+" of the
 * playlists page, adds all songs to it and opens it; -Dmove then moves a row of the open playlist
 * as dropping a dragged row does. -Dfolder copies a folder onto the device and chooses it as the
 * music folder. Each step prints the screen and the player's state again and saves the screen as
 * target/<step>.png, and the widget's title and target/widget.png.
 * The emulated device's MediaMetadataRetriever knows the tags of WAV files (RIFF INFO) and their
 * length, and the length of MP4 videos; other files show under their file names. -Dbuy tries to buy from the stand-in store,
 * -Drestore restores purchases from the web service stand-in holding those products, -Dsignin
 * signs in through the sign-in stand-in and prints the settings synced (-Dcloud: the settings the
 * user already has in the cloud), -Drate sends feedback from the rate dialog. -Droute picks the
 * output of that name in the action bar's chooser before playing (a stand-in device from
 * -Dupnp.renderers=name or -Dfling.players=name), -Dseek drags the now-playing seek bar; each
 * prints the output's status, and at the end the run comes back to this device. -Dradio starts the
 * radio directory stand-in (startRadioDirectory) for the Radio page (-Dpage=Radio, -Dpick=Jazz,
 * -Dsearch=word; a picked station plays); -Dradio.stop stops it at the end and loads the list
 * on the screen again.
 * Podcasts: the stand-in directory (PodcastDirectoryServer) serves the feeds of -Dfeeds (else two
 * sample feeds, news.xml and jazz.xml); -Dpodcast subscribes to a served feed (or a URL) by typing
 * its address into the Podcasts page's search box (-Dpodcast.auth: the feed answers 401 until the
 * credentials dialog sends these), -Dpodcasts searches the directory and subscribes to the first
 * podcast found, -Dpodcasts.category lists a category, -Drefresh reads the feeds again; -Depisodes
 * opens a podcast's episodes, sorts them (-Depisodes.sort), plays a row to its end (-Dplay.episode),
 * hides the listened ones, downloads a row and deletes its file; -Dunsubscribe removes a podcast.
 * With stand-in AllPlay speakers (-Dallplay.players) the AllPlay setting is on, so they are outputs too, and
 * -Dallplay gives the steps of the speaker dialog (see allPlay). -Dairplay starts a stand-in AirPlay
 * receiver on this machine (asking for the PIN when one is given) for the app to find; -Dpin
 * answers the app's PIN dialog, and the song then plays there (see airPlay).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { NsdNetwork.class, TestAudio.TimedExtractor.class })
public class StartApp {

	// Each step runs only when its property is set, and always in this order. The order matters
	// where a step relies on an earlier one: the route is picked before a row plays, so playback
	// starts on that output, and the widget is placed before play, so its title can be printed.
	@Test
	public void start() throws Exception {
		// The radio directory and the receiver start before launch, because they set properties
		// and shadows the app and the emulated device read (radio.url, mdns.group, mdns.port and
		// the Wi-Fi address).
		RadioDirectory radio = (System.getProperty("radio") != null) ? startRadioDirectory() : null;
		String music = System.getProperty("music");
		// Without -Dmusic, the three-song sample folder is written into a temporary directory.
		File folder = (music != null) ? new File(music) : writeSampleFolder(Files.createTempDirectory("music").toFile());
		String airplay = System.getProperty("airplay");
		// "Name:PIN" splits into one or two parts. music == null means the generated folder is
		// used, and only that folder also gets the Tone song.
		RaopReceiver receiver = (airplay != null) ? startReceiver(airplay.split(":"), folder, music == null) : null;
		// An unset property or a trailing comma gives empty names, which are skipped.
		for (String name : System.getProperty("fling.players", "").split(",")) {
			// a Fire TV announces its player by DNS-SD
			if (!name.isEmpty())
				NsdNetwork.announce("_amzn-wplay._tcp.", name.trim(), 0, "t=7");
		}
		HomeActivity activity = launch(folder);
		// the AirPlay provider asks the network for services a second after discovery starts
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		show(activity, "start");
		if (System.getProperty("page") != null) {
			openPage(activity, System.getProperty("page"));
			show(activity, "page");
		}
		if (System.getProperty("switch") != null) {
			switchLayout(activity);
			show(activity, "switch");
		}
		// "".split(",") gives one empty string, so the isEmpty check is what skips the loop when
		// -Dpick is absent.
		for (String title : System.getProperty("pick", "").split(",")) {
			if (!title.isEmpty()) {
				pick(activity, title);
				showStarted(activity);
				show(activity, "pick");
			}
		}
		if (System.getProperty("search") != null) {
			search(activity, System.getProperty("search"));
			show(activity, "search");
		}
		if (System.getProperty("sort") != null) {
			sortBy(activity, System.getProperty("sort"));
			show(activity, "sort");
		}
		if (System.getProperty("allplay.players") != null) {
			// with the AllPlay setting on, the app's start registers the speakers' route provider
			Prefs.putBoolean(activity, "AllPlayEnabled", true);
			AllPlayProvider.registerProvider(activity);
		}
		String route = System.getProperty("route");
		// Picked before play, so the song starts on that output.
		if (route != null) {
			pickRoute(activity, route);
			showRoute("route");
		}
		if (System.getProperty("pin") != null)
			enterPin(activity, System.getProperty("pin"));
		// A widget is placed only when play or a widget step needs one; otherwise the id stays 0
		// and no widget step runs.
		int widgetId = (System.getProperty("play") != null || System.getProperty("widget") != null) ? placeWidget() : 0;
		if (System.getProperty("play") != null) {
			// -Dplay counts from 1 and playRow counts from 0, so -Dplay=1 taps child 0.
			playRow(activity, Integer.parseInt(System.getProperty("play")) - 1);
			show(activity, "play");
			showWidget(widgetId, "widget");
			// The receiver steps need the song to be on the receiver, which only happens when
			// -Droute picked it.
			if (receiver != null && route != null)
				airPlay(activity, receiver, widgetId);
		}
		if (System.getProperty("select") != null) {
			select(activity, System.getProperty("select"), System.getProperty("command", "play"));
			show(activity, "select");
		}
		if (System.getProperty("allplay") != null)
			allPlay(activity, System.getProperty("allplay"));
		if (System.getProperty("buy") != null)
			buy(activity, System.getProperty("buy"));
		if (System.getProperty("restore") != null)
			restore(activity, System.getProperty("restore").split(","));
		if (System.getProperty("signin") != null)
			signIn(activity, System.getProperty("signin"), System.getProperty("cloud"));
		if (System.getProperty("rate") != null)
			System.out.println("== feedback sent:\n" + rate(activity, System.getProperty("rate")));
		// "end" is not a button: it lets the track run out instead.
		for (String button : System.getProperty("widget", "").split(",")) {
			if (button.isEmpty())
				continue;
			if (button.equals("end"))
				endTrack();
			else
				pressWidgetButton(widgetId, button);
			show(activity, "widget-" + button);
			showWidget(widgetId, "widget");
		}
		if (System.getProperty("playlist") != null) {
			makePlaylist(activity, System.getProperty("playlist"));
			show(activity, "playlist");
		}
		if (System.getProperty("move") != null) {
			// Takes "from,to", both positions in the open playlist's adapter.
			String[] positions = System.getProperty("move").split(",");
			move(activity, Integer.parseInt(positions[0]), Integer.parseInt(positions[1]));
			show(activity, "move");
		}
		if (System.getProperty("folder") != null) {
			chooseMusicFolder(activity, new File(System.getProperty("folder")));
			show(activity, "folder");
		}
		if (System.getProperty("seek") != null) {
			seek(activity, Integer.parseInt(System.getProperty("seek")));
			show(activity, "seek");
			showRoute("seek");
		}
		if (System.getProperty("feeds") != null || System.getProperty("podcast") != null || System.getProperty("podcasts") != null)
			podcasts(activity);
		if (route != null && !route.equals("This device")) {
			// the route stops its item, and the player comes back to this device
			pickRoute(activity, "This device");
			show(activity, "this-device");
			showRoute("this-device");
		}
		if (radio != null && System.getProperty("radio.stop") != null) {
			// The directory is closed before the reload, so the page shows how it reacts once the
			// directory no longer answers.
			radio.close();
			refresh(activity);
			show(activity, "radio-stopped");
		}
		if (receiver != null) {
			// Waits until every stream run that started has a matching TEARDOWN for its RECORD,
			// and only then compares the received audio.
			stream(() -> Collections.frequency(receiver.events(), "TEARDOWN") >= Collections.frequency(receiver.events(), "RECORD"));
			showReceiver(receiver, "stop");
			compareAudio(receiver);
			receiver.close();
		}
	}

	/**
	 * The radio directory stand-in with a top list (the folder Jazz and the station City Radio)
	 * and, in the folder, the station Blue Note FM; the app is pointed at it (radio.url), and the
	 * emulated MediaPlayer is given the length of each station's stream as a device reads it.
	 */
	static RadioDirectory startRadioDirectory() throws Exception {
		RadioDirectory directory = new RadioDirectory();
		directory.addFolder(null, "g1", "Jazz");
		directory.addStation(null, "s1", "City Radio", "News and talk", "mp3");
		directory.addStation("g1", "s2", "Blue Note FM", "Jazz all day", "aac");
		System.setProperty("radio.url", directory.getBaseUrl());
		// Fetches each station's stream once and reads its 44-byte WAV header: the data size at
		// offset 40, times 1000, divided by the byte rate at offset 28, gives the length in ms.
		// For example, 8000 bytes at 16000 bytes/s give 500 ms.
		for (String station : new String[] { "s1", "s2" }) {
			String url = directory.tuneUrl(station);
			ByteBuffer wav = ByteBuffer.wrap(ByteStreams.toByteArray(new URL(url).openStream())).order(ByteOrder.LITTLE_ENDIAN);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(wav.getInt(40) * 1000 / wav.getInt(28), 0));
		}
		return directory;
	}

	/**
	 * Lets the logos of the radio rows on the screen come and fade in: Picasso hands them over
	 * after delays of the emulated clock.
	 */
	static void awaitLogos(BaseActivity activity) throws InterruptedException {
		RecyclerView list = currentList(activity);
		// Runs at most 40 rounds of 50 ms on both clocks. It stops once 5 rounds, not necessarily
		// in a row, found every visible logo with a drawable, and it stops at once when no row
		// shows a logo.
		for (int i = 0, shown = 0; list != null && logos(list, false) > 0 && i < 40 && shown < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// A real sleep as well, since the image loads finish on other threads.
			Thread.sleep(50);
			if (logos(list, true) == logos(list, false))
				shown++;
		}
	}

	/**
	 * A stand-in AirPlay receiver on this machine (name and PIN), writing to target/receiver-name,
	 * and the emulated Wi-Fi on 127.0.0.1 with the app's mDNS browser asking the receiver's
	 * responder. With tone set, the folder gets a 5 s 44.1 kHz stereo song, "Tone".
	 */
	static RaopReceiver startReceiver(String[] nameAndPin, File folder, boolean tone) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A missing PIN part leaves the PIN null, and the receiver writes under
		// target/receiver-<name>.
		RaopReceiver receiver = new RaopReceiver(nameAndPin[0], nameAndPin.length > 1 ? nameAndPin[1] : null, new File("target/receiver-" + nameAndPin[0]));
		// These properties point the app's mDNS browser at the receiver's responder on the
		// loopback address.
		System.setProperty("mdns.group", "127.0.0.1");
		System.setProperty("mdns.port", String.valueOf(receiver.getMdnsPort()));
		// The emulated Wi-Fi reports the loopback address, so the app's discovery looks on this
		// machine.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// 5 * SAMPLE_RATE frames at SAMPLE_RATE make five seconds of stereo.
		if (tone)
			writeWav(new File(folder, "tone.wav"), "Tone", "Test Signal", "Signals", "Test", TestAudio.SAMPLE_RATE, 2, 5 * TestAudio.SAMPLE_RATE);
		return receiver;
	}

	/**
	 * Types the PIN into the app's PIN dialog once it shows, and waits for the output to connect.
	 */
	static void enterPin(HomeActivity activity, String pin) throws Exception {
		// A one-element array, so the lambda can hand out the field it found.
		EditText[] field = new EditText[1];
		// The dialog fragment and its Dialog appear asynchronously. Until both exist the lookup
		// gives null and stream keeps running.
		stream(() -> {
			AlertDialogFragment dialog = (AlertDialogFragment) activity.getFragmentManager().findFragmentByTag("airplayPin");
			field[0] = (dialog == null || dialog.getDialog() == null) ? null : (EditText) dialog.getDialog().findViewById(R.id.text_field);
			return field[0] != null;
		});
		System.out.println("== pin: " + ((TextView) ((AlertDialogFragment) activity.getFragmentManager().findFragmentByTag("airplayPin")).getDialog().findViewById(R.id.alertTitle)).getText());
		field[0].setText(pin);
		// The selected route reaching the connected state shows that the receiver accepted the
		// PIN.
		stream(() -> MediaRouter.getInstance(activity).getSelectedRoute().getConnectionState() == MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED);
		showRoute("pin");
	}

	/**
	 * The playing song on an AirPlay receiver: after a second it is paused and resumed with the
	 * widget's button, dragged to 2 s and the output's volume set to 16; each step prints what the
	 * receiver was told.
	 */
	static void airPlay(HomeActivity activity, RaopReceiver receiver, int widgetId) throws Exception {
		// received counts the bytes of the last segment. At 4 bytes per 16-bit stereo frame, 4 *
		// SAMPLE_RATE bytes are one second of audio.
		stream(() -> received(receiver) >= 4 * TestAudio.SAMPLE_RATE);
		showReceiver(receiver, "playing");
		pressWidgetButton(widgetId, "playpause");
		// A FLUSH event shows that the pause reached the receiver.
		stream(() -> receiver.events().contains("FLUSH"));
		showReceiver(receiver, "paused");
		pressWidgetButton(widgetId, "playpause");
		// Resuming starts a second segment, and half a second of it (2 * SAMPLE_RATE bytes) must
		// arrive.
		stream(() -> receiver.segments().size() == 2 && received(receiver) >= 4 * TestAudio.SAMPLE_RATE / 2);
		showReceiver(receiver, "resumed");
		seek(activity, 2000);
		// The seek starts a third segment, which is checked the same way.
		stream(() -> receiver.segments().size() == 3 && received(receiver) >= 4 * TestAudio.SAMPLE_RATE / 2);
		showReceiver(receiver, "seek");
		MediaRouter.getInstance(activity).getSelectedRoute().requestSetVolume(16);
		// The event right after RECORD is taken as the volume sent when the stream starts, so the
		// wait is for a volume event with any other text, the one the request for 16 produces.
		stream(() -> receiver.events().stream().anyMatch(event -> event.startsWith("volume: ") && !event.equals(receiver.events().get(receiver.events().indexOf("RECORD") + 1))));
		showReceiver(receiver, "volume");
	}

	// Bytes of the newest segment, or 0 before any segment arrives.
	private static int received(RaopReceiver receiver) {
		List<byte[]> segments = receiver.segments();
		return segments.isEmpty() ? 0 : segments.get(segments.size() - 1).length;
	}

	private static void showReceiver(RaopReceiver receiver, String step) {
		System.out.println("== receiver after " + step + ": " + receiver.events() + ", volume " + receiver.volume() + " dB");
		showRoute(step);
	}

	/**
	 * Each stream run the receiver decoded, compared with the played file's audio as the receiver
	 * is to get it: at 44.1 kHz (each frame the file's at its time) and in stereo.
	 */
	static void compareAudio(RaopReceiver receiver) throws IOException {
		// The file compared is the one the player's current media id points to, looked up by its
		// LocalPath.
		Cursor track = RuntimeEnvironment.getApplication().getContentResolver().query(NGMediaStore.Media.getContentUri(
				Long.parseLong(AudioPlayerService.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))), new String[] { "LocalPath" }, null, null, null);
		String path = track.moveToFirst() ? track.getString(0) : null;
		track.close();
		// Only WAV files that went through copy have an entry in pcm. For any other file, file
		// stays null and every segment prints as not in the file.
		byte[] source = pcm.get(path);
		byte[] file = null;
		if (source != null) {
			MediaExtractor extractor = new MediaExtractor();
			extractor.setDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path)), null);
			int rate = extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channels = extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			extractor.release();
			// Source frames are bytes / 2 / channels, scaled to SAMPLE_RATE at 4 bytes each. For
			// example, 8000 bytes of 8 kHz mono are 4000 frames, which become 4000 * 44100 / 8000
			// = 22050 frames, or 88200 bytes. The long arithmetic keeps the products from
			// overflowing.
			file = new byte[(int) ((long) source.length / 2 / channels * TestAudio.SAMPLE_RATE / rate) * 4];
			// Each output frame copies the source frame at the same moment, frame * rate /
			// SAMPLE_RATE, so frame 441 takes 8 kHz frame 80. A mono source's single channel fills
			// both channels.
			for (int frame = 0; frame < file.length / 4; frame++) {
				for (int channel = 0; channel < 2; channel++)
					System.arraycopy(source, ((int) ((long) frame * rate / TestAudio.SAMPLE_RATE) * channels + Math.min(channel, channels - 1)) * 2, file, frame * 4 + channel * 2, 2);
			}
		}
		System.out.println("== receiver's audio against the file's (" + (file != null ? file.length : 0) + " bytes)");
		for (byte[] segment : receiver.segments()) {
			int offset = -1;
			// Steps 4 bytes at a time, so a match starts on a frame boundary, and the first match
			// wins.
			for (int at = 0; file != null && offset < 0 && at + segment.length <= file.length; at += 4) {
				if (Arrays.equals(segment, 0, segment.length, file, at, at + segment.length))
					offset = at;
			}
			// Converts the offset to ms as bytes / 4 / SAMPLE_RATE * 1000, so an offset of 176400
			// is 1000 ms.
			System.out.println("   " + segment.length + " bytes: " + (offset >= 0 ? "equal to the file's from " + offset * 1000L / 4 / TestAudio.SAMPLE_RATE + " ms" : "not in the file"));
		}
	}

	/**
	 * The logos the rows show, or only those that came.
	 */
	private static int logos(RecyclerView list, boolean come) {
		// With come false this counts the visible thumbnails, and with true only those that
		// already have a drawable, so equal counts mean every logo has arrived.
		int count = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView logo = list.getChildAt(i).findViewById(R.id.thumbnail);
			if (logo != null && logo.getVisibility() == View.VISIBLE && (!come || logo.getDrawable() != null))
				count++;
		}
		return count;
	}

	/**
	 * Loads the list on the screen again, as typing a space into the search box and taking it out
	 * does.
	 */
	static void refresh(HomeActivity activity) throws InterruptedException {
		// A changed query reloads the list. Adding a space and then removing it returns to the
		// same filter, with null treated as empty.
		String filter = ((BaseFragment) activity.getCurrentFragment()).getFilter();
		search(activity, (filter != null ? filter : "") + " ");
		search(activity, filter != null ? filter : "");
	}

	/**
	 * Lets the emulated clock run with the real one while audio streams, until the condition holds.
	 */
	static void stream(Callable<Boolean> condition) throws Exception {
		// Runs up to 2000 rounds of 10 ms, about 20 s of real time, and moves the emulated main
		// clock by the same amount, so the app's timers keep pace with its audio threads.
		for (int i = 0; i < 2000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// The condition is checked once more, so one that became true in the last round is not
		// reported as a timeout.
		if (!condition.call())
			throw new AssertionError("timed out");
	}

	/**
	 * The output selected in MediaRouter, and a route's status: its description, connection and
	 * volume.
	 */
	static void showRoute(String step) {
		// The default route prints as "this device". For any other route, the connection state
		// indexes the three names: 0 disconnected, 1 connecting, 2 connected.
		MediaRouter.RouteInfo route = MediaRouter.getInstance(RuntimeEnvironment.getApplication()).getSelectedRoute();
		System.out.println("   output: " + (route.isDefault() ? "this device" : route.getName() + " (" + route.getDescription() + ", "
				+ new String[] { "disconnected", "connecting", "connected" }[route.getConnectionState()] + ", volume "
				+ route.getVolume() + " of " + route.getVolumeMax() + ")") + " after " + step);
		// When speakers are configured, their states print under each route line.
		if (System.getProperty("allplay.players") != null)
			showSpeakers();
	}

	/**
	 * The steps of the AllPlay speaker dialog that HomeActivity's speaker button opens, one after
	 * another: a name chooses that speaker, group or "This Device"; group:A+B groups the speakers
	 * with the Group button; volume:N drags the master volume bar, volume:A=N that speaker's own
	 * bar. Each prints the dialog's rows, the speakers and the player; at the end the queue comes
	 * back to this device.
	 */
	static void allPlay(HomeActivity activity, String steps) throws Exception {
		for (String step : steps.split(",")) {
			// Each step needs the speaker button, so it waits until the button shows.
			View button = activity.findViewById(R.id.allplay_gray_actionbar);
			await(() -> button.getVisibility() == View.VISIBLE);
			AllPlayDeviceDialog dialog = AllPlayDeviceDialog.getInstance(activity);
			// The dialog can still be open from the previous step, so the button is clicked only
			// when the dialog is hidden.
			if (!dialog.isShowing())
				button.performClick();
			settle();
			System.out.println("== allplay " + step + "\n   dialog: " + speakerRows(dialog));
			if (step.startsWith("group:")) {
				dialog.findViewById(R.id.allplay_dialog_group_button).performClick();
				settle();
				// "group:A+B" gives the names A and B, and each named speaker's box is ticked if
				// it isn't already.
				List<String> names = Arrays.asList(step.substring(6).split("\\+"));
				for (String name : names) {
					CheckBox box = speakerRow(dialog, name).findViewById(R.id.allplay_device_checkbox);
					if (!box.isChecked())
						box.performClick();
				}
				dialog.findViewById(R.id.allplay_dialog_ok_button).performClick();
				// the group is named after its speakers, the lead first
				await(() -> speakerRows(dialog).stream().anyMatch(row -> new HashSet<>(Arrays.asList(row.split(" \\+ "))).equals(new HashSet<>(names))));
			} else if (step.startsWith("volume:")) {
				// "volume:40" gives one part, for the master bar. "volume:A=70" gives speaker A
				// and its level.
				String[] volume = step.substring(7).split("=");
				SeekBar master = dialog.findViewById(R.id.allplay_volume_bar);
				// The change is wrapped in start and stop tracking, as a touch would be, and the
				// progress is reported as coming from the user (true).
				dialog.onStartTrackingTouch(master);
				settle();
				// A speaker row keeps its bar listener as the row's tag, so the listener is called
				// directly with the new level.
				View row = volume.length > 1 ? speakerRow(dialog, volume[0]) : null;
				if (row != null)
					((SeekBar.OnSeekBarChangeListener) row.getTag()).onProgressChanged(row.findViewById(R.id.allplay_device_volume_bar), Integer.parseInt(volume[1]), true);
				else
					dialog.onProgressChanged(master, Integer.parseInt(volume[0]), true);
				dialog.onStopTrackingTouch(master);
				settle();
				dialog.dismiss();
				settle();
			} else {
				// Any other step is a row name: tapping it chooses that output and closes the
				// dialog, and runPlayer then lets the queue move.
				speakerRow(dialog, step).performClick();
				await(() -> !dialog.isShowing());
				runPlayer();
			}
			showSpeakers();
			show(activity, "allplay");
		}
		// Ends on "This Device" while a speaker is still chosen, so the run finishes on this
		// device; the recursive call runs only that step.
		if (AllPlayManager.getInstance().hasActiveZone())
			allPlay(activity, "This Device");
	}

	/**
	 * Each AllPlay speaker or group: whether the dialog chose it, its state, track and volumes.
	 */
	static void showSpeakers() {
		// The chosen zone is the current session's. Each zone line lists its players' own volumes
		// after the zone's volume.
		Zone chosen = AllPlayManager.getInstance().getCurrentSession().getCurrentZone();
		for (Zone zone : AllPlayManager.getInstance().getZones()) {
			MediaItem item = zone.getPlaylist().getCurrentItem();
			String volumes = "";
			for (Player player : zone.getPlayers())
				volumes += ", " + player.getDisplayName() + " " + player.getVolume();
			System.out.println("   speaker " + zone.getDisplayName() + (zone.equals(chosen) ? " (chosen): " : ": ") + zone.getPlayerState()
					+ (item != null ? " " + item.getTitle() + " at " + zone.getPlayerPosition() + " ms" : "") + "; volume " + zone.getVolume() + volumes);
		}
	}

	/**
	 * The names on the rows of the speaker dialog's list.
	 */
	static List<String> speakerRows(AllPlayDeviceDialog dialog) {
		// Idling first lets pending adapter changes land. Rows are built fresh from the adapter,
		// so rows outside the visible list count too; a row that is itself a TextView is read
		// directly.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = dialog.findViewById(R.id.allplay_dialog_devices_list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.allplay_device_name))).getText().toString());
		}
		return rows;
	}

	private static View speakerRow(AllPlayDeviceDialog dialog, String name) {
		ListView list = dialog.findViewById(R.id.allplay_dialog_devices_list);
		// Builds the row's view afresh at the index that speakerRows finds for the name.
		return list.getAdapter().getView(speakerRows(dialog).indexOf(name), null, list);
	}

	/**
	 * Drags the now-playing bar's seek bar to the position, in ms.
	 */
	static void seek(HomeActivity activity, int position) throws InterruptedException {
		SeekBar bar = activity.findViewById(R.id.now_playing_seekbar);
		// The position goes in as the bar's progress in ms, and then the stop-tracking callback
		// runs as it does at the end of a drag.
		bar.setProgress(position);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		runPlayer();
	}

	/**
	 * Two tagged songs, one in a subfolder, and one with a name only.
	 */
	static File writeSampleFolder(File folder) throws IOException {
		// Live has to exist before evening.wav is written into it. The untagged song gets no INFO
		// chunk, so it shows under its file name.
		new File(folder, "Live").mkdirs();
		writeWav(new File(folder, "morning.wav"), "Morning", "Alpha Band", "First Light", "Jazz");
		writeWav(new File(folder, "Live/evening.wav"), "Evening", "Beta Trio", "Night Songs", "Blues");
		writeWav(new File(folder, "untagged song.wav"), null, null, null, null);
		return folder;
	}

	/**
	 * Half a second of 8 kHz 16-bit mono, with title, artist, album and genre in a LIST/INFO chunk.
	 */
	static void writeWav(File file, String title, String artist, String album, String genre) throws IOException {
		// 4000 frames at 8000 Hz last 0.5 s, and at 2 bytes per frame the data chunk is 8000
		// bytes.
		writeWav(file, title, artist, album, genre, 8000, 1, 4000);
	}

	/**
	 * frames of 16-bit PCM: a fast ramp, on a second channel a slow one, so that no stretch of the
	 * sound repeats.
	 */
	static void writeWav(File file, String title, String artist, String album, String genre, int rate, int channels, int frames) throws IOException {
		// Each INFO entry is its id, a length, the value with a trailing NUL, and a pad byte when
		// the length is odd. For example, "Alpha Band" becomes 11 bytes plus one pad byte.
		ByteBuffer info = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		// Without a title no INFO data is written, so artist, album and genre are ignored too.
		if (title != null) {
			info.put("INFO".getBytes(StandardCharsets.US_ASCII));
			for (String[] tag : new String[][] { { "INAM", title }, { "IART", artist }, { "IPRD", album }, { "IGNR", genre } }) {
				byte[] value = (tag[1] + "\0").getBytes(StandardCharsets.UTF_8);
				info.put(tag[0].getBytes(StandardCharsets.US_ASCII)).putInt(value.length).put(value);
				if ((value.length & 1) != 0)
					info.put((byte) 0);
			}
		}
		// For example, 4000 frames * 1 channel * 2 bytes = 8000 bytes.
		int size = frames * channels * 2;
		// 44 bytes cover the RIFF header, the fmt chunk and the data header, and 8 more cover the
		// LIST header. The file is written up to position, so those 8 bytes go unused when there
		// are no tags.
		ByteBuffer b = ByteBuffer.allocate(44 + 8 + info.position() + size).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(b.capacity() - 8).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		// Format 1 is PCM, followed by a byte rate of rate * channels * 2, a block size of
		// channels * 2 and 16 bits per sample. 8 kHz mono gives 16000 bytes/s with 2-byte blocks.
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
				.putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
		if (info.position() > 0)
			b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(info.position()).put(info.array(), 0, info.position());
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
		// Channel 0 rises by 7 per frame, wrapping as a short, and channel 1 rises by 1 every 7
		// frames, so compareAudio finds a segment's offset at one place.
		for (int i = 0; i < frames; i++) {
			b.putShort((short) (i * 7));
			if (channels > 1)
				b.putShort((short) (i / 7));
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array(), 0, b.position());
		out.close();
	}

	// The HomeActivity controller from launch, kept so that back can pause and resume it.
	private static ActivityController<HomeActivity> home = null;

	/**
	 * Grants the media permission, copies the folder onto the device's music folder, starts
	 * HomeActivity and runs the library scan it asks for.
	 */
	static HomeActivity launch(File folder) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
		// Copied before the activity starts, so the scan finds the files with their tags already
		// registered by copy.
		copy(folder, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity activity = home.get();
		// HomeActivity's start asks for the library scan, and it runs here because the emulated
		// device starts no services.
		Intent scan = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MediaLibraryService.class, scan).create().startCommand(0, 1);
		settle();
		return activity;
	}

	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory()) {
				copy(files[i], target);
			} else {
				Files.copy(files[i].toPath(), target.toPath());
				// Each file is registered under its new device path, since the shadows look
				// entries up by that path.
				readWavTags(target);
				readMp4Duration(target);
			}
		}
	}

	/**
	 * Gives the emulated MediaMetadataRetriever what the device's would read from a WAV file.
	 */
	static final Map<String, byte[]> pcm = new HashMap<>();

	// Walks the RIFF chunks after the 12-byte header. A file that isn't WAVE is left alone and
	// shows under its file name.
	private static void readWavTags(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (data.length < 12 || !"WAVE".equals(new String(data, 8, 4, StandardCharsets.US_ASCII)))
			return;
		String path = file.getAbsolutePath();
		// Parallel arrays: the INFO id at index t maps to the retriever key at the same index.
		String[] tags = { "INAM", "IART", "IPRD", "IGNR", "ICRD", "ITRK" };
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE,
				MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER };
		long byteRate = 0;
		int channels = 0;
		// Each step skips the 8-byte chunk header, the chunk's size and, when the size is odd, a
		// pad byte, since RIFF keeps chunks on even offsets.
		for (int pos = 12; pos + 8 <= data.length; pos += 8 + b.getInt(pos + 4) + (b.getInt(pos + 4) & 1)) {
			String id = new String(data, pos, 4, StandardCharsets.US_ASCII);
			// end is clipped to the file length in case the last chunk is cut short.
			int end = Math.min(data.length, pos + 8 + b.getInt(pos + 4));
			if (id.equals("fmt ")) {
				// Within the fmt chunk, channels sit at +10 and the byte rate at +16, after the
				// 8-byte header, the format and the channel count and sample rate.
				byteRate = b.getInt(pos + 16);
				channels = b.getShort(pos + 10);
			}
			else if (id.equals("data") && byteRate > 0) {
				// The data chunk counts only after fmt gave a byte rate. Its length in ms is size
				// * 1000 / byte rate, for example 8000 * 1000 / 16000 = 500.
				long duration = b.getInt(pos + 4) * 1000L / byteRate;
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
				// and its 16-bit PCM to the media extractor, for the outputs that decode it here
				pcm.put(path, Arrays.copyOfRange(data, pos + 8, end));
				// The sample rate is byte rate / channels / 2, and the frames are data bytes /
				// channels / 2: 16000 / 1 / 2 = 8000 Hz and 8000 / 1 / 2 = 4000 frames.
				TestAudio.register(RuntimeEnvironment.getApplication(), Uri.fromFile(file), (int) byteRate / channels / 2, channels,
						(end - pos - 8) / channels / 2, pcm.get(path));
			}
			else if (id.equals("LIST") && new String(data, pos + 8, 4, StandardCharsets.US_ASCII).equals("INFO")) {
				for (int p = pos + 12; p + 8 <= end; p += 8 + b.getInt(p + 4) + (b.getInt(p + 4) & 1)) {
					int t = Arrays.asList(tags).indexOf(new String(data, p, 4, StandardCharsets.US_ASCII));
					// Values lose their NUL terminator and padding before they go to the shadow.
					if (t >= 0)
						ShadowMediaMetadataRetriever.addMetadata(path, keys[t], new String(data, p + 8, b.getInt(p + 4), StandardCharsets.UTF_8).replace("\0", "").trim());
				}
			}
		}
	}

	/**
	 * Gives the emulated MediaMetadataRetriever the length of an MP4 (3GP, M4V) video: its movie
	 * header box, "mvhd" (version, flags, times, time scale, duration).
	 */
	static void readMp4Duration(File file) throws IOException {
		if (!file.getName().toLowerCase(java.util.Locale.US).matches(".*\\.(mp4|m4v|3gp)"))
			return;
		byte[] data = Files.readAllBytes(file.toPath());
		// pos points at the version byte right after the first "mvhd". ISO-8859-1 keeps one char
		// per byte, so the index is a byte offset, and a missing box gives -1 + 4 = 3, which the
		// check below rejects.
		int pos = new String(data, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4;
		if (pos < 4 || pos + 32 > data.length)
			return;
		ByteBuffer b = ByteBuffer.wrap(data);
		// Version 1 has 64-bit creation and modification times, so the time scale sits at +20 and
		// a 64-bit duration at +24. Version 0 has 32-bit fields at +12 and +16, and the mask reads
		// them as unsigned.
		boolean wide = data[pos] == 1;
		long scale = b.getInt(pos + (wide ? 20 : 12)) & 0xffffffffL;
		long duration = wide ? b.getLong(pos + 24) : b.getInt(pos + 16) & 0xffffffffL;
		// duration * 1000 / scale gives ms, so 3000 units at 600 per second is 5000 ms. A scale of
		// 0 leaves no length registered.
		if (scale > 0)
			ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration * 1000 / scale));
	}

	/**
	 * Taps the list/grid switch (show_counts) in the menu of the page on the screen.
	 */
	static void switchLayout(HomeActivity activity) throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.show_counts);
		settle();
	}

	/**
	 * Prints the activity the last step started, such as the video player, and what it can read
	 * from the URI it was given.
	 */
	static Intent showStarted(HomeActivity activity) throws IOException {
		// getNextStartedActivity consumes the intent, so each call sees a new one or null.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent != null && intent.getData() != null) {
			long size = 0;
			byte[] buffer = new byte[8192];
			try (java.io.InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
				// Reads the whole stream to count its bytes, which shows the URI opens through the
				// app's content resolver.
				for (int n; (n = in.read(buffer)) > 0; )
					size += n;
			}
			System.out.println("   started: " + intent.getAction() + " " + intent.getData() + " (" + intent.getType() + ", " + size + " bytes readable)");
		}
		return intent;
	}

	/**
	 * Runs the main looper while scans and list loads finish on their threads.
	 */
	static void settle() throws InterruptedException {
		// Waits for 10 rounds of about 30 ms with no scan running. A round that sees a scan sets
		// the count back, so a long scan keeps it waiting for as long as it runs.
		for (int quiet = 0; quiet < 10; quiet++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
			if (MediaLibraryService.isScanning())
				quiet = 0;
		}
	}

	/**
	 * The list of the page or item on the screen.
	 */
	static RecyclerView currentList(BaseActivity activity) {
		return findList(activity.getCurrentFragment().getView());
	}

	// Searches depth first, the first RecyclerView in child order wins, and the result is null
	// when there is none.
	private static RecyclerView findList(View view) {
		if (view instanceof RecyclerView)
			return (RecyclerView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	/**
	 * Title and subtitle of each row on the screen.
	 */
	static List<String> visibleRows(BaseActivity activity) {
		RecyclerView list = currentList(activity);
		List<String> rows = new ArrayList<>();
		// Only attached children are read, so rows scrolled off don't print, and a subtitle prints
		// only while it is shown.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = row.findViewById(R.id.title);
			TextView subtitle = row.findViewById(R.id.subtitle);
			if (title != null)
				rows.add(title.getText() + (subtitle != null && subtitle.isShown() ? " - " + subtitle.getText() : ""));
		}
		return rows;
	}

	/**
	 * Scrolls the list to its last row; false when that row already showed.
	 */
	static boolean scrollToEnd(BaseActivity activity) throws InterruptedException {
		RecyclerView list = currentList(activity);
		int last = list.getAdapter().getItemCount() - 1;
		// Compares the adapter position of the last attached child with the last item's position.
		if (list.getChildAdapterPosition(list.getChildAt(list.getChildCount() - 1)) >= last)
			return false;
		list.scrollToPosition(last);
		settle();
		return true;
	}

	/**
	 * Back, until the pages show. Back pops the activity's fragment back stack (Robolectric's
	 * onBackPressed finishes the activity instead, so the pop is done here).
	 */
	static void backToPages(HomeActivity activity) throws InterruptedException {
		// popBackStackImmediate returns false once the stack is empty, which ends the loop.
		while (activity.getFragmentManager().popBackStackImmediate())
			settle();
	}

	/**
	 * Goes back to the pages and opens the page with this tab title.
	 */
	static void openPage(HomeActivity activity, String title) throws InterruptedException {
		backToPages(activity);
		ViewPager pager = activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// Titles compare without case, and no match leaves the current page.
			if (title.equalsIgnoreCase(String.valueOf(pager.getAdapter().getPageTitle(i))))
				pager.setCurrentItem(i, false);
		}
		settle();
	}

	/**
	 * Taps the row with this title.
	 */
	static void pick(HomeActivity activity, String title) throws InterruptedException {
		RecyclerView list = currentList(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only rows on the screen are searched, and the break stops at the first match.
			if (title.equalsIgnoreCase(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				// tiles take their taps on the ripple view above them
				View tile = row.findViewById(R.id.ripple_view);
				(tile != null ? tile : row).performClick();
				break;
			}
		}
		// A tap can start the player or another service, so runPlayer hands those on.
		runPlayer();
	}

	/**
	 * Makes a playlist with the "+" of the playlists page, adds all songs to it from the songs page
	 * and opens it.
	 */
	static void makePlaylist(HomeActivity activity, String name) throws InterruptedException {
		openPage(activity, "Playlists");
		// On the playlists page, play_all_button is the "+" that asks for a name.
		activity.getCurrentFragment().getView().findViewById(R.id.play_all_button).performClick();
		settle();
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.text_field)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		openPage(activity, "Songs");
		selectAll(activity);
		// Adds every selected song; the dialog that follows lists the playlists by name.
		clickAction(activity.getWindow().getDecorView(), R.id.addToPlaylist);
		settle();
		ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < choices.getCount(); i++) {
			if (name.equals(choices.getItemAtPosition(i)))
				choices.performItemClick(choices.getChildAt(i), i, i);
		}
		settle();
		openPage(activity, "Playlists");
		pick(activity, name);
	}

	/**
	 * Moves a row of the open playlist, as dropping a dragged row does.
	 */
	static void move(HomeActivity activity, int from, int to) throws InterruptedException {
		((SongsAdapter) currentList(activity).getAdapter()).moveItem(from, to);
		settle();
	}

	/**
	 * Copies the folder onto the device's storage, goes back to the pages, chooses the copy in the
	 * music folder chooser and runs the scan that starts.
	 */
	static void chooseMusicFolder(HomeActivity activity, File folder) throws Exception {
		File copy = new File(Environment.getExternalStorageDirectory(), folder.getName());
		copy(folder, copy);
		backToPages(activity);
		shadowOf(activity).clickMenuItem(R.id.music_folder);
		settle();
		View chooser = activity.getFragmentManager().findFragmentByTag("DirectoryChooser").getView();
		TextView path = chooser.findViewById(R.id.directory_name);
		while (!(copy.getAbsolutePath() + "/").startsWith(path.getText() + "/"))
			chooser.findViewById(R.id.parent_directory).performClick();
		while (!copy.getAbsolutePath().equals(path.getText().toString())) {
			String next = copy.getAbsolutePath().substring(path.getText().length()).replaceFirst("^/", "").split("/")[0];
			ListView folders = chooser.findViewById(R.id.listView);
			for (int i = 0; i < folders.getCount(); i++) {
				if (next.equals(folders.getItemAtPosition(i)))
					folders.performItemClick(null, i, i);
			}
		}
		chooser.findViewById(R.id.select_button).performClick();
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(MediaLibraryService.class, scan).create().startCommand(0, 1);
		settle();
	}

	static void search(HomeActivity activity, String text) throws InterruptedException {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		toolbar.getMenu().findItem(R.id.search).expandActionView();
		((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(text, true);
		settle();
	}

	static void sortBy(BaseActivity activity, String title) throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.menu_sort_by);
		settle();
		ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < choices.getCount(); i++) {
			if (title.equalsIgnoreCase(String.valueOf(choices.getItemAtPosition(i))))
				choices.performItemClick(choices.getChildAt(i), i, i);
		}
		settle();
	}

	/**
	 * Long-presses the first of the rows (1 is the first; "all" selects every row), taps the
	 * others and gives the selection bar's command: play, play_next, queue, append, addToPlaylist
	 * (to the first playlist there is, else to a new one called "Playlist") or delete.
	 */
	static void select(HomeActivity activity, String rows, String command) throws InterruptedException {
		RecyclerView list = currentList(activity);
		// "all" long-presses row 1 only, and Select all then extends the selection. Row numbers
		// are 1-based indices of the children on the screen.
		String[] picked = rows.equals("all") ? new String[] { "1" } : rows.split(",");
		list.getChildAt(Integer.parseInt(picked[0]) - 1).performLongClick();
		settle();
		for (int i = 1; i < picked.length; i++)
			list.getChildAt(Integer.parseInt(picked[i]) - 1).performClick();
		BaseItemAdapter adapter = (BaseItemAdapter) list.getAdapter();
		// Select all clears a selection that already holds every row
		if (rows.equals("all") && adapter.getSelectedIds().length < adapter.getItemCount())
			selectionMenu(activity.getWindow().getDecorView()).performIdentifierAction(R.id.select_all, 0);
		settle();
		// "play" and "delete" map to the ids replace and droidnotify_delete, and any other command
		// is its own id name, looked up in the app's resources.
		String name = command.equals("play") ? "replace" : command.equals("delete") ? "droidnotify_delete" : command;
		selectionMenu(activity.getWindow().getDecorView()).performIdentifierAction(activity.getResources().getIdentifier(name, "id", activity.getPackageName()), 0);
		runPlayer();
		if (name.equals("addToPlaylist")) {
			android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
			if (dialog.getListView() != null) {
				// Position 1 of the list, which this method's comment gives as the first playlist.
				// Without a list, the dialog asks for a name.
				dialog.getListView().performItemClick(null, 1, 1);
			} else {
				((TextView) dialog.findViewById(R.id.text_field)).setText("Playlist");
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			settle();
		}
	}

	/**
	 * The menu of the selection bar, overflow items included.
	 */
	private static Menu selectionMenu(View view) {
		// The selection bar is the ActionMenuView inside an ActionBarContextView, and its menu
		// includes the overflow items.
		if (view instanceof ActionMenuView && view.getParent() instanceof ActionBarContextView)
			return ((ActionMenuView) view).getMenu();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Menu menu = selectionMenu(((ViewGroup) view).getChildAt(i));
			if (menu != null)
				return menu;
		}
		return null;
	}

	private static ServiceController<AudioPlayerService> player = null;
	private static ServiceController<PodcastUpdateService> podcastService = null;

	/**
	 * Hands the commands started for AudioPlayerService and PodcastUpdateService to them (the
	 * emulated device does not start services by itself) and lets them and the widgets' thread
	 * finish.
	 */
	static void runPlayer() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new Application, so a controller built for an earlier one
		// is dropped and rebuilt.
		if (player != null && player.get().getApplication() != app)
			player = null;
		if (podcastService != null && podcastService.get().getApplication() != app)
			podcastService = null;
		// clicks that dialogs hand on through the main looper
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every started-service intent. Podcast intents go to PodcastUpdateService, player
		// intents go to AudioPlayerService, and any other intent is dropped. Each service is
		// created once and gets every later intent as a new start command.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(PodcastUpdateService.class.getName())) {
				if (podcastService == null)
					podcastService = Robolectric.buildService(PodcastUpdateService.class, intent).create();
				podcastService.withIntent(intent).startCommand(0, 1);
			}
			if (!intent.getComponent().getClassName().equals(AudioPlayerService.class.getName()))
				continue;
			if (player == null)
				player = Robolectric.buildService(AudioPlayerService.class, intent).create();
			player.withIntent(intent).startCommand(0, 1);
		}
		// Then every looper, the widgets' thread included, runs its queue before settle.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		settle();
	}

	/**
	 * A SKU ending in _monthly is a subscription.
	 */
	static void buy(HomeActivity activity, String sku) throws InterruptedException {
		activity.launchPurchaseFlow(sku, sku.endsWith("_monthly") ? "subs" : "inapp");
		settle();
		// Reads ownership back through AppUtils, so the output shows whether the purchase took.
		System.out.println("== buy " + sku + ": " + (AppUtils.hasProduct(activity, sku) ? "bought" : "not bought"));
	}

	static void selectAll(HomeActivity activity) throws InterruptedException {
		RecyclerView list = currentList(activity);
		// Long-pressing the first row starts the selection with that row.
		list.getChildAt(0).performLongClick();
		settle();
		BaseItemAdapter adapter = (BaseItemAdapter) list.getAdapter();
		// Select all clears a selection that already holds every row
		if (adapter.getSelectedIds().length < adapter.getItemCount())
			clickAction(activity.getWindow().getDecorView(), R.id.select_all);
		settle();
	}

	/**
	 * Clicks an item of the selection bar, shown or in its overflow.
	 */
	private static boolean clickAction(View view, int itemId) {
		// Only a shown ActionMenuView holding the item is used. performItemAction returns whether
		// an item ran, and the search stops at the first true.
		if (view instanceof ActionMenuView && view.isShown() && ((ActionMenuView) view).getMenu().findItem(itemId) != null) {
			MenuBuilder menu = (MenuBuilder) ((ActionMenuView) view).getMenu();
			return menu.performItemAction(menu.findItem(itemId), 0);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (clickAction(((ViewGroup) view).getChildAt(i), itemId))
				return true;
		}
		return false;
	}

	/**
	 * The web service stand-in holds the products for a Google account on the device, which
	 * Restore purchases then picks.
	 */
	static void restore(HomeActivity activity, String[] skus) throws Exception {
		WebApiServer server = new WebApiServer();
		// webservice.url points the app at this server, which is closed at the end.
		System.setProperty("webservice.url", server.getBaseUrl());
		for (String sku : skus)
			server.addProduct("user@example.com", sku, true);
		shadowOf(AccountManager.get(activity)).addAccount(new Account("user@example.com", "com.google"));
		// The toast count is taken first, so the wait below sees the restore's own toast.
		final int toasts = ShadowToast.shownToastCount();
		shadowOf(activity).clickMenuItem(R.id.restore_purchases);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Answers the account chooser that the menu item started, giving the account name.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		await(() -> ShadowToast.shownToastCount() > toasts);
		System.out.println("== restore: " + ShadowToast.getTextOfLatestToast());
		server.close();
	}

	/**
	 * Signs in through the sign-in screen's stand-in; cloud ("Key=value,...") is the settings
	 * document the user already has, else the local settings go up. Then one setting changes.
	 */
	static void signIn(HomeActivity activity, String email, String cloud) throws Exception {
		System.out.println("== sign in " + email + "\n   local settings: " + localSettings(activity));
		// startSignIn starts the sign-in screen for a result. AuthUI.signIn gives the answer that
		// screen returns, and since the current user is read right after, that user's uid names
		// the settings document.
		activity.startSignIn();
		Intent answer = AuthUI.signIn(email);
		DocumentReference settings = FirebaseFirestore.getInstance().collection("settings").document(FirebaseAuth.getInstance().getCurrentUser().getUid());
		Map<String, Object> data = new HashMap<>();
		for (String setting : (cloud != null) ? cloud.split(",") : new String[0]) {
			String[] pair = setting.split("=", 2);
			// settingTypes gives each key's type: a Boolean setting parses "true" or "false", and
			// any other setting parses as a Long, so "=3" stores 3L.
			data.put(pair[0], AllPlayAvailability.settingTypes.get(pair[0]) == Boolean.class ? Boolean.valueOf(pair[1]) : Long.valueOf(pair[1]));
		}
		if (!data.isEmpty())
			settings.set(data);
		System.out.println("   cloud settings: " + settings.get().getResult().getData());
		// The result is delivered after the cloud document is written, so the sync sees the user's
		// existing settings.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		await(() -> AllPlayAvailability.isSyncEnabled(activity));
		settle();
		System.out.println("   synced; local settings: " + localSettings(activity) + "\n   cloud settings: " + cloudSettings(settings));
		// Flipping one setting shows whether a local change goes up to the cloud.
		Prefs.put(activity, "LoudnessNormalization", !Prefs.getBoolean(activity, "LoudnessNormalization", false));
		settle();
		System.out.println("   LoudnessNormalization changed; cloud settings: " + cloudSettings(settings));
	}

	private static Map<String, Object> cloudSettings(DocumentReference settings) {
		Map<String, Object> data = settings.get().getResult().getData();
		// A TreeMap prints the keys sorted, and a missing document gives null.
		return (data != null) ? new TreeMap<>(data) : null;
	}

	private static Map<String, Object> localSettings(Activity activity) {
		Map<String, Object> settings = new TreeMap<>(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getAll());
		// Keeps only the keys of the synced settings.
		settings.keySet().retainAll(AllPlayAvailability.settingTypes.keySet());
		return settings;
	}

	/**
	 * Opens the rate dialog from the menu, chooses Send feedback and sends the text from the
	 * feedback form; gives the request the help desk got.
	 */
	static String rate(HomeActivity activity, String text) throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.rate_app);
		settle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		// The feedback form is only asked for by intent, so it is built here from that intent.
		ContactZendeskActivity form = Robolectric.buildActivity(ContactZendeskActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) form.findViewById(android.R.id.edit)).setText(text);
		form.findViewById(android.R.id.button1).performClick();
		List<String> requests = ContactZendeskActivity.getRequests();
		// A finishing form is taken as sent and returns the last recorded request; otherwise the
		// result is null.
		return form.isFinishing() ? requests.get(requests.size() - 1) : null;
	}

	/**
	 * Runs the main looper until the condition holds (requests run on their own threads).
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		// Up to 300 rounds of 50 ms, about 15 s, idling the main looper without moving the
		// emulated clock.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		if (!condition.call())
			throw new AssertionError("timed out");
	}

	/**
	 * Picks the output of that name ("This device" or a route's) in the action bar's chooser, once
	 * discovery has found it.
	 */
	static void pickRoute(HomeActivity activity, String name) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.route_chooser);
		ListView routes = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int[] index = { -1 };
		// The dialog's list fills as discovery finds routes, so the name is searched again in each
		// round, and the last match wins.
		await(() -> {
			for (int i = 0; i < routes.getCount(); i++) {
				if (name.equals(routes.getItemAtPosition(i)))
					index[0] = i;
			}
			return index[0] >= 0;
		});
		routes.performItemClick(null, index[0], index[0]);
		// runPlayer lets the service switch to the new output.
		runPlayer();
	}

	static void stopPlayer() {
		// Destroys the service so its playback ends, and the next runPlayer builds a new one.
		if (player != null)
			player.destroy();
		player = null;
	}

	static void playRow(HomeActivity activity, int row) throws InterruptedException {
		RecyclerView list = currentList(activity);
		// row counts from 0 among the attached children.
		list.getChildAt(row).performClick();
		runPlayer();
	}

	/**
	 * Lets the playing track run to its end.
	 */
	static void endTrack() throws InterruptedException {
		MediaMetadataCompat metadata = AudioPlayerService.getMetadata();
		// Moves the emulated main clock 10 ms past the track's length, so a 500 ms song gets 510
		// ms. The clock doesn't move when nothing plays.
		if (metadata != null)
			ShadowLooper.idleMainLooper(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) + 10, TimeUnit.MILLISECONDS);
		runPlayer();
	}

	/**
	 * A wide widget on the home screen, 250 x 180 dp.
	 */
	static int placeWidget() throws InterruptedException {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widgetId = shadowOf(manager).createWidget(LargeWidgetProvider.class, R.layout.large_widget);
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
		manager.updateAppWidgetOptions(widgetId, options);
		// Runs the services and loopers, so the widget's first update is in place before it is
		// read.
		runPlayer();
		return widgetId;
	}

	static View widgetView(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
	}

	/**
	 * next, previous, playpause, repeat or shuffle.
	 */
	static void pressWidgetButton(int widgetId, String button) throws InterruptedException {
		int[] ids = { R.id.next, R.id.previous, R.id.playpause, R.id.button_repeat, R.id.button_shuffle };
		// The position in the name list picks the id at the same position in ids.
		int index = Arrays.asList("next", "previous", "playpause", "repeat", "shuffle").indexOf(button);
		widgetView(widgetId).findViewById(ids[index]).performClick();
		runPlayer();
	}

	/**
	 * The widget shows the placeholder bitmap, not artwork from a file (the widget frees that
	 * bitmap after handing it over, so the emulated widget cannot draw it).
	 */
	static boolean widgetShowsPlaceholder(int widgetId) {
		ImageView artwork = widgetView(widgetId).findViewById(R.id.artwork);
		// Compares identity: true only when the view holds the very bitmap getArtwork returns when
		// there is no artwork.
		return ((BitmapDrawable) artwork.getDrawable()).getBitmap() == BaseWidgetProvider.getArtwork(artwork.getContext(), null, R.layout.large_widget);
	}

	// The directory server from startPodcastServer; later podcast steps read feed addresses and
	// category ids from it.
	static PodcastDirectoryServer podcastServer = null;

	/**
	 * The podcast steps (see the class comment), on the Podcasts page.
	 */
	static void podcasts(HomeActivity activity) throws Exception {
		String feeds = System.getProperty("feeds");
		startPodcastServer(feeds != null ? new File(feeds) : writeSampleFeeds(Files.createTempDirectory("feeds").toFile()));
		openPage(activity, "Podcasts");
		String feed = System.getProperty("podcast");
		if (feed != null) {
			// "user:password" splits into two parts, and anything else leaves the feed
			// unprotected.
			String[] auth = System.getProperty("podcast.auth", "").split(":");
			if (auth.length == 2)
				podcastServer.protect(feed, auth[0], auth[1]);
			// A feed name becomes the server's address for it, and a value containing "://" is
			// used as given.
			search(activity, feed.contains("://") ? feed : podcastServer.getFeedUrl(feed));
			runPlayer();
			if (auth.length == 2) {
				// The message of the credentials dialog prints before the login is sent.
				System.out.println("== credentials asked: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
				logIn(auth[0], auth[1]);
			}
			show(activity, "podcast");
		}
		if (System.getProperty("podcasts") != null) {
			searchPodcasts(activity, System.getProperty("podcasts"));
			show(activity, "podcasts");
			// Shows the end of the list when it didn't fit on the screen, then scrolls back to the
			// top so child 0 below is the first podcast.
			if (scrollToEnd(activity)) {
				show(activity, "podcasts-end");
				currentList(activity).scrollToPosition(0);
				settle();
			}
			// Ticking checkBox2 on the first row subscribes to that podcast.
			currentList(activity).getChildAt(0).findViewById(R.id.checkBox2).performClick();
			runPlayer();
			backToPages(activity);
			show(activity, "subscribed");
		}
		if (System.getProperty("podcasts.category") != null) {
			activity.openPodcasts(null, podcastServer.getCategoryId(System.getProperty("podcasts.category")));
			awaitDirectory(activity);
			show(activity, "category");
			if (scrollToEnd(activity))
				show(activity, "category-end");
			backToPages(activity);
		}
		// Boolean.getBoolean is true only for the value "true".
		if (Boolean.getBoolean("refresh")) {
			shadowOf(activity).clickMenuItem(R.id.refresh);
			runPlayer();
			show(activity, "refresh");
		}
		if (System.getProperty("episodes") != null) {
			PodcastEpisodesActivity episodes = openEpisodes(activity, System.getProperty("episodes"));
			episodes(episodes);
			back(episodes);
			show(activity, "back");
		}
		if (System.getProperty("unsubscribe") != null) {
			podcastMenu(activity, System.getProperty("unsubscribe"), "Remove");
			((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			runPlayer();
			show(activity, "unsubscribe");
		}
	}

	/**
	 * The steps on the episodes of a podcast.
	 */
	static void episodes(PodcastEpisodesActivity episodes) throws Exception {
		show(episodes, "episodes");
		if (System.getProperty("episodes.sort") != null) {
			sortBy(episodes, System.getProperty("episodes.sort"));
			show(episodes, "episodes-sort");
		}
		if (System.getProperty("play.episode") != null) {
			// Registered before the tap, so the emulated player has a length for the episode it
			// opens.
			registerEpisodes();
			episodeRow(episodes, System.getProperty("play.episode")).performClick();
			runPlayer();
			show(episodes, "episode-play");
			endTrack();
			show(episodes, "episode-end");
		}
		if (Boolean.getBoolean("hide.listened")) {
			shadowOf(episodes).clickMenuItem(R.id.sort_by_hide_listened);
			settle();
			show(episodes, "hide-listened");
		}
		if (System.getProperty("download") != null) {
			download(episodes, episodeRow(episodes, System.getProperty("download")));
			show(episodes, "download");
		}
		if (System.getProperty("delete") != null) {
			episodeRow(episodes, System.getProperty("delete")).findViewById(R.id.delete_btn).performClick();
			runPlayer();
			show(episodes, "delete");
		}
	}

	/**
	 * Searches the podcast directory from the Podcasts page and waits for its first page.
	 */
	static void searchPodcasts(HomeActivity activity, String words) throws Exception {
		search(activity, words);
		awaitDirectory(activity);
	}

	/**
	 * Waits for a directory list's first rows, or for its empty text (half a second after the
	 * directory had none).
	 */
	static void awaitDirectory(HomeActivity activity) throws Exception {
		await(() -> {
			runPlayer();
			// Each round runs the services and moves the emulated clock 600 ms, past the half
			// second after which the empty text shows.
			ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
			View empty = activity.getCurrentFragment().getView().findViewById(R.id.empty);
			return currentList(activity).getChildCount() > 0 || empty.getVisibility() == View.VISIBLE;
		});
	}

	static void startPodcastServer(File folder) throws IOException {
		// Port 0 lets the system pick a free port, and the property points the app at the
		// directory.
		podcastServer = new PodcastDirectoryServer(folder, 0);
		System.setProperty("podcast.directory.url", podcastServer.getDirectoryUrl());
	}

	static void stopPodcastServer() {
		podcastServer.close();
		// Clearing the property leaves the app without the directory address for any later run in
		// the same process.
		System.clearProperty("podcast.directory.url");
	}

	/**
	 * news.xml (Morning News, two episodes) and jazz.xml (Jazz Nights, one).
	 */
	static File writeSampleFeeds(File folder) throws IOException {
		writeFeed(folder, "news.xml", "Morning News", "Radio One", "News", "First story", "Second story");
		writeFeed(folder, "jazz.xml", "Jazz Nights", "Blue Label", "Music", "Late set");
		return folder;
	}

	/**
	 * An RSS feed whose episodes, a day apart from 1 January 2024 and 1:30 long by the feed, are
	 * WAV files written beside it.
	 */
	static void writeFeed(File folder, String name, String title, String author, String category, String... episodes) throws IOException {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < episodes.length; i++) {
			// news.xml gives news-1.wav, news-2.wav and so on; each is a half-second WAV tagged
			// with the episode's title.
			String file = name.replace(".xml", "-" + (i + 1) + ".wav");
			writeWav(new File(folder, file), episodes[i], author, title, "Podcast");
			// The day names cover up to four episodes, and the day of the month is "0" followed by
			// i + 1. The enclosure length is the size of the written file.
			items.append("<item><title>").append(episodes[i]).append("</title><guid>").append(file).append("</guid><pubDate>")
					.append(new String[] { "Mon", "Tue", "Wed", "Thu" }[i]).append(", 0").append(i + 1).append(" Jan 2024 08:00:00 GMT</pubDate>")
					.append("<itunes:duration>1:30</itunes:duration><enclosure url=\"").append(file).append("\" type=\"audio/wav\" length=\"")
					.append(new File(folder, file).length()).append("\"/></item>");
		}
		Files.write(new File(folder, name).toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
				+ "<channel><title>" + title + "</title><itunes:author>" + author + "</itunes:author><description>" + title + " from " + author
				+ "</description><itunes:category text=\"" + category + "\"/>" + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Gives the emulated MediaPlayer each episode's length by the feed, for its file or address.
	 */
	static void registerEpisodes() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NGPodcastStore.Episodes.getContentUri(),
				new String[] { "Location", "SourceUri", "Duration" }, null, null, null);
		// Uses Location when it is set and SourceUri otherwise, so the emulated player is keyed by
		// what the app opens.
		while (c.moveToNext())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.isNull(0) ? c.getString(1) : c.getString(0)), new ShadowMediaPlayer.MediaInfo(c.getInt(2), 0));
		c.close();
	}

	/**
	 * Taps the podcast's row and starts the episodes screen it asks for.
	 */
	static PodcastEpisodesActivity openEpisodes(HomeActivity activity, String title) throws InterruptedException {
		pick(activity, title);
		// The tap only asks for the activity, so it is built here from the recorded intent.
		PodcastEpisodesActivity episodes = Robolectric.buildActivity(PodcastEpisodesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		settle();
		return episodes;
	}

	/**
	 * Back from the screen opened over HomeActivity: it finishes, and HomeActivity resumes.
	 */
	static void back(Activity shown) throws InterruptedException {
		shown.finish();
		// HomeActivity is paused and resumed, as it is when a screen above it closes.
		home.pause().resume();
		settle();
	}

	/**
	 * The episode's row on the screen (1 is the first episode; the section header is no episode).
	 */
	static View episodeRow(PodcastEpisodesActivity episodes, String row) {
		RecyclerView list = currentList(episodes);
		for (int i = 0, n = Integer.parseInt(row); i < list.getChildCount(); i++) {
			// Only episode rows have cancel_btn, and n counts down over them, so "1" is the first
			// episode. The result is null when there are fewer.
			if (list.getChildAt(i).findViewById(R.id.cancel_btn) != null && --n == 0)
				return list.getChildAt(i);
		}
		return null;
	}

	/**
	 * Taps the row's download button and waits for the download to end.
	 */
	static void download(PodcastEpisodesActivity episodes, View row) throws Exception {
		long id = currentList(episodes).getChildItemId(row);
		row.findViewById(R.id.cancel_btn).performClick();
		// Done once the download is gone, or is neither pending nor running.
		await(() -> DownloadService.findDownload(1, id) == null || !DownloadService.findDownload(1, id).isPending() && !DownloadService.findDownload(1, id).isRunning());
		settle();
	}

	/**
	 * Opens the menu of the podcast's row and picks the entry.
	 */
	static void podcastMenu(HomeActivity activity, String podcast, String entry) throws InterruptedException {
		RecyclerView list = currentList(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			// actionIcon opens the row's menu dialog, and its entries are matched by text.
			if (podcast.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString()))
				list.getChildAt(i).findViewById(R.id.actionIcon).performClick();
		}
		settle();
		ListView entries = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(String.valueOf(entries.getItemAtPosition(i))))
				entries.performItemClick(null, i, i);
		}
		runPlayer();
	}

	/**
	 * Types the user name and password into the credentials dialog and logs in.
	 */
	static void logIn(String user, String password) throws InterruptedException {
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runPlayer();
	}

	private static void showWidget(int widgetId, String name) throws IOException {
		View view = widgetView(widgetId);
		System.out.println("   widget title: " + ((TextView) view.findViewById(R.id.title)).getText());
		// Artwork from a file can't be drawn here, so only a widget showing the placeholder is
		// measured and saved.
		if (!widgetShowsPlaceholder(widgetId)) {
			System.out.println("   widget artwork from a file");
			return;
		}
		float density = view.getResources().getDisplayMetrics().density;
		// xhdpi has a density of 2, so the widget lays out at 500 × 360 px.
		view.measure(View.MeasureSpec.makeMeasureSpec((int) (250 * density), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (180 * density), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		save(view, name);
	}


	private static void show(BaseActivity activity, String name) throws IOException, InterruptedException {
		// Waits for the logos first, so the screenshot includes them.
		awaitLogos(activity);
		System.out.println("== " + name + ": " + activity.getTitle());
		// Pages use either empty or empty_text for their empty message.
		TextView empty = activity.getCurrentFragment().getView().findViewById(R.id.empty);
		if (empty == null)
			empty = activity.getCurrentFragment().getView().findViewById(R.id.empty_text);
		if (empty != null && empty.getVisibility() == View.VISIBLE)
			System.out.println("   " + empty.getText());
		for (String row : visibleRows(activity))
			System.out.println("   " + row);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BasePlayerActivity"))
			System.out.println("   log: " + item.msg);
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		MediaMetadataCompat metadata = AudioPlayerService.getMetadata();
		// The state indexes the names from 0 none to 3 playing.
		if (metadata != null)
			System.out.println("   player: " + new String[] { "none", "stopped", "paused", "playing" }[AudioPlayerService.getPlaybackState().getState()]
					+ " " + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + " - " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
					+ " at " + AudioPlayerService.getPlaybackState().getPosition() + " ms");
		String queue = null;
		// The last "state" line of the player's log wins. The queue is the text after the first
		// space at or past index 6, which drops the word that follows "state".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AudioPlayerService")) {
			if (item.msg.startsWith("state"))
				queue = item.msg.substring(item.msg.indexOf(' ', 6) + 1);
		}
		if (queue != null)
			System.out.println("   queue: " + queue);
		// Every playlist prints with its entries in PlayOrder.
		Cursor playlists = activity.getContentResolver().query(NGMediaStore.Collections.CONTENT_URI, new String[] { "_id", "Name" }, null, null, null);
		while (playlists.moveToNext()) {
			List<String> titles = new ArrayList<>();
			Cursor entries = activity.getContentResolver().query(NGMediaStore.Collections.Entries.getContentUri(playlists.getLong(0)), new String[] { "Title" }, null, null, "PlayOrder");
			while (entries.moveToNext())
				titles.add(entries.getString(0));
			entries.close();
			System.out.println("   playlist " + playlists.getString(1) + ": " + titles);
		}
		playlists.close();
		// Clears the log, so the next step prints only new lines.
		ShadowLog.clear();
		save(activity.getWindow().getDecorView(), name);
	}

	private static void save(View decor, String name) throws IOException {
		// Draws the view at its current size into a bitmap; the class's NATIVE graphics mode
		// renders real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   saved target/" + name + ".png");
	}
}
