/*
 * Keeps one ArrayPlayQueue and one Playback (LocalPlayback or RoutePlayback) and drives them from
 * onStartCommand, the MediaRouter callback and the AllPlay callbacks; the AllPlay callbacks post
 * their changes to the main thread. Each open looks the current id up again with queryTrack, as a
 * library track, a podcast episode or a radio station, and hands the path to the Playback.
 * setState then stores a new static PlaybackStateCompat, and sendState pushes it out. A Playback
 * reports the end of a track through onTrackEnded, which advances the queue and opens the next
 * track. The static state and metadata outlive the instance, so screens read them without binding.
 */
package com.doubleTwist.cloudPlayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.doubleTwist.helpers.RadioTimeHelper;
import com.doubleTwist.providers.NGMediaStore;
import com.doubleTwist.providers.NGPodcastStore;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AllPlayManager;
import unnamed.AllPlayPlayer;
import unnamed.AllPlayPlayerListener;
import unnamed.AllPlayStreamInfo;
import unnamed.BaseWidgetProvider;
import unnamed.MediaCompatUtils;
import unnamed.MediaItemWrapper;
import unnamed.PlayShuffleMode;
import unnamed.PlaybackError;
import unnamed.PlaybackListener;
import unnamed.PlaylistSnapshot;
import unnamed.SelectionMode;

/**
 * Plays a play queue of library tracks, one after another, and tells the widgets and the screens
 * what plays. Commands come as start intents: the widgets' actions (ACTION_PLAY, ACTION_PAUSE,
 * ACTION_PREVIOUS, ACTION_NEXT, ACTION_TOGGLE_REPEAT, ACTION_TOGGLE_SHUFFLE, ACTION_LAUNCH),
 * ACTION_SEEK, and the queue commands sent by setPlayQueue and enqueue. A start without an action
 * only sends the state again. After each change the widgets are redrawn on a worker thread and
 * the local broadcast ACTION_STATE_CHANGED tells the screens to read getPlaybackState and
 * getMetadata. Tracks play on the output selected in MediaRouter: a route that takes remote
 * playback, else this device. While an AllPlay speaker chosen in its dialog is the output, the
 * queue plays there: the service hands it over and takes it back as the controller's
 * PlaybackListener, and follows the speaker's track as the player's listener.
 */
public class AudioPlayerService extends Service implements PlaybackListener, AllPlayPlayerListener {
	private static final String TAG = "AudioPlayerService";

	public static final String ACTION_LAUNCH = "com.doubleTwist.player.launch";
	public static final String ACTION_PLAY = "com.doubleTwist.player.play";
	public static final String ACTION_PAUSE = "com.doubleTwist.player.pause";
	public static final String ACTION_PREVIOUS = "com.doubleTwist.player.previous";
	public static final String ACTION_NEXT = "com.doubleTwist.player.next";
	public static final String ACTION_TOGGLE_REPEAT = "com.doubleTwist.player.toggle_repeat";
	public static final String ACTION_TOGGLE_SHUFFLE = "com.doubleTwist.player.toggle_shuffle";
	/**
	 * Extra "position": the place in the track, in ms.
	 */
	public static final String ACTION_SEEK = "com.doubleTwist.player.seek";
	static final String ACTION_SET_QUEUE = "com.doubleTwist.player.set_queue";
	static final String ACTION_ENQUEUE = "com.doubleTwist.player.enqueue";
	public static final String ACTION_STATE_CHANGED = "com.doubleTwist.player.state_changed";
	/**
	 * Sent by the widgets when they are placed or updated.
	 */
	private static final String ACTION_UPDATE_REQUEST = "com.doubleTwist.action.UPDATE_REQUEST";

	/**
	 * Where enqueue puts the ids: after the current item, after the items queued before, or at the
	 * end of the queue.
	 */
	public static final int PLAY_NEXT = 0;
	public static final int QUEUE = 1;
	public static final int APPEND = 2;

	/**
	 * queryTrack reads these by column index (0 Title, 1 ArtistName, 4 LocalPath, 8 TrackNumber, 9
	 * Year and so on), so reordering this array breaks those reads.
	 */
	private static final String[] TRACK_COLUMNS = { "Title", "ArtistName", "AlbumName", "Duration",
			"LocalPath", "ArtworkLocalPath", "AlbumArtworkLocalPath", "ComposerName", "TrackNumber", "Year" };

	/**
	 * Holds the last state built by setState. Its position and update time come from buildState,
	 * so readers can work out the position while playing.
	 */
	private static PlaybackStateCompat playbackState = buildState(PlaybackStateCompat.STATE_NONE, 0);
	private static MediaMetadataCompat metadata = null;

	private ArrayPlayQueue queue = null;
	private Playback player = new LocalPlayback();
	private MediaRouter router;
	/**
	 * Routes that accept remote playback requests; when any other route is selected, this device
	 * plays.
	 */
	private final MediaRouteSelector remotePlayback = new MediaRouteSelector.Builder()
			.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
	private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			setOutput(route);
		}
	};
	private HandlerThread widgetThread;
	private Handler widgetHandler;
	/**
	 * Main-thread handler: the AllPlay callbacks post here, and RoutePlayback polls its route's
	 * status on it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver updateRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sendState();
		}
	};

	/**
	 * Hands the queue to the player, which plays it at once when play is set; any thread.
	 */
	public static void setPlayQueue(Context context, ArrayPlayQueue queue, boolean play) {
		context.startService(new Intent(context, AudioPlayerService.class).setAction(ACTION_SET_QUEUE)
				.putExtra("queue", queue).putExtra("play", play));
	}

	/**
	 * Adds library tracks to the queue (where is PLAY_NEXT, QUEUE or APPEND); without a queue they
	 * become the queue, not playing yet.
	 */
	public static void enqueue(Context context, ArrayList<Object> mediaIds, int where) {
		context.startService(new Intent(context, AudioPlayerService.class).setAction(ACTION_ENQUEUE)
				.putExtra("ids", mediaIds).putExtra("where", where));
	}

	public static PlaybackStateCompat getPlaybackState() {
		return playbackState;
	}

	/**
	 * The current track: media id, title, artist, album, duration and artwork URIs; null without
	 * a queue.
	 */
	public static MediaMetadataCompat getMetadata() {
		return metadata;
	}

	/**
	 * The update time lets a reader work out the live position: the stored position plus the time
	 * elapsed since then, at speed 1.0 while playing.
	 */
	private static PlaybackStateCompat buildState(int state, long position) {
		return new PlaybackStateCompat.Builder()
				.setState(state, position, 1.0f, SystemClock.elapsedRealtime()).build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Reset so that a new instance does not show a track left by an earlier one.
		playbackState = buildState(PlaybackStateCompat.STATE_NONE, 0);
		metadata = null;
		widgetThread = new HandlerThread("widgets");
		widgetThread.start();
		widgetHandler = new Handler(widgetThread.getLooper());
		LocalBroadcastManager.getInstance(this).registerReceiver(updateRequestReceiver, new IntentFilter(ACTION_UPDATE_REQUEST));
		router = MediaRouter.getInstance(this);
		// Unfiltered events mean that selecting a route outside the selector, such as this device,
		// also reaches setOutput, which switches back to local playback.
		router.addCallback(remotePlayback, routeCallback, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
		// Picks the first output from whichever route is selected at start.
		setOutput(router.getSelectedRoute());
		// With this service as listener, the AllPlay controller asks it for the queue when a
		// speaker is chosen and hands the queue back when the session changes.
		AllPlayManager.getInstance().init(this, this);
		AllPlayManager.getInstance().getCurrentSession().setListener(this);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateRequestReceiver);
		router.removeCallback(routeCallback);
		// Detaches this service from the AllPlay controller and its session before the player is
		// released, so the controller stops calling back into it.
		AllPlayManager.getInstance().init(this, null);
		AllPlayManager.getInstance().getCurrentSession().setListener(null);
		player.release();
		queue = null;
		metadata = null;
		// Runs after the player is released and queue and metadata are cleared, so the last
		// broadcast shows nothing playing, at position 0.
		setState(PlaybackStateCompat.STATE_NONE);
		widgetThread.quitSafely();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		Log.d(TAG, "onStartCommand " + action);
		// Captured before the action runs, so next and previous keep playing only when something
		// was playing.
		boolean playing = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
		if (action == null) {
			sendState();
		} else if (action.equals(ACTION_SET_QUEUE)) {
			queue = (ArrayPlayQueue) intent.getSerializableExtra("queue");
			openCurrent(intent.getBooleanExtra("play", false));
		} else if (action.equals(ACTION_ENQUEUE)) {
			enqueue((ArrayList<Object>) intent.getSerializableExtra("ids"), intent.getIntExtra("where", APPEND));
		} else if (action.equals(ACTION_LAUNCH)) {
			startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (queue == null) {
			Log.d(TAG, "nothing queued");
		} else if (action.equals(ACTION_PLAY)) {
			if (player.isOpen()) {
				player.start();
				setState(PlaybackStateCompat.STATE_PLAYING);
			} else {
				openCurrent(true);
			}
		} else if (action.equals(ACTION_PAUSE)) {
			player.pause();
			saveEpisodePosition(false);
			setState(PlaybackStateCompat.STATE_PAUSED);
		} else if (action.equals(ACTION_NEXT)) {
			if (queue.next(true))
				openCurrent(playing);
		} else if (action.equals(ACTION_PREVIOUS)) {
			// At the first track without repeat ALL, previous restarts the current track instead.
			if (queue.previous())
				openCurrent(playing);
			else
				seek(0);
		} else if (action.equals(ACTION_SEEK)) {
			seek(intent.getIntExtra("position", 0));
		} else if (action.equals(ACTION_TOGGLE_REPEAT)) {
			// Picks the next mode by the current mode's declaration ordinal, so the cycle follows
			// the order in which RepeatMode declares its constants.
			PlayQueue.RepeatMode[] modes = { PlayQueue.RepeatMode.ALL, PlayQueue.RepeatMode.ONE, PlayQueue.RepeatMode.NONE };
			queue.setRepeatMode(modes[queue.getRepeatMode().ordinal()]);
			sendState();
		} else if (action.equals(ACTION_TOGGLE_SHUFFLE)) {
			queue.setShuffled(!queue.isShuffled());
			sendState();
		}
		// Not sticky: if the process is killed, the service is not recreated until the next
		// explicit start.
		return START_NOT_STICKY;
	}

	private void enqueue(ArrayList<Object> mediaIds, int where) {
		// A queue from another store (podcasts, radio) cannot take library ids, so the ids start a
		// new library queue at their first item, opened paused.
		if (queue == null || queue.getDomain() != NGMediaStore.Domain.class) {
			queue = new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class);
			openCurrent(false);
			return;
		}
		if (where == PLAY_NEXT)
			queue.playNext(mediaIds);
		else if (where == QUEUE)
			queue.enqueue(mediaIds);
		else
			queue.add(queue.size(), mediaIds);
		sendState();
	}

	private void seek(int position) {
		if (player.isOpen()) {
			player.seekTo(position);
			// Rebuilds the state with the new position but the same state, so readers work out the
			// position from the right place.
			setState(playbackState.getState());
		}
	}

	/**
	 * Opens the queue's current track, and starts it when play is set. Tracks that are no longer
	 * in the library, or that do not open, are skipped; when none is left, playback stops.
	 */
	private void openCurrent(boolean play) {
		// While a speaker zone is active nothing plays here: the metadata only feeds the screens,
		// and the session goes to the speaker.
		if (AllPlayManager.getInstance().hasActiveZone()) {
			// the AllPlay speaker gets the whole queue, from the start of the current track
			metadata = queryTrack(queue.getCurrentId(), new String[1]);
			AllPlayManager.getInstance().getCurrentSession().play(session(play, 0));
			setState(play ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
			return;
		}
		// At most one try per item. Each failure moves on with next(true), which ignores repeat
		// ONE and wraps under repeat ALL, so this count is what stops a queue of only unplayable
		// ids from looping forever. Example: 3 missing tracks under repeat ALL give 3 tries, then
		// a stop. An empty queue skips the loop.
		for (int tries = queue.size(); tries > 0; tries--) {
			String[] path = new String[1];
			MediaMetadataCompat track = queryTrack(queue.getCurrentId(), path);
			if (track != null && player.open(path[0], track)) {
				metadata = track;
				if (play)
					player.start();
				setState(play ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
				return;
			}
			if (!queue.next(true))
				break;
		}
		// Nothing opened: free the output and report stopped; metadata keeps the last track that
		// did open.
		player.release();
		setState(PlaybackStateCompat.STATE_STOPPED);
	}

	/**
	 * Plays on the selected output from now on: a media route that takes remote playback, else
	 * this device. An open track goes on there at its place, playing if it played.
	 */
	private void setOutput(MediaRouter.RouteInfo route) {
		boolean remote = route.matchesSelector(remotePlayback);
		// When the output is the same as now (the same remote route id, or local while local is
		// selected), the current player is left untouched.
		if (remote ? player instanceof RoutePlayback && ((RoutePlayback) player).route.getId().equals(route.getId())
				: player instanceof LocalPlayback)
			return;
		boolean open = player.isOpen();
		boolean playing = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
		// Read before release, which drops a local MediaPlayer and resets a route player's
		// position to 0.
		int position = (int) player.getPosition();
		player.release();
		player = remote ? new RoutePlayback(route) : new LocalPlayback();
		// A closed player is just replaced, since nothing was open to carry over.
		if (queue != null && open)
			resume(position, playing);
	}

	/**
	 * Opens the current track at the position, and starts it when playing is set.
	 */
	private void resume(int position, boolean playing) {
		// Opens paused first so the seek lands before playback starts. On a RoutePlayback the seek
		// only stores the position, which the first play request then sends as the start offset.
		openCurrent(false);
		seek(position);
		if (playing && player.isOpen()) {
			player.start();
			setState(PlaybackStateCompat.STATE_PLAYING);
		}
	}

	/**
	 * The queue as an AllPlay speaker takes it: every track in play order at an http URL of the
	 * app's MediaServer (one that is not in the library stays as an empty item), the current one
	 * from offset ms, with repeat and shuffle. The state's "play immediately" flag tells the speaker
	 * to start paused.
	 */
	private AllPlayStreamInfo session(boolean play, int offset) {
		AllPlayStreamInfo info = new AllPlayStreamInfo();
		if (queue == null)
			return info;
		List<MediaItemWrapper> items = new ArrayList<>();
		// Every place in the queue gets an item, not just the current one, so index i here matches
		// play position i; each track is queried again.
		for (int i = 0; i < queue.size(); i++) {
			String[] path = new String[1];
			MediaMetadataCompat track = queryTrack(queue.getId(i), path);
			// A missing track, or a file with no known MIME type, gives a null item but keeps its
			// place.
			String type = track != null ? mimeType(path[0]) : null;
			Uri uri = type != null ? MediaServer.getUri(path[0], type) : null;
			MediaItem item = null;
			if (uri != null) {
				item = new MediaItem(track.getString(MediaMetadataCompat.METADATA_KEY_TITLE), uri.toString());
				item.setArtist(track.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
				item.setAlbum(track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
				item.setDuration((int) track.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
			}
			items.add(new MediaItemWrapper(item));
		}
		info.setPlaylist(new PlaylistSnapshot(items));
		info.setCurrentIndex(queue.getPosition());
		info.setOffset(offset);
		info.setPlayImmediately(!play);
		// Needs SelectionMode to have a constant with the same name as the RepeatMode; valueOf
		// throws otherwise.
		info.setLoopMode(SelectionMode.valueOf(queue.getRepeatMode().name()));
		info.setShuffleMode(queue.isShuffled() ? PlayShuffleMode.SHUFFLE : PlayShuffleMode.LINEAR);
		return info;
	}

	private static String mimeType(String path) {
		// Maps the lower-cased text after the last dot: "song.MP3" gives "mp3". A path with no dot
		// uses the whole path, and an unknown extension gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
	}

	/**
	 * An AllPlay speaker was chosen (on the chooser's worker thread): it gets the queue as it plays
	 * here, and this device stops.
	 */
	@Override
	public AllPlayStreamInfo getSession(AllPlayPlayer allplayPlayer) {
		// State and position are read on the chooser's thread. The release is posted so the player
		// is released on the main thread, where the commands use it.
		AllPlayStreamInfo info = session(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING, (int) player.getPosition());
		handler.post(new Runnable() {
			@Override
			public void run() {
				player.release();
			}
		});
		return info;
	}

	/**
	 * Another speaker takes over the playing one's state as it is.
	 */
	@Override
	public AllPlayStreamInfo replaceSession(AllPlayPlayer allplayPlayer, AllPlayStreamInfo session) {
		return session;
	}

	@Override
	public void onError(PlaybackError error) {
		Log.w(TAG, "AllPlay: " + error);
	}

	/**
	 * This device was chosen again, or the speaker went away: the queue goes on here at the
	 * speaker's track and place, paused when the state says to start paused.
	 */
	@Override
	public void onSessionChanged(final AllPlayStreamInfo sessionInfo) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (queue == null)
					return;
				// A negative index means the speaker had no current track: the queue stays where
				// it was and resumes paused.
				int index = sessionInfo.getCurrentIndex();
				if (index >= 0 && index < queue.size())
					queue.setPosition(index);
				// isPlayImmediately is the inverted flag set in session, so false here means the
				// queue was playing.
				resume(sessionInfo.getOffset(), index >= 0 && !sessionInfo.isPlayImmediately());
			}
		});
	}

	@Override
	public void onZonesAvailableChanged(boolean zonesAvailable) {
	}

	@Override
	public void onSessionRemoved(AllPlayStreamInfo info) {
		onSessionChanged(info);
	}

	/**
	 * A speaker that comes back goes on with its playlist when it is this queue.
	 */
	@Override
	public boolean isSessionBound(AllPlayPlayer player, AllPlayStreamInfo session) {
		// Only the playlist length is compared, so any speaker playlist with as many items as this
		// queue counts as this queue.
		return queue != null && session.getPlaylist().size() == queue.size();
	}

	/**
	 * The AllPlay speaker went on to another track of the queue: it is the current one here too.
	 */
	@Override
	public void onCurrentItemChanged(final AllPlayPlayer allplayPlayer) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				int index = allplayPlayer.getIndexPlaying();
				// The zone check drops a change that arrives after playback has come back to this
				// device.
				if (queue != null && index >= 0 && index < queue.size() && AllPlayManager.getInstance().hasActiveZone()) {
					queue.setPosition(index);
					metadata = queryTrack(queue.getCurrentId(), new String[1]);
					sendState();
				}
			}
		});
	}

	@Override
	public void onPlaybackError(AllPlayPlayer player, int currentIndex, PlaybackError error, String errorMessage) {
		Log.w(TAG, "AllPlay track " + currentIndex + ": " + error + " " + errorMessage);
	}

	@Override
	public void onRequestError(AllPlayPlayer player, PlaybackError error) {
		onError(error);
	}

	@Override
	public void onPlayerStateChanged(AllPlayPlayer player) {
	}

	@Override
	public void onVolumeChanged(AllPlayPlayer player) {
	}

	@Override
	public void onPlaybackInterrupted(AllPlayPlayer player) {
	}

	@Override
	public void onVolumeEnabledChanged(AllPlayPlayer player) {
	}

	@Override
	public void onPlaylistLoaded(AllPlayPlayer player) {
	}

	/**
	 * The track's metadata and, in path[0], its file (a radio station's: its stream URL; an
	 * episode's: its download, else its enclosure URL); null when it is none of these.
	 */
	private MediaMetadataCompat queryTrack(Object id, String[] path) {
		if (id instanceof RadioTimeHelper.BrowseItem) {
			// a station of the radio directory: its stream
			RadioTimeHelper.BrowseItem station = (RadioTimeHelper.BrowseItem) id;
			path[0] = station.URL;
			String artist = station.getSubtext() != null ? station.getSubtext() : getString(R.string.radio);
			return new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.text)
					.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist).build();
		}
		if (queue.getDomain() == NGPodcastStore.Domain.class && id != null)
			return queryEpisode((Long) id, path);
		// Anything else that is not a library id has no track, including the null current id of an
		// empty queue.
		if (queue.getDomain() != NGMediaStore.Domain.class || id == null) {
			Log.w(TAG, "not a library track: " + id);
			return null;
		}
		Cursor c = getContentResolver().query(NGMediaStore.Media.getContentUri((Long) id), TRACK_COLUMNS, null, null, null);
		try {
			// Column 4, LocalPath, is required: a track without a local file cannot be opened, so
			// it counts as missing.
			if (c == null || !c.moveToFirst() || c.isNull(4))
				return null;
			path[0] = c.getString(4);
			// The library stores unknown artists as "<unknown>"; the localized string is shown
			// instead.
			String artist = "<unknown>".equals(c.getString(1)) ? getString(R.string.media_unknown_artist) : c.getString(1);
			// the library keeps no album artist of its own: an album shows its tracks' artist
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
					.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(id))
					.putString(MediaMetadataCompat.METADATA_KEY_TITLE, c.getString(0))
					.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, c.getString(2))
					.putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, c.getString(7))
					.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, c.getLong(3));
			// TrackNumber packs the disc as thousands: 2007 gives track 7 on disc 2.
			if (!c.isNull(8))
				builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, c.getLong(8) % 1000).putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, c.getLong(8) / 1000);
			if (!c.isNull(9))
				builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, c.getLong(9));
			if (!c.isNull(5))
				builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, "file://" + c.getString(5));
			if (!c.isNull(6))
				builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "file://" + c.getString(6));
			return builder.build();
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * A podcast episode's metadata, with its podcast as the artist, and in path[0] its downloaded
	 * file, else its enclosure's URL.
	 */
	private MediaMetadataCompat queryEpisode(long id, String[] path) {
		Cursor c = getContentResolver().query(NGPodcastStore.Episodes.getEpisodeUri(id),
				new String[] { "FullTitle", "PodcastTitle", "Duration", "Location", "SourceUri", "ArtworkPath" }, null, null, null);
		try {
			if (c == null || !c.moveToFirst())
				return null;
			// Location (the downloaded file) wins over SourceUri when present; an episode with
			// neither gets a null path.
			path[0] = c.isNull(3) ? c.getString(4) : c.getString(3);
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
					.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(id))
					.putString(MediaMetadataCompat.METADATA_KEY_TITLE, c.getString(0))
					.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, c.getString(1))
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, c.getString(1))
					.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, c.getLong(2));
			if (!c.isNull(5))
				builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, "file://" + c.getString(5));
			return builder.build();
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * A podcast episode keeps the place it was paused at (LastPlayPosition); one that ended is
	 * listened to, as "mark played" leaves it.
	 */
	private void saveEpisodePosition(boolean ended) {
		if (queue.getDomain() != NGPodcastStore.Domain.class || queue.getCurrentId() == null)
			return;
		ContentValues values = new ContentValues();
		// Long.MAX_VALUE marks an ended episode as past any real position; otherwise the current
		// position in ms is kept.
		values.put("LastPlayPosition", ended ? Long.MAX_VALUE : player.getPosition());
		if (ended)
			values.put("FurthestPlayPosition", Long.MAX_VALUE);
		getContentResolver().update(NGPodcastStore.Episodes.getEpisodeUri((Long) queue.getCurrentId()), values, null, null);
	}

	private void setState(int state) {
		// The position comes from the player at the moment of the change, so every state carries
		// where the track was then.
		playbackState = buildState(state, player.getPosition());
		sendState();
	}

	/**
	 * Redraws the widgets with the whole state, on the worker thread since artwork is decoded
	 * there, and tells the screens.
	 */
	private void sendState() {
		// Taken here on the calling thread, so the widget thread never reads fields that change
		// later; repeat and shuffle are null without a queue.
		final BaseWidgetProvider.WidgetState state = new BaseWidgetProvider.WidgetState(playbackState, metadata,
				queue != null ? queue.getRepeatMode() : null, queue != null ? queue.isShuffled() : null);
		final Context context = getApplicationContext();
		widgetHandler.post(new Runnable() {
			@Override
			public void run() {
				BaseWidgetProvider.updateAllWidgets(context, state);
			}
		});
		Log.d(TAG, "state " + playbackState.getState() + " " + queue);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATE_CHANGED));
	}

	/**
	 * A track that ended goes on to the next one (failed set for one that could not play, which
	 * repeat ONE does not keep); at the end of the queue playback stops at the start of the last
	 * track.
	 */
	private void onTrackEnded(boolean failed) {
		if (!failed)
			saveEpisodePosition(true);
		// failed is passed as userAction, so a failed track is skipped even under repeat ONE,
		// while one that finished repeats.
		if (queue.next(failed)) {
			openCurrent(true);
		} else {
			// An open local player goes back to the track's start. A released player, or a route
			// player whose item ended, just reports position 0.
			player.seekTo(0);
			setState(PlaybackStateCompat.STATE_STOPPED);
		}
	}

	/**
	 * An output that plays one track at a time.
	 */
	private abstract static class Playback {
		/**
		 * Prepares the file, paused at its start; false when it cannot be played.
		 */
		abstract boolean open(String path, MediaMetadataCompat track);

		/**
		 * True between a successful open and release; callers use it to tell whether start and
		 * seek have anything to act on.
		 */
		abstract boolean isOpen();

		abstract void start();

		abstract void pause();

		abstract void seekTo(int position);

		abstract long getPosition();

		abstract void release();
	}

	/**
	 * Local output: plays a file on this device with the platform MediaPlayer.
	 */
	private class LocalPlayback extends Playback implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		private MediaPlayer mediaPlayer = null;

		boolean open(String path, MediaMetadataCompat track) {
			// Each open starts from a fresh MediaPlayer, so the previous track's player is
			// released first.
			release();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			try {
				mediaPlayer.setDataSource(path);
				// prepare() is synchronous: open returns only once the source is ready or has
				// failed, and the calling thread waits meanwhile.
				mediaPlayer.prepare();
				return true;
			} catch (Exception e) {
				Log.w(TAG, "cannot play " + path, e);
				release();
				return false;
			}
		}

		boolean isOpen() {
			return mediaPlayer != null;
		}

		void start() {
			if (mediaPlayer != null)
				mediaPlayer.start();
		}

		void pause() {
			// Only a playing player is paused; one that is opened but not started is left as it
			// is.
			if (mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.pause();
		}

		void seekTo(int position) {
			if (mediaPlayer != null)
				mediaPlayer.seekTo(position);
		}

		long getPosition() {
			return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
		}

		void release() {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			onTrackEnded(false);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.w(TAG, "playback error " + what + "/" + extra);
			release();
			onTrackEnded(true);
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion for it.
			return true;
		}
	}

	/**
	 * Output on a media route, a speaker or TV on the network: the track goes to the route's device
	 * in remote playback control requests, sent as they are, since the routes' pushed status carries
	 * no session id (RemotePlaybackClient drops it). From the start of a track its status is asked
	 * for every second, for the position and the end of the track. A route that only takes http(s)
	 * gets the file from the app's MediaServer.
	 */
	private class RoutePlayback extends Playback implements Runnable {
		final MediaRouter.RouteInfo route;
		/**
		 * Set by open; non-null means a track is open on this route.
		 */
		private Uri uri = null;
		private String type;
		private Bundle itemMetadata;
		/**
		 * The device gives these in its answer to the play request, and every later request names
		 * them; they stay null until then.
		 */
		private String sessionId = null;
		private String itemId = null;
		/**
		 * The last known place in ms: the status's content position, or the target of a seekTo
		 * made before playback starts.
		 */
		private long position = 0;

		/**
		 * Every answer of the device: the play request's gives the session and item ids; an item
		 * status gives the position, and a finished or failed item ends the track.
		 */
		private final MediaRouter.ControlRequestCallback reply = new MediaRouter.ControlRequestCallback() {
			@Override
			public void onResult(Bundle data) {
				if (data.containsKey(MediaControlIntent.EXTRA_ITEM_ID)) {
					sessionId = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
					itemId = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
				}
				Bundle bundle = data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS);
				// A status arriving after release (itemId null), or an answer without a status, is
				// ignored.
				if (bundle == null || itemId == null)
					return;
				MediaItemStatus status = MediaItemStatus.fromBundle(bundle);
				// A negative content position means the device reported none, so the last known
				// value stays.
				if (status.getContentPosition() >= 0)
					position = status.getContentPosition();
				final int state = status.getPlaybackState();
				if (state == MediaItemStatus.PLAYBACK_STATE_FINISHED || state == MediaItemStatus.PLAYBACK_STATE_ERROR) {
					// Polling stops and the item is forgotten before the next track opens, so
					// release sends no stop for it.
					handler.removeCallbacks(RoutePlayback.this);
					itemId = null;
					position = 0;
					// after the command that got this answer
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Skipped when the output has changed meanwhile and this route player
							// is no longer in use.
							if (player == RoutePlayback.this)
								onTrackEnded(state == MediaItemStatus.PLAYBACK_STATE_ERROR);
						}
					});
				}
			}

			@Override
			public void onError(String error, Bundle data) {
				Log.w(TAG, route.getName() + ": " + error);
			}
		};

		RoutePlayback(MediaRouter.RouteInfo route) {
			this.route = route;
		}

		boolean open(String path, MediaMetadataCompat track) {
			release();
			// type and uri are set before request(ACTION_PLAY) is built, because that request
			// carries them and the route checks it against its filters.
			type = mimeType(path);
			itemMetadata = MediaCompatUtils.metadataToBundle(track);
			// For a URL path File.length gives 0, since no such file exists.
			itemMetadata.putLong("Size", new File(path).length());
			uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
			// A local file the route cannot take by file URI is offered over http from MediaServer
			// instead, and the route is asked again with the new URI.
			if (type != null && uri.getScheme().equals("file") && !route.supportsControlRequest(request(MediaControlIntent.ACTION_PLAY)))
				uri = MediaServer.getUri(path, type);
			if (type == null || uri == null || !route.supportsControlRequest(request(MediaControlIntent.ACTION_PLAY))) {
				Log.w(TAG, route.getName() + " cannot play " + path);
				uri = null;
			}
			return uri != null;
		}

		boolean isOpen() {
			return uri != null;
		}

		void start() {
			// With no item on the device yet, the whole track is sent with the stored position as
			// its start offset; otherwise the paused item is resumed.
			if (itemId == null) {
				route.sendControlRequest(request(MediaControlIntent.ACTION_PLAY).putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, itemMetadata)
						.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, position), reply);
			} else {
				route.sendControlRequest(request(MediaControlIntent.ACTION_RESUME), reply);
			}
			// Restarts the one-second status poll, removing any pending one so that polls never
			// double up.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 1000);
		}

		void pause() {
			if (itemId != null)
				route.sendControlRequest(request(MediaControlIntent.ACTION_PAUSE), reply);
		}

		void seekTo(int position) {
			// Stored even when there is no item yet, so a seek before start becomes the play
			// request's start offset.
			this.position = position;
			if (itemId != null)
				route.sendControlRequest(request(MediaControlIntent.ACTION_SEEK).putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, (long) position), reply);
		}

		long getPosition() {
			return position;
		}

		/**
		 * Stops the device's item while the route is still selected.
		 */
		void release() {
			handler.removeCallbacks(this);
			if (itemId != null && route.isSelected())
				route.sendControlRequest(request(MediaControlIntent.ACTION_STOP), reply);
			uri = null;
			sessionId = null;
			itemId = null;
			position = 0;
		}

		/**
		 * Asks for the status while the device has the item.
		 */
		@Override
		public void run() {
			if (itemId == null)
				return;
			// Re-posted before the request, so polling continues whether or not the device
			// answers.
			handler.postDelayed(this, 1000);
			route.sendControlRequest(request(MediaControlIntent.ACTION_GET_STATUS), reply);
		}

		/**
		 * A play request carries the item; the others name the session and item the device gave.
		 */
		private Intent request(String action) {
			// The category makes supportsControlRequest and sendControlRequest match the route's
			// remote playback filters.
			Intent intent = new Intent(action).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
			if (action.equals(MediaControlIntent.ACTION_PLAY))
				return intent.setDataAndType(uri, type);
			return intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId).putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
		}
	}
}
