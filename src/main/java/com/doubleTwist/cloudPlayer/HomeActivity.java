/*
 * Hosts the library pages in a ViewPager with tabs and opens a chosen item over them as a
 * back-stack fragment titled by its back-stack name. The back-stack listener and showPages switch
 * between the pages and the open item, hiding the tabs and the page menu while something is open.
 * When a page's variant setting changes, swapCurrentPage marks the page as swapped, and the
 * adapter drops it and rebuilds it through createPage, which copies the old page's state. The
 * library scan starts in onCreate when the media permissions are already held, or in
 * onRequestPermissionsResult once they are granted.
 */
package com.doubleTwist.cloudPlayer;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.doubleTwist.helpers.RadioTimeHelper;
import com.doubleTwist.providers.NGMediaStore;

import java.util.Collections;

import unnamed.AlbumListFragment;
import unnamed.ArtistGridFragment;
import unnamed.ArtistListFragment;
import unnamed.ArtistsBaseFragment;
import unnamed.ArtworkPlaylistFragment;
import unnamed.BaseFragment;
import unnamed.BaseItemFragment;
import unnamed.ComposerListFragment;
import unnamed.CountPlaylistFragment;
import unnamed.DirectoryChooserConfig;
import unnamed.DirectoryChooserFragment;
import unnamed.FolderListFragment;
import unnamed.FragmentSwitcherAdapter;
import unnamed.GenreListFragment;
import unnamed.MediaListFragment;
import unnamed.PlaylistListFragment;
import unnamed.RadioListFragment;
import unnamed.PodcastBaseActivity;
import unnamed.PodcastListFragment;
import unnamed.SongsFragment;
import unnamed.VideoBaseFragment;
import unnamed.VideoGridFragment;
import unnamed.VideoListFragment;

/**
 * The launcher: the library as pages (songs, albums, artists, ...), with a search box, filled by
 * MediaLibraryService once the media permission is granted. A chosen artist, album, genre,
 * composer, playlist or folder opens over the pages; Back returns. The output chooser picks
 * where it plays.
 */
public class HomeActivity extends PodcastBaseActivity implements ArtistsBaseFragment.ArtistSelectionListener,
		MediaListFragment.AlbumSelectionListener, GenreListFragment.GenreSelectListener,
		ComposerListFragment.ComposerSelectionListener, PlaylistListFragment.PlaylistListener,
		FolderListFragment.FolderOpenListener, DirectoryChooserFragment.DirectoryChooserCallback,
		VideoBaseFragment.VideoListCallbacks, RadioListFragment.ItemSelectionHost {
	/**
	 * Request code matched in onRequestPermissionsResult to tell this request apart from others
	 * the base class may make.
	 */
	private static final int REQ_MEDIA_PERMISSION = 1;

	/**
	 * The pages in tab order, by title. A new page is one more title here and its fragment in
	 * createPage.
	 */
	private static final int[] PAGES = { R.string.songs, R.string.albums, R.string.artists, R.string.genres,
			R.string.composers, R.string.playlists, R.string.folders, R.string.videos, R.string.podcasts,
			R.string.radio };

	private ViewPager pager;
	/**
	 * The page the pager last made primary; getCurrentFragment returns it while the back stack is
	 * empty.
	 */
	private Fragment currentPage = null;
	/**
	 * The page being built again in its other variant (list or grid), whose state the new one takes.
	 */
	private Fragment swappedPage = null;

	@Override
	public int getContentLayout() {
		return R.layout.home;
	}

	private Fragment createPage(int position) {
		// swappedPage is read and cleared first, so only the next page built takes the old state
		// and later builds start fresh.
		Fragment swapped = swappedPage;
		swappedPage = null;
		switch (PAGES[position]) {
			case R.string.albums:
				return new AlbumListFragment();
			case R.string.artists:
				// showsCounts picks the variant: true builds ArtistGridFragment, false
				// ArtistListFragment.
				ArtistsBaseFragment artists = showsCounts(position) ? new ArtistGridFragment() : new ArtistListFragment();
				return (swapped instanceof ArtistsBaseFragment) ? artists.copyStateFrom((ArtistsBaseFragment) swapped) : artists;
			case R.string.genres:
				return new GenreListFragment();
			case R.string.composers:
				return new ComposerListFragment();
			case R.string.playlists:
				BaseItemFragment playlists = showsCounts(position) ? new CountPlaylistFragment() : new ArtworkPlaylistFragment();
				// State is copied only when the swapped page was a playlist page, so an old page
				// of another kind is ignored.
				return (swapped instanceof PlaylistListFragment) ? playlists.copyFrom((BaseItemFragment) swapped) : playlists;
			case R.string.folders:
				return new FolderListFragment();
			case R.string.videos:
				BaseItemFragment videos = showsCounts(position) ? new VideoListFragment() : new VideoGridFragment();
				return (swapped instanceof VideoBaseFragment) ? videos.copyFrom((BaseItemFragment) swapped) : videos;
			case R.string.podcasts:
				return PodcastListFragment.newInstance();
			case R.string.radio:
				return new RadioListFragment();
			default:
				return new SongsFragment();
		}
	}

	/**
	 * Whether a page with a list and a grid variant shows the list, which has the counts
	 * (its show_counts setting).
	 */
	private boolean showsCounts(int position) {
		switch (PAGES[position]) {
			case R.string.artists:
				// A throwaway fragment is built only to read its saved setting through
				// getSavedPreference.
				return new ArtistListFragment().getSavedPreference(this);
			case R.string.playlists:
				return new ArtworkPlaylistFragment().getSavedPreference(this);
			case R.string.videos:
				return new VideoListFragment().getSavedPreference(this);
			default:
				// Pages with one variant always give false, so their item id stays even.
				return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentSwitcherAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return createPage(position);
			}

			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(PAGES[position]);
			}

			@Override
			public long getItemId(int position) {
				// Gives each variant its own id, position times two plus one for the showsCounts
				// variant; for example, artists at position 2 give 5 or 4. The id changes whenever
				// the setting flips.
				return position * 2 + (showsCounts(position) ? 1 : 0);
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes ViewPager destroy the swapped page and call getItem again
				// for its position; every other page is kept.
				return object == swappedPage ? POSITION_NONE : POSITION_UNCHANGED;
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
				// Runs once per change of primary page: its menu shows, and its title is set, only
				// when nothing is open over the pages.
				if (currentPage != object) {
					currentPage = (Fragment) object;
					currentPage.setMenuVisibility(isBackStackEmpty());
					if (isBackStackEmpty())
						setTitle(PAGES[position]);
				}
			}
		});
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
		// Every push or pop switches between showing the pages and showing the opened item.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				showPages(isBackStackEmpty());
			}
		});
		// After recreation the back stack is restored without firing the listener, so the
		// visibility and title must be set here.
		if (savedInstanceState != null)
			showPages(isBackStackEmpty());
		// Added only once, because after recreation the FragmentManager restores the tagged
		// fragment itself.
		if (getFragmentManager().findFragmentByTag("routes") == null)
			getFragmentManager().beginTransaction().add(new RouteChooserFragment(), "routes").commit();

		String[] permissions = getMediaPermissions();
		for (String permission : permissions) {
			// One missing permission requests them all, and the early return leaves the scan start
			// to onRequestPermissionsResult.
			if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, REQ_MEDIA_PERMISSION);
				return;
			}
		}
		MediaLibraryService.start(this);
	}

	private static String[] getMediaPermissions() {
		// On API 33 and above, media access is split into audio and video permissions; older
		// releases need external storage read access.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO };
		return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty permissions array means the request was interrupted, so neither a scan nor an
		// error follows.
		if (requestCode != REQ_MEDIA_PERMISSION || permissions.length == 0)
			return;
		for (int result : grantResults) {
			// Any single denial stops the scan from starting and shows the error instead.
			if (result != PackageManager.PERMISSION_GRANTED) {
				// Without a rationale to show, the user chose "don't ask again".
				showPermissionError(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]), R.string.txt_media_permission);
				return;
			}
		}
		MediaLibraryService.start(this);
	}

	@Override
	public int getTitleResId() {
		return R.string.songs;
	}

	/**
	 * The pages show while nothing is open over them; the title is the page's or the open item's.
	 */
	private void showPages(boolean show) {
		// The pager and tabs are GONE, not just invisible, so the opened item's container gets
		// their space.
		pager.setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.tabs).setVisibility(show ? View.VISIBLE : View.GONE);
		if (currentPage != null)
			currentPage.setMenuVisibility(show);
		FragmentManager fm = getFragmentManager();
		if (show)
			setTitle(PAGES[pager.getCurrentItem()]);
		else
			setTitle(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
	}

	@Override
	public Fragment getCurrentFragment() {
		// While nothing is open, the current fragment is the pager's primary page.
		return isBackStackEmpty() ? currentPage : super.getCurrentFragment();
	}

	/**
	 * The up arrow goes back like Back does.
	 */
	@Override
	public void closeActivity() {
		if (isBackStackEmpty())
			super.closeActivity();
		else
			getFragmentManager().popBackStack();
	}

	private void open(Fragment fragment, String title) {
		// Replacing the container and adding to the back stack lets Back pop to what was shown
		// before; the title doubles as the entry name that showPages reads.
		getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(title).commit();
	}

	@Override
	public void onArtistSelected(long artistId, String artistName) {
		SongsFragment songs = new SongsFragment();
		songs.setArtistId(artistId);
		open(songs, artistName);
	}

	@Override
	public void onAlbumSelected(long albumId, String albumName) {
		SongsFragment songs = new SongsFragment();
		// Filters by album only; -1 is passed in the other two slots.
		songs.setAlbumFilter(albumId, -1, -1);
		open(songs, albumName);
	}

	@Override
	public void onGenreOpened(long id, String genre) {
		SongsFragment songs = new SongsFragment();
		songs.setGenreId(id);
		open(songs, genre);
	}

	@Override
	public void onComposerChosen(long id, String name) {
		SongsFragment songs = new SongsFragment();
		songs.setComposerId(id);
		open(songs, name);
	}

	@Override
	public void onPlaylistSelected(long playlistId, String name) {
		SongsFragment songs = new SongsFragment();
		songs.setCollectionId(playlistId);
		open(songs, name);
	}

	/**
	 * The podcasts of the directory found by the words, or of the category (-1: none); a feed's
	 * address (http or https) is subscribed to instead.
	 */
	public void openPodcasts(String query, long categoryId) {
		if (query != null && (query.startsWith("http://") || query.startsWith("https://"))) {
			subscribeByUrl(query);
			return;
		}
		PodcastListFragment podcasts = new PodcastListFragment();
		podcasts.setFilter(query);
		podcasts.setCategoryId(categoryId);
		// With no words, the podcasts title is used for the back-stack entry.
		open(podcasts, query != null ? query : getString(R.string.podcasts));
	}

	@Override
	public void onFolderOpened(long parentId, String name) {
		FolderListFragment folder = new FolderListFragment();
		// The opened folder keeps its own id and name as arguments, so it can list that folder's
		// children.
		folder.saveFolderArgs(parentId, name);
		open(folder, name);
	}

	/**
	 * A station of the radio directory plays; a folder opens.
	 */
	@Override
	public void onItemSelected(RadioTimeHelper.BrowseItem item) {
		if ("audio".equals(item.type)) {
			// The station becomes a one-item queue starting at index 0, played through
			// RadioTimeHelper.
			setPlayQueue(new ArrayPlayQueue(Collections.<Object>singletonList(item), 0, RadioTimeHelper.class), true);
		} else if ("link".equals(item.type)) {
			// A link opens the directory one level down over the current view, and Back returns to
			// it.
			RadioListFragment folder = new RadioListFragment();
			folder.setBrowse(item.URL, item.text);
			open(folder, item.text);
		}
	}

	/**
	 * The artists' show_counts setting changed: the page is built again in its other variant.
	 */
	@Override
	public void onArtistsPreferenceChanged() {
		swapCurrentPage();
	}

	/**
	 * The playlists' show_counts setting changed (PlaylistListFragment.onPreferenceChanged): the
	 * page is built again in its other variant.
	 */
	@Override
	public void onPlaylistsPreferenceChanged() {
		swapCurrentPage();
	}

	/**
	 * The videos' list setting changed (show_counts): the page is built again in its other variant.
	 */
	@Override
	public void onVideosPreferenceChanged() {
		swapCurrentPage();
	}

	/**
	 * A tapped video plays in the platform's video player.
	 */
	@Override
	public void onVideoSelected(long id, String path, String title) {
		playVideo(ContentUris.withAppendedId(NGMediaStore.Videos.CONTENT_URI, id));
	}

	/**
	 * The order matters: swappedPage must be set before notifyDataSetChanged, because
	 * getItemPosition and then createPage read it during that call. The old fragment is then
	 * removed; commitAllowingStateLoss lets this run after the state has been saved.
	 */
	private void swapCurrentPage() {
		Fragment old = currentPage;
		swappedPage = old;
		pager.getAdapter().notifyDataSetChanged();
		getFragmentManager().beginTransaction().remove(old).commitAllowingStateLoss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.album_artists:
				// The album_artists item is toggled on the artists page; its check mark shows the
				// new value.
				ArtistsBaseFragment artists = (ArtistsBaseFragment) getCurrentFragment();
				artists.setAlbumArtistsOnly(!artists.isAlbumArtistsOnly());
				item.setChecked(artists.isAlbumArtistsOnly());
				return true;
			case R.id.music_folder:
				// The chooser starts at the current music folder and allows making a folder; its
				// result arrives at onSelectDirectory or onCancelChooser.
				DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder()
						.setInitialDirectory(MediaLibraryService.getMusicFolder(this).getAbsolutePath())
						.setNewDirectoryAllowed(true).build()).show(getFragmentManager(), "DirectoryChooser");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem albumArtists = menu.findItem(R.id.album_artists);
		// The check mark is brought in step with the current page each time the menu is shown.
		if (albumArtists != null && getCurrentFragment() instanceof ArtistsBaseFragment)
			albumArtists.setChecked(((ArtistsBaseFragment) getCurrentFragment()).isAlbumArtistsOnly());
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The chosen folder becomes the music folder, and the library is brought in step with it.
	 */
	@Override
	public void onSelectDirectory(String path) {
		// The chooser is dismissed before the scan starts, and setMusicFolder saves the path and
		// starts the scan.
		dismissChooser();
		MediaLibraryService.setMusicFolder(this, path);
	}

	@Override
	public void onCancelChooser() {
		dismissChooser();
	}

	private void dismissChooser() {
		DialogFragment chooser = (DialogFragment) getFragmentManager().findFragmentByTag("DirectoryChooser");
		if (chooser != null)
			chooser.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// On the podcasts page, submitting searches the directory and opens the results
				// over the pages.
				if (getCurrentFragment() instanceof PodcastListFragment) {
					openPodcasts(query, -1);
					return true;
				}
				// Every other page filters as it does while typing.
				return onQueryTextChange(query);
			}

			@Override
			public boolean onQueryTextChange(String text) {
				BaseFragment fragment = (BaseFragment) getCurrentFragment();
				// the podcast directory is searched when the words are submitted
				return fragment != null && !(fragment instanceof PodcastListFragment) && fragment.setFilter(text);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
}
