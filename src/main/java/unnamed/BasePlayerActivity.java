/*
 * Connects the playing screens to AudioPlayerService and the media provider. List commands become
 * track ids through getTrackIds, then go to the service as a new queue, as an enqueue, or to the
 * playlist dialogs, which write to the provider's Collections tables. updatePlayer shows the
 * player's state in the now-playing bar and marks the playing song row. It runs on resume, on each
 * state broadcast while resumed, and once a second while playing. A MediaRouter callback for
 * remote-playback routes is registered only between onStart and onStop.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.doubleTwist.cloudPlayer.ArrayPlayQueue;
import com.doubleTwist.cloudPlayer.AudioPlayerService;
import com.doubleTwist.providers.NGMediaStore;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the screens that play: it hands the play queues and the commands the lists give it to
 * AudioPlayerService, and shows what plays in the now-playing bar (R.id.player_container) and as
 * the mark on the playing song row.
 */
public abstract class BasePlayerActivity extends BaseActivity implements ActionMenuDialog.ActionMenuListener {
	private static final String TAG = "BasePlayerActivity";

	/**
	 * Registered for remote-playback routes in onStart and removed in onStop, so it only hears
	 * route changes while this activity is started.
	 */
	private AirPlayRouteCallback routeCallback = new AirPlayRouteCallback(this);
	// Held here: the global router keeps its MediaRouter objects, and their callbacks, weakly.
	private MediaRouter mediaRouter = null;

	@Override
	protected void onStart() {
		super.onStart();
		// The router is fetched again on each start and kept in the field, so onStop removes the
		// callback from the same instance it was added to.
		mediaRouter = MediaRouter.getInstance(this);
		mediaRouter.addCallback(new MediaRouteSelector.Builder()
				.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(), routeCallback);
	}

	@Override
	protected void onStop() {
		// The callback is removed before super.onStop, mirroring onStart, where it is added after
		// super.onStart; mediaRouter is always set here because onStart ran first.
		mediaRouter.removeCallback(routeCallback);
		super.onStop();
	}

	/**
	 * Asks the user to rate the app: Rate opens the app's page in the store, Send feedback the
	 * feedback form, which carries this device's details.
	 */
	public static class RateAppDialog extends AlertDialogFragment {
		@Override
		protected void onPositive() {
			// getActivity is null once the fragment is detached, and then the button does nothing.
			Activity activity = getActivity();
			if (activity == null)
				return;
			try {
				// The store page is opened by this app's package name; when no app handles that
				// URI, the failure is only logged and the dialog still closes.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "no store app", e);
			}
		}

		@Override
		public void onNegative() {
			Activity activity = getActivity();
			if (activity == null)
				return;
			// version stays null when the package lookup fails, and String.format then prints it
			// as "null" rather than failing.
			String version = null;
			try {
				version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "no package info", e);
			}
			// Four lines of plain text, each with a label: app version, maker and model, release
			// and API level.
			String systemInfo = String.format("App version: %s\nDevice: %s %s\nAndroid: %s (API %d)", version, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
			/**
			 * Feedback configuration sending the given system info as additional info, with a fixed subject
			 * and tags.
			 */
			ContactZendeskActivity.startActivity(activity, new BaseZendeskFeedbackConfiguration() {
				// The anonymous configuration captures systemInfo, which is why it has to stay
				// effectively final.
				public String getAdditionalInfo() {
					return systemInfo;
				}

				public String getRequestSubject() {
					return "Rate Prompt Feedback";
				}

				public List<String> getTags() {
					return Arrays.asList(new String[] { "classic", "RateFeedback" });
				}
			});
		}
	}

	/**
	 * The positive button is Rate, which runs onPositive, and the negative button is Send
	 * feedback, which runs onNegative.
	 */
	public void showRateAppDialog() {
		AlertDialogFragment dialog = new RateAppDialog();
		dialog.setTitleId(R.string.rate_app).setMessageId(R.string.txt_rate_app).setPositiveText(R.string.txt_rate).setNegativeText(R.string.txt_send_feedback);
		dialog.show(getFragmentManager(), "RateAppDialog");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items return true; any other item goes to the base class, which decides the
		// result.
		if (item.getItemId() == R.id.restore_purchases)
			restorePurchases();
		else if (item.getItemId() == R.id.rate_app)
			showRateAppDialog();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Registered only between onResume and onPause, so a state change that comes while paused is
	 * caught by the updatePlayer call in onResume instead.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePlayer();
		}
	};

	/**
	 * updatePlayer posts this to itself while a track plays, which makes a loop that runs once a
	 * second. Each pass removes the pending copy before it may post a new one, so at most one is
	 * ever queued.
	 */
	private final Runnable progressUpdate = new Runnable() {
		@Override
		public void run() {
			updatePlayer();
		}
	};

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
			// The name is the dialog's input text, which is validated with a minimum length of 1
			// when showNewPlaylistDialog builds the dialog.
			values.put("Name", getInputText());
			values.put("DateModified", MediaIdUtils.getDateModified());
			// parseId takes the new playlist's row id from the URI the insert returns. The new
			// playlist has no entries, so addToPlaylist numbers its entries from PlayOrder 0.
			long playlistId = ContentUris.parseId(resolver.insert(NGMediaStore.Collections.CONTENT_URI, values));
			addToPlaylist(activity, playlistId, (Long[]) getSerializable("MediaIds"));
		}
	}

	/**
	 * "New playlist" and the playlists there are; the chosen one gets the media at its end.
	 */
	public static class AddToPlaylistDialog extends AlertDialogFragment {
		@Override
		protected void onItemSelected(int item) {
			BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity == null)
				return;
			Long[] mediaIds = (Long[]) getSerializable("MediaIds");
			// Row 0 of the list is always "New playlist", so the playlist ids are offset by one:
			// for example, item 3 picks PlaylistIds[2].
			if (item == 0)
				activity.showNewPlaylistDialog(mediaIds);
			else
				addToPlaylist(activity, ((long[]) getSerializable("PlaylistIds"))[item - 1], mediaIds);
		}
	}

	/**
	 * Appends the media after the playlist's highest PlayOrder, one entry per id in the given
	 * order, then updates the playlist's DateModified.
	 */
	private static void addToPlaylist(Context context, long playlistId, Long[] mediaIds) {
		ContentResolver resolver = context.getContentResolver();
		Uri entries = NGMediaStore.Collections.Entries.getContentUri(playlistId);
		Cursor c = resolver.query(entries, new String[] { "MAX(PlayOrder)" }, null, null, null);
		// MAX over a playlist with no entries is NULL, so numbering starts at 0. Otherwise it
		// continues: with a highest PlayOrder of 4, three ids get 5, 6 and 7.
		int playOrder = (c != null && c.moveToFirst() && !c.isNull(0)) ? c.getInt(0) + 1 : 0;
		if (c != null)
			c.close();
		// With null ids, no entries are inserted, but the playlist's DateModified is still updated
		// below.
		for (int i = 0; mediaIds != null && i < mediaIds.length; i++) {
			ContentValues entry = new ContentValues();
			entry.put("MediaId", mediaIds[i]);
			entry.put("PlayOrder", playOrder + i);
			resolver.insert(entries, entry);
		}
		ContentValues values = new ContentValues();
		values.put("DateModified", MediaIdUtils.getDateModified());
		// The playlist row's modification date is updated even when only entries changed.
		resolver.update(NGMediaStore.Collections.getContentUri(playlistId), values, null, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered first and updatePlayer runs right after, so the bar shows any
		// state change that happened while paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter(AudioPlayerService.ACTION_STATE_CHANGED));
		updatePlayer();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
		// Stops the once-a-second loop, so a paused activity no longer updates its views.
		mainHandler.removeCallbacks(progressUpdate);
		super.onPause();
	}

	/**
	 * Shows the player's state in the now-playing bar, and marks the playing row of a song list.
	 * While a track plays this runs again every second.
	 */
	private void updatePlayer() {
		PlaybackStateCompat state = AudioPlayerService.getPlaybackState();
		MediaMetadataCompat metadata = AudioPlayerService.getMetadata();
		// Runs before the bar check, so the playing row is marked even in layouts without a
		// now-playing bar. The id is -1 when nothing plays.
		Fragment fragment = getCurrentFragment();
		// a radio station has no media id
		if (fragment instanceof SongsFragment)
			((SongsFragment) fragment).setPendingPlayingId(metadata != null && metadata.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
					? Long.parseLong(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) : -1L);
		View bar = findViewById(R.id.player_container);
		// Layouts without the bar stop here; progressUpdate is never posted from them, so no loop
		// starts.
		if (bar == null)
			return;
		bar.setVisibility(metadata != null ? View.VISIBLE : View.GONE);
		// Clearing any pending refresh here ends the loop when metadata is gone or playback has
		// stopped, and keeps a single pending refresh when it is posted again below.
		mainHandler.removeCallbacks(progressUpdate);
		if (metadata == null)
			return;
		// When metadata is present, the state is used without a null check.
		final boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
		((TextView) bar.findViewById(R.id.now_playing_title)).setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
				+ " - " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
		Button playPause = (Button) bar.findViewById(R.id.now_playing_play);
		playPause.setText(playing ? R.string.pause : R.string.play);
		// The listener is replaced on every refresh and captures playing as it was then, so the
		// button sends the opposite of the label it shows.
		playPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPlayerAction(playing ? AudioPlayerService.ACTION_PAUSE : AudioPlayerService.ACTION_PLAY, 0);
			}
		});
		SeekBar seekBar = (SeekBar) bar.findViewById(R.id.now_playing_seekbar);
		// The bar's range is the metadata duration cast to int, and its thumb is set to the
		// playback position computed by MediaCompatUtils.
		seekBar.setMax((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
		seekBar.setProgress((int) MediaCompatUtils.getPlaybackPosition(state));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The refresh loop is paused while the thumb is dragged, so a refresh cannot pull
				// it back to the playing position.
				mainHandler.removeCallbacks(progressUpdate);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The released thumb's progress is sent as the seek position. The refresh loop
				// restarts at the next updatePlayer call.
				sendPlayerAction(AudioPlayerService.ACTION_SEEK, seekBar.getProgress());
			}
		});
		// The refresh is posted only while playing; a paused bar stays as it is until the next
		// state broadcast or resume.
		if (playing)
			mainHandler.postDelayed(progressUpdate, 1000);
	}

	private void sendPlayerAction(String action, int position) {
		// Each command is a startService intent whose action names the command; position is always
		// added and is 0 for play and pause.
		startService(new Intent(this, AudioPlayerService.class).setAction(action).putExtra("position", position));
	}

	public boolean isPlayerVisible() {
		View bar = findViewById(R.id.player_container);
		return bar != null && bar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hands the queue to the player, from any thread; play says whether it starts at once.
	 */
	public void setPlayQueue(ArrayPlayQueue queue, boolean play) {
		Log.i(TAG, (play ? "play " : "queued ") + queue);
		AudioPlayerService.setPlayQueue(getApplicationContext(), queue, play);
	}

	/**
	 * Plays the tracks of the given items (see getTrackIds).
	 */
	public void playItemsFrom(long[] ids, Uri uri) {
		// The ids are boxed one by one because getTrackIds takes a Long[].
		Long[] itemIds = new Long[ids.length];
		for (int i = 0; i < ids.length; i++)
			itemIds[i] = ids[i];
		ArrayList<Object> trackIds = getTrackIds(uri, itemIds);
		// When the items resolve to no tracks, the current queue is left as it is.
		if (!trackIds.isEmpty())
			setPlayQueue(new ArrayPlayQueue(trackIds, 0, NGMediaStore.Domain.class), true);
	}

	/**
	 * Plays a video (the content URI of its row) in the platform's video player, which may read
	 * the provider's file.
	 */
	public void playVideo(Uri uri) {
		// The MIME type comes from the provider's getType for that row. The read grant lets the
		// chosen player open this app's content URI.
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no video player", e);
		}
	}

	/**
	 * Plays (replace), queues (play next, queue, append) or adds to a playlist the tracks of the
	 * selected items.
	 */
	public void onMediaCommand(Uri uri, Long[] ids, int menuId) {
		// An empty or null selection does nothing; the same holds when no tracks are found below.
		if (ids == null || ids.length == 0)
			return;
		ArrayList<Object> trackIds = getTrackIds(uri, ids);
		if (trackIds.isEmpty())
			return;
		switch (menuId) {
			case R.id.replace:
				setPlayQueue(new ArrayPlayQueue(trackIds, 0, NGMediaStore.Domain.class), true);
				break;
			case R.id.play_next:
			case R.id.append:
			case R.id.queue:
				Log.i(TAG, "enqueue " + trackIds);
				// play_next maps to PLAY_NEXT, queue to QUEUE, and append to APPEND.
				AudioPlayerService.enqueue(this, trackIds, menuId == R.id.play_next ? AudioPlayerService.PLAY_NEXT
						: menuId == R.id.queue ? AudioPlayerService.QUEUE : AudioPlayerService.APPEND);
				// The toast counts tracks, not selected items: one album with 12 tracks shows 12.
				showQuantityToast(R.string.n_songs_queued, trackIds.size(), false);
				break;
			case R.id.addToPlaylist:
				// The ids are turned back into a Long[] because the dialogs keep them as a
				// serializable argument.
				showAddToPlaylistDialog(trackIds.toArray(new Long[trackIds.size()]));
				break;
		}
	}

	/**
	 * The media ids of the items' tracks: media rows as they are, the media of playlist entries,
	 * a playlist's entries in play order, and the tracks of artists, albums, genres and composers.
	 */
	private ArrayList<Object> getTrackIds(Uri uri, Long[] ids) {
		// The provider's result is copied into a mutable ArrayList<Object>, the type that
		// ArrayPlayQueue and enqueue take.
		return new ArrayList<Object>(Arrays.asList(NGMediaStore.Items.Utils.getMediaIds(getContentResolver(), uri, ids)));
	}

	/**
	 * Removes the rows; for media rows the files on the device are deleted too.
	 */
	public void onDeleteSelection(Uri uri, Long[] ids, boolean canDelete) {
		// Nothing is removed unless the caller allows deletion and passes at least one id.
		if (!canDelete || ids == null || ids.length == 0)
			return;
		// Builds one placeholder per id; for example, ids {4, 9} give "_id IN (?,?)" with args
		// {"4", "9"}.
		StringBuilder where = new StringBuilder("_id IN (");
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			where.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(ids[i]);
		}
		where.append(")");
		ArrayList<String> files = new ArrayList<>();
		// File paths are read before the rows are deleted, because the rows are gone afterwards;
		// this is done only for the media table.
		if (NGMediaStore.Media.CONTENT_URI.equals(uri)) {
			Cursor c = getContentResolver().query(uri, new String[] { "LocalPath" }, where + " AND LocalPath IS NOT NULL", args, null);
			while (c != null && c.moveToNext())
				files.add(c.getString(0));
			if (c != null)
				c.close();
		}
		// Rows are deleted before their files. A file that cannot be deleted is only logged, and
		// its row is already gone.
		getContentResolver().delete(uri, where.toString(), args);
		for (String file : files) {
			if (!new File(file).delete())
				Log.w(TAG, "cannot delete " + file);
		}
	}

	/**
	 * The menu of one list item: play, play next, queue, append, add to playlist and, where the
	 * provider deletes the item, delete.
	 */
	public void showOptionMenu(Uri uri, long id, String title, int flags) {
		// The URI and item id ride in the dialog's arguments, so handleMenuItemClick can rebuild
		// the one-item selection from the dialog alone.
		Bundle args = new Bundle();
		args.putParcelable("Uri", uri);
		args.putLong("ItemId", id);
		ActionMenuDialog dialog = ActionMenuDialog.create(R.menu.selection).setTitle(title).withArguments(args);
		for (int itemId : new int[] { R.id.replace, R.id.play_next, R.id.queue, R.id.append, R.id.addToPlaylist })
			dialog.addMenuItem(itemId);
		// The delete item is offered only when the provider reports that items of this URI can be
		// deleted.
		if (NGMediaStore.Items.Utils.canDelete(uri))
			dialog.addMenuItem(R.id.droidnotify_delete);
		dialog.show(getSupportFragmentManager(), "ItemMenu");
	}

	@Override
	public boolean handleMenuItemClick(ActionMenuDialog dialog, MenuItem item) {
		// Returns false for any menu other than R.menu.selection, so this method handles only the
		// item menu built by showOptionMenu.
		if (dialog.getMenuId() != R.menu.selection)
			return false;
		Uri uri = dialog.getMenuArguments().getParcelable("Uri");
		// The item menu always acts on a single-item selection.
		Long[] ids = { dialog.getMenuArguments().getLong("ItemId") };
		if (item.getItemId() == R.id.droidnotify_delete)
			onDeleteSelection(uri, ids, true);
		else
			onMediaCommand(uri, ids, item.getItemId());
		return true;
	}

	/**
	 * Without playlists, this asks for a new playlist's name at once.
	 */
	public void showAddToPlaylistDialog(Long[] mediaIds) {
		ArrayList<String> names = new ArrayList<>();
		names.add(getString(R.string.new_playlist));
		// Only rows with _id of 0 or more are listed, sorted by name without regard to case; names
		// and playlistIds are filled in the same order.
		Cursor c = getContentResolver().query(NGMediaStore.Collections.CONTENT_URI, new String[] { "_id", "Name" }, "_id>=?", new String[] { "0" }, "Name COLLATE NOCASE");
		long[] playlistIds = new long[c != null ? c.getCount() : 0];
		while (c != null && c.moveToNext()) {
			// The cursor position indexes the array, which keeps playlistIds[i] paired with
			// names[i + 1], one place after the fixed "New playlist" row.
			playlistIds[c.getPosition()] = c.getLong(0);
			names.add(c.getString(1));
		}
		if (c != null)
			c.close();
		// With no playlists to choose from, the list would hold only "New playlist", so the name
		// dialog is shown directly.
		if (playlistIds.length == 0) {
			showNewPlaylistDialog(mediaIds);
			return;
		}
		AlertDialogFragment dialog = new AddToPlaylistDialog().putSerializable("MediaIds", mediaIds).putSerializable("PlaylistIds", playlistIds);
		dialog.setTitleId(R.string.add_to_playlist).setItems(names.toArray(new String[names.size()]));
		dialog.show(getFragmentManager(), "AddToPlaylistDialog");
	}

	public void showNewPlaylistDialog(Long[] mediaIds) {
		AlertDialogFragment dialog = new NewPlaylistDialog().putSerializable("MediaIds", mediaIds);
		// The entered text is checked with a minimum length of 1 before OK acts on it; the name is
		// saved in NewPlaylistDialog.onPositive.
		dialog.setTitleId(R.string.new_playlist).setCustomView(R.layout.text_field_dialog_content)
				.setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1))
				.setPositiveText(R.string.txt_ok).setNegativeText(R.string.txt_cancel);
		dialog.show(getFragmentManager(), "NewPlaylistDialog");
	}

	/**
	 * resId is a string with a %d for the quantity.
	 */
	public void showQuantityToast(int resId, int quantity, boolean longToast) {
		// getString fills the quantity into the resource's format; the application context lets
		// the toast outlive the activity.
		Toast toast = Toast.makeText(getApplicationContext(), getString(resId, quantity), longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * A row may play when its file is on the device (flag 1), else only over the network.
	 */
	public boolean isAllowedType(int flags) {
		// Bit 1 of flags marks a row whose file is on the device; without it, the row is allowed
		// only while NetworkUtils reports a network.
		return (flags & 1) != 0 || NetworkUtils.isNetworkAvailable(this);
	}

	public boolean isTopLevelItem(int flags) {
		// Top-level items follow the same rule as allowed types.
		return isAllowedType(flags);
	}

	/**
	 * Messages posted to the background thread go to handleBackgroundMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// The thread is told apart by comparing loopers. Messages handled on backgroundHandler's
		// looper go to handleBackgroundMessage, and all others to the base class.
		if (Looper.myLooper() == backgroundHandler.getLooper())
			return handleBackgroundMessage(msg);
		return super.handleMessage(msg);
	}

	protected boolean handleBackgroundMessage(Message msg) {
		// By default no background message is handled; subclasses override this to handle them.
		return false;
	}
}
