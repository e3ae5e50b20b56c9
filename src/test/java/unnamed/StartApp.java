package unnamed;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.cloudPlayer.MediaLibraryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: HomeActivity under Robolectric on the audio files of a folder, which are copied onto
 * the device's music folder first. The library scan runs to its end; the screen's title and
 * visible rows are printed and the screen is saved as target/start.png.
 *
 *   mvn -B test -Dtest=StartApp -Dmusic=/path/to/folder [-Dpage=Albums] [-Dpick=Title,...]
 *       [-Dsearch=word] [-Dsort="Artist"] [-Dselect=all] [-Dplaylist=Name] [-Dmove=0,2]
 *       [-Dfolder=/path/to/folder]
 *
 * Without -Dmusic a small generated folder is used. -Dpage opens a page by its tab title, -Dpick
 * taps the rows of these titles one after the other (an artist, album, folder, ...), -Dsearch
 * types into the search box, -Dsort picks an entry of the "Sort by" dialog, -Dselect=all
 * long-presses the first row, selects all and plays them. -Dplaylist makes a playlist with the
 * "+" of the playlists page, adds all songs to it and opens it; -Dmove then moves a row of the
 * open playlist as dropping a dragged row does. -Dfolder copies a folder onto the device and
 * chooses it as the music folder. Each step prints the screen again and saves target/<step>.png.
 * The emulated device's MediaMetadataRetriever knows the tags of WAV files (RIFF INFO) and their
 * length; other files show under their file names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		String music = System.getProperty("music");
		File folder = (music != null) ? new File(music) : writeSampleFolder(Files.createTempDirectory("music").toFile());
		HomeActivity activity = launch(folder);
		show(activity, "start");
		if (System.getProperty("page") != null) {
			openPage(activity, System.getProperty("page"));
			show(activity, "page");
		}
		for (String title : System.getProperty("pick", "").split(",")) {
			if (!title.isEmpty()) {
				pick(activity, title);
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
		if ("all".equals(System.getProperty("select"))) {
			selectAllAndPlay(activity);
			show(activity, "select");
		}
		if (System.getProperty("playlist") != null) {
			makePlaylist(activity, System.getProperty("playlist"));
			show(activity, "playlist");
		}
		if (System.getProperty("move") != null) {
			String[] positions = System.getProperty("move").split(",");
			move(activity, Integer.parseInt(positions[0]), Integer.parseInt(positions[1]));
			show(activity, "move");
		}
		if (System.getProperty("folder") != null) {
			chooseMusicFolder(activity, new File(System.getProperty("folder")));
			show(activity, "folder");
		}
	}

	/**
	 * Two tagged songs, one in a subfolder, and one with a name only.
	 */
	static File writeSampleFolder(File folder) throws IOException {
		new File(folder, "Live").mkdirs();
		writeWav(new File(folder, "morning.wav"), "Morning", "Alpha Band", "First Light", "Jazz");
		writeWav(new File(folder, "Live/evening.wav"), "Evening", "Beta Trio", "Night Songs", "Blues");
		writeWav(new File(folder, "untagged song.wav"), null, null, null, null);
		return folder;
	}

	/**
	 * Half a second of 8 kHz 16-bit mono silence, with title, artist, album and genre in a
	 * LIST/INFO chunk.
	 */
	static void writeWav(File file, String title, String artist, String album, String genre) throws IOException {
		ByteBuffer info = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		if (title != null) {
			info.put("INFO".getBytes(StandardCharsets.US_ASCII));
			for (String[] tag : new String[][] { { "INAM", title }, { "IART", artist }, { "IPRD", album }, { "IGNR", genre } }) {
				byte[] value = (tag[1] + "\0").getBytes(StandardCharsets.UTF_8);
				info.put(tag[0].getBytes(StandardCharsets.US_ASCII)).putInt(value.length).put(value);
				if ((value.length & 1) != 0)
					info.put((byte) 0);
			}
		}
		ByteBuffer b = ByteBuffer.allocate(44 + 8 + info.position() + 8000).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(b.capacity() - 8).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		if (info.position() > 0)
			b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(info.position()).put(info.array(), 0, info.position());
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(8000);
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array(), 0, b.position() + 8000);
		out.close();
	}

	/**
	 * Grants the media permission, copies the folder onto the device's music folder, starts
	 * HomeActivity and runs the library scan it asks for.
	 */
	static HomeActivity launch(File folder) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
		copy(folder, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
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
				readWavTags(target);
			}
		}
	}

	/**
	 * Gives the emulated MediaMetadataRetriever what the device's would read from a WAV file.
	 */
	private static void readWavTags(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (data.length < 12 || !"WAVE".equals(new String(data, 8, 4, StandardCharsets.US_ASCII)))
			return;
		String path = file.getAbsolutePath();
		String[] tags = { "INAM", "IART", "IPRD", "IGNR", "ICRD", "ITRK" };
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE,
				MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER };
		long byteRate = 0;
		for (int pos = 12; pos + 8 <= data.length; pos += 8 + b.getInt(pos + 4) + (b.getInt(pos + 4) & 1)) {
			String id = new String(data, pos, 4, StandardCharsets.US_ASCII);
			int end = Math.min(data.length, pos + 8 + b.getInt(pos + 4));
			if (id.equals("fmt "))
				byteRate = b.getInt(pos + 16);
			else if (id.equals("data") && byteRate > 0)
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(b.getInt(pos + 4) * 1000L / byteRate));
			else if (id.equals("LIST") && new String(data, pos + 8, 4, StandardCharsets.US_ASCII).equals("INFO")) {
				for (int p = pos + 12; p + 8 <= end; p += 8 + b.getInt(p + 4) + (b.getInt(p + 4) & 1)) {
					int t = java.util.Arrays.asList(tags).indexOf(new String(data, p, 4, StandardCharsets.US_ASCII));
					if (t >= 0)
						ShadowMediaMetadataRetriever.addMetadata(path, keys[t], new String(data, p + 8, b.getInt(p + 4), StandardCharsets.UTF_8).replace("\0", "").trim());
				}
			}
		}
	}

	/**
	 * Runs the main looper while scans and list loads finish on their threads.
	 */
	static void settle() throws InterruptedException {
		for (int quiet = 0; quiet < 10; quiet++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
			if (MediaLibraryService.isMediaAvailable())
				quiet = 0;
		}
	}

	/**
	 * The list of the page or item on the screen.
	 */
	static RecyclerView currentList(HomeActivity activity) {
		return findList(activity.getCurrentFragment().getView());
	}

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
	static List<String> visibleRows(HomeActivity activity) {
		RecyclerView list = currentList(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + " - " + ((TextView) row.findViewById(R.id.subtitle)).getText());
		}
		return rows;
	}

	/**
	 * Back, until the pages show. Back pops the activity's fragment back stack (Robolectric's
	 * onBackPressed finishes the activity instead, so the pop is done here).
	 */
	static void backToPages(HomeActivity activity) throws InterruptedException {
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
			if (title.equalsIgnoreCase(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				// tiles take their taps on the ripple view above them
				View tile = row.findViewById(R.id.ripple_view);
				(tile != null ? tile : row).performClick();
				break;
			}
		}
		settle();
	}

	/**
	 * Makes a playlist with the "+" of the playlists page, adds all songs to it from the songs page
	 * and opens it.
	 */
	static void makePlaylist(HomeActivity activity, String name) throws InterruptedException {
		openPage(activity, "Playlists");
		activity.getCurrentFragment().getView().findViewById(R.id.play_all_button).performClick();
		settle();
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.text_field)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		openPage(activity, "Songs");
		selectAll(activity);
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

	static void sortBy(HomeActivity activity, String title) throws InterruptedException {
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
	 * Long-presses the first row, then Select all and Play in the selection bar.
	 */
	static void selectAllAndPlay(HomeActivity activity) throws InterruptedException {
		selectAll(activity);
		clickAction(activity.getWindow().getDecorView(), R.id.replace);
		settle();
	}

	static void selectAll(HomeActivity activity) throws InterruptedException {
		RecyclerView list = currentList(activity);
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

	private static void show(HomeActivity activity, String name) throws IOException {
		System.out.println("== " + name + ": " + activity.getTitle());
		TextView empty = activity.getCurrentFragment().getView().findViewById(R.id.empty);
		if (empty != null && empty.getVisibility() == View.VISIBLE)
			System.out.println("   " + empty.getText());
		for (String row : visibleRows(activity))
			System.out.println("   " + row);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BasePlayerActivity"))
			System.out.println("   log: " + item.msg);
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   saved target/" + name + ".png");
	}
}
