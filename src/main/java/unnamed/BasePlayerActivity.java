package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.doubleTwist.cloudPlayer.ArrayPlayQueue;
import com.doubleTwist.providers.NGMediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the screens that play: it takes the play queues and the commands the lists hand it.
 * Item ids are media ids (lists of NGMediaStore.Media).
 */
public abstract class BasePlayerActivity extends BaseActivity {
	private static final String TAG = "BasePlayerActivity";

	private ArrayPlayQueue playQueue = null;
	private AirPlayRouteCallback routeCallback = new AirPlayRouteCallback(this);
	// Held here: the global router keeps its MediaRouter objects, and their callbacks, weakly.
	private MediaRouter mediaRouter = null;

	@Override
	protected void onStart() {
		super.onStart();
		mediaRouter = MediaRouter.getInstance(this);
		mediaRouter.addCallback(new MediaRouteSelector.Builder()
				.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(), routeCallback);
	}

	@Override
	protected void onStop() {
		mediaRouter.removeCallback(routeCallback);
		super.onStop();
	}

	/**
	 * Asks the user to rate the app.
	 */
	public static class RateAppDialog2 extends AlertDialogFragment {
	}

	/**
	 * The menu of one list item; the chosen command goes to the activity.
	 */
	public static class ItemMenuDialog extends AlertDialogFragment {
		@Override
		protected void onItemSelected(int menuId) {
			BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity == null)
				return;
			Uri uri = (Uri) getParcelable("Uri");
			Long[] ids = { getLong2("ItemId", -1) };
			if (menuId == R.id.droidnotify_delete)
				activity.onDeleteSelection(uri, ids, true);
			else
				activity.onMediaCommand(uri, ids, menuId);
		}
	}

	/**
	 * Asks for a name and makes a playlist of the given media.
	 */
	public static class NewPlaylistDialog extends AlertDialogFragment {
		@Override
		protected void onPositive() {
			Activity activity = getActivity();
			if (activity == null)
				return;
			ContentResolver resolver = activity.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("Name", getInputText());
			values.put("DateModified", MediaIdUtils.getDateModified());
			long playlistId = ContentUris.parseId(resolver.insert(NGMediaStore.Collections.CONTENT_URI, values));
			Long[] mediaIds = (Long[]) getSerializable2("MediaIds");
			for (int i = 0; mediaIds != null && i < mediaIds.length; i++) {
				ContentValues entry = new ContentValues();
				entry.put("MediaId", mediaIds[i]);
				entry.put("PlayOrder", i);
				resolver.insert(NGMediaStore.Collections.Entries.getContentUri(playlistId), entry);
			}
		}
	}

	/**
	 * Keeps the queue to play, from any thread, and logs it; play says whether the player should
	 * start it at once.
	 */
	public synchronized void setPlayQueue(ArrayPlayQueue queue, boolean play) {
		playQueue = queue;
		Log.i(TAG, (play ? "play " : "queued ") + queue);
	}

	public void playItemsFrom(long[] ids, Uri uri) {
		if (!NGMediaStore.Media.CONTENT_URI.equals(uri)) {
			Log.w(TAG, "no tracks for " + uri);
			return;
		}
		ArrayList<Object> mediaIds = new ArrayList<>();
		for (long id : ids)
			mediaIds.add(id);
		setPlayQueue(new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class), true);
	}

	/**
	 * Plays (replace), queues (play next, append, queue) or adds to a new playlist the selected
	 * items.
	 */
	public void onMediaCommand(Uri uri, Long[] ids, int menuId) {
		if (ids == null || ids.length == 0)
			return;
		if (!NGMediaStore.Media.CONTENT_URI.equals(uri)) {
			Log.w(TAG, "no tracks for " + uri);
			return;
		}
		List<Object> mediaIds = new ArrayList<Object>(Arrays.asList(ids));
		switch (menuId) {
			case R.id.replace:
				setPlayQueue(new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class), true);
				break;
			case R.id.play_next:
			case R.id.append:
			case R.id.queue:
				synchronized (this) {
					if (playQueue == null)
						setPlayQueue(new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class), false);
					else
						playQueue.add(menuId == R.id.play_next ? playQueue.getPosition() + 1 : playQueue.size(), mediaIds);
				}
				showQuantityToast(R.string.n_songs_queued, ids.length, false);
				break;
			case R.id.addToPlaylist:
				showNewPlaylistDialog(ids);
				break;
		}
	}

	/**
	 * The rows leave the library; their files stay on the device.
	 */
	public void onDeleteSelection(Uri uri, Long[] ids, boolean canDelete) {
		if (!canDelete || ids == null || ids.length == 0)
			return;
		StringBuilder where = new StringBuilder("_id IN (");
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			where.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(ids[i]);
		}
		getContentResolver().delete(uri, where.append(")").toString(), args);
	}

	public void showOptionMenu(Uri uri, long id, String title, int flags) {
		Menu menu = new PopupMenu(this, null).getMenu();
		new MenuInflater(this).inflate(R.menu.selection, menu);
		menu.findItem(R.id.select_all).setVisible(false);
		menu.findItem(R.id.droidnotify_delete).setVisible(NGMediaStore.Items.Utils.canDelete(uri));
		ItemMenuDialog dialog = new ItemMenuDialog();
		dialog.putParcelable2("Uri", uri).putLong2("ItemId", id);
		dialog.setTitle2(title).setMenuItems(menu);
		dialog.show(getFragmentManager(), "ItemMenuDialog");
	}

	public void showNewPlaylistDialog(Long[] mediaIds) {
		AlertDialogFragment dialog = new NewPlaylistDialog().putSerializable2("MediaIds", mediaIds);
		dialog.setTitleId(R.string.new_playlist).setCustomView(R.layout.text_field_dialog_content)
				.setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1))
				.setPositiveText(R.string.txt_ok).setNegativeText(R.string.txt_cancel);
		dialog.show(getFragmentManager(), "NewPlaylistDialog");
	}

	/**
	 * resId is a string with a %d for the quantity.
	 */
	public void showQuantityToast(int resId, int quantity, boolean longToast) {
		Toast toast = Toast.makeText(getApplicationContext(), getString(resId, quantity), longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * A row may play when its file is on the device (flag 1), else only over the network.
	 */
	public boolean isAllowedType(int flags) {
		return (flags & 1) != 0 || ConnectivityUtil.isNetworkAvailable(this);
	}

	public boolean isTopLevelItem(int flags) {
		return isAllowedType(flags);
	}

	/**
	 * Messages posted to the background thread go to handleBackgroundMessage.
	 */
	@Override
	public boolean handleMessage3(Message msg) {
		if (Looper.myLooper() == backgroundHandler.getLooper())
			return handleBackgroundMessage(msg);
		return super.handleMessage3(msg);
	}

	protected boolean handleBackgroundMessage(Message msg) {
		return false;
	}
}
