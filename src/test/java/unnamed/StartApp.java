package unnamed;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.cloudPlayer.MediaLibraryService;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: HomeActivity under Robolectric on the audio files of a folder, which are copied onto
 * the device's music folder first. The library scan runs to its end; the screen's title and
 * visible rows are printed and the screen is saved as target/start.png.
 *
 *   mvn -B test -Dtest=StartApp -Dmusic=/path/to/folder [-Dsearch=word] [-Dsort="Artist"] [-Dselect=all]
 *       [-Dbuy=sku] [-Drestore=sku,sku] [-Dsignin=address [-Dcloud=Key=value,...]] [-Drate="text"]
 *
 * Without -Dmusic a small generated folder is used. -Dsearch types into the search box, -Dsort
 * picks an entry of the "Sort by" dialog, -Dselect=all long-presses the first row, selects all
 * and plays them; each step prints the screen again (and saves target/search.png, sort.png).
 * The emulated device's MediaMetadataRetriever knows the tags of WAV files (RIFF INFO) and their
 * length; other files show under their file names. -Dbuy tries to buy from the stand-in store,
 * -Drestore restores purchases from the web service stand-in holding those products, -Dsignin
 * signs in through the sign-in stand-in and prints the settings synced (-Dcloud: the settings the
 * user already has in the cloud), -Drate sends feedback from the rate dialog.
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
		if (System.getProperty("buy") != null)
			buy(activity, System.getProperty("buy"));
		if (System.getProperty("restore") != null)
			restore(activity, System.getProperty("restore").split(","));
		if (System.getProperty("signin") != null)
			signIn(activity, System.getProperty("signin"), System.getProperty("cloud"));
		if (System.getProperty("rate") != null)
			System.out.println("== feedback sent:\n" + rate(activity, System.getProperty("rate")));
	}

	/**
	 * Two tagged songs, one in a subfolder, and one with a name only.
	 */
	static File writeSampleFolder(File folder) throws IOException {
		new File(folder, "Live").mkdirs();
		writeWav(new File(folder, "morning.wav"), "Morning", "Alpha Band");
		writeWav(new File(folder, "Live/evening.wav"), "Evening", "Beta Trio");
		writeWav(new File(folder, "untagged song.wav"), null, null);
		return folder;
	}

	/**
	 * Half a second of 8 kHz 16-bit mono silence, with title and artist in a LIST/INFO chunk.
	 */
	static void writeWav(File file, String title, String artist) throws IOException {
		ByteBuffer info = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		if (title != null) {
			info.put("INFO".getBytes(StandardCharsets.US_ASCII));
			for (String[] tag : new String[][] { { "INAM", title }, { "IART", artist } }) {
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
	 * Title and subtitle of each row on the screen.
	 */
	static List<String> visibleRows(HomeActivity activity) {
		RecyclerView list = activity.findViewById(R.id.list_base_view);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + " - " + ((TextView) row.findViewById(R.id.subtitle)).getText());
		}
		return rows;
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
		RecyclerView list = activity.findViewById(R.id.list_base_view);
		list.getChildAt(0).performLongClick();
		settle();
		BaseItemAdapter adapter = (BaseItemAdapter) list.getAdapter();
		// Select all clears a selection that already holds every row
		if (adapter.getSelectedIds().length < adapter.getItemCount())
			clickAction(activity.getWindow().getDecorView(), R.id.select_all);
		settle();
		clickAction(activity.getWindow().getDecorView(), R.id.replace);
		settle();
	}

	/**
	 * A SKU ending in _monthly is a subscription.
	 */
	static void buy(HomeActivity activity, String sku) throws InterruptedException {
		activity.launchPurchaseFlow(sku, sku.endsWith("_monthly") ? "subs" : "inapp");
		settle();
		System.out.println("== buy " + sku + ": " + (AppUtils.hasProduct(activity, sku) ? "bought" : "not bought"));
	}

	/**
	 * The web service stand-in holds the products for a Google account on the device, which
	 * Restore purchases then picks.
	 */
	static void restore(HomeActivity activity, String[] skus) throws Exception {
		WebApiServer server = new WebApiServer();
		System.setProperty("webservice.url", server.getBaseUrl());
		for (String sku : skus)
			server.addProduct("user@example.com", sku, true);
		shadowOf(AccountManager.get(activity)).addAccount(new Account("user@example.com", "com.google"));
		final int toasts = ShadowToast.shownToastCount();
		shadowOf(activity).clickMenuItem(R.id.restore_purchases);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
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
		activity.startSignIn();
		Intent answer = AuthUI.signIn(email);
		DocumentReference settings = FirebaseFirestore.getInstance().collection("settings").document(FirebaseAuth.getInstance().getCurrentUser().getUid());
		Map<String, Object> data = new HashMap<>();
		for (String setting : (cloud != null) ? cloud.split(",") : new String[0]) {
			String[] pair = setting.split("=", 2);
			data.put(pair[0], AllPlayAvailability.settingTypes.get(pair[0]) == Boolean.class ? (Object) Boolean.valueOf(pair[1]) : Long.valueOf(pair[1]));
		}
		if (!data.isEmpty())
			settings.set(data);
		System.out.println("   cloud settings: " + settings.get().getResult().getData());
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		await(() -> AllPlayAvailability.isSyncEnabled(activity));
		settle();
		System.out.println("   synced; local settings: " + localSettings(activity) + "\n   cloud settings: " + new TreeMap<>(settings.get().getResult().getData()));
		Prefs.put(activity, "LoudnessNormalization", !Prefs.getBoolean(activity, "LoudnessNormalization", false));
		settle();
		System.out.println("   LoudnessNormalization changed; cloud settings: " + new TreeMap<>(settings.get().getResult().getData()));
	}

	private static Map<String, Object> localSettings(Activity activity) {
		Map<String, Object> settings = new TreeMap<>(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getAll());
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
		ContactZendeskActivity form = Robolectric.buildActivity(ContactZendeskActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) form.findViewById(android.R.id.edit)).setText(text);
		form.findViewById(android.R.id.button1).performClick();
		List<String> requests = ContactZendeskActivity.getRequests();
		return form.isFinishing() ? requests.get(requests.size() - 1) : null;
	}

	/**
	 * Runs the main looper until the condition holds (requests run on their own threads).
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		if (!condition.call())
			throw new AssertionError("timed out");
	}

	private static void clickAction(View view, int itemId) {
		if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId)
			view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			clickAction(((ViewGroup) view).getChildAt(i), itemId);
	}

	private static void show(HomeActivity activity, String name) throws IOException {
		System.out.println("== " + name + ": " + activity.getTitle());
		TextView empty = activity.findViewById(R.id.empty);
		if (empty.getVisibility() == View.VISIBLE)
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
