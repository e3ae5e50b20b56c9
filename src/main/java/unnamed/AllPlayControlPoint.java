/*
 * Drives an AllPlay zone from the generic ControlPoint commands. connect attaches the Zone and
 * starts a private HandlerThread; it must run before any command, since the commands read zone and
 * playerHandler directly. Each command takes the lock, records an optimistic pendingState or
 * pendingPosition, and posts the blocking device call to that thread. Most of those calls are
 * wrapped in GuardedRunnable, so release turns queued work into no-ops by clearing zone. Device
 * state callbacks come in through onPlayerStateChanged and are handled on the main thread by
 * stateChangeTask, which clears the optimistic values and tells the listener. getStatus reports
 * the pending values while they are set and the live device values otherwise.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import androidx.mediarouter.media.MediaItemStatus;

import com.qualcomm.qce.allplay.controllersdk.Error;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.Arrays;

public class AllPlayControlPoint extends ControlPoint {
	/**
	 * Set by connect and cleared by release; GuardedRunnable and stateChangeTask check it for null
	 * before touching the device.
	 */
	private Zone zone = null;
	/**
	 * The position last requested by play or seek, or -1 when none is pending. It is cleared when
	 * the device reports PLAYING or when the matching seek returns.
	 */
	private int pendingPosition = -1;
	/**
	 * Guards zone, pendingState, pendingPosition and the player thread and handler, which are
	 * shared by the main thread and playerThread.
	 */
	private Object lock = new Object();
	/**
	 * Bound to the looper of the constructing thread, so the object must be created on a thread
	 * that has one.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Non-null while a command's expected state should be reported instead of the device's;
	 * getStatus prefers it.
	 */
	private PlayerState pendingState = null;
	/**
	 * Read and written only by stateChangeTask under the lock. Starting at STOPPED means the first
	 * PLAYING seen is reported as a change, not as a completion.
	 */
	private PlayerState lastState = PlayerState.STOPPED;
	/**
	 * Created in connect and quit in release; every device call posted to it runs one at a time,
	 * in post order.
	 */
	private HandlerThread playerThread = null;
	/**
	 * Used only under the lock, because release sets it to null.
	 */
	private Handler playerHandler = null;
	/**
	 * A single shared instance, so that play can cancel a delayed stop with removeCallbacks.
	 */
	private GuardedRunnable stopTask = new GuardedRunnable(new Runnable() {
		@Override
		public void run() {
			// The state is checked again at run time because the stop runs 100 ms after it was
			// requested.
			if (zone.getPlayerState() == PlayerState.STOPPED) return;
			Error error = zone.stop();
			Log.d("AllPlayPlayer", "stopAsync result: " + error);
		}
	});
	
	/**
	 * Runs the task under the lock, and only while a zone is attached. Work queued before
	 * release detaches the zone becomes a no-op.
	 */
	class GuardedRunnable implements Runnable {
		private Runnable task = null;
		
		public GuardedRunnable(Runnable task) {
			this.task = task;
		}
		
		@Override
		public void run() {
			// The lock is held for the whole device call, so a main-thread command that needs the
			// lock waits until a running device call returns.
			synchronized (lock) {
				if (zone != null) {
					task.run();
				}
			}
		}
	}
	
	/**
	 * Reads the live state instead of the reported one. Removing before posting merges a burst of
	 * callbacks into one run.
	 */
	private Runnable stateChangeTask = new Runnable() {
		@Override
		public void run() {
			boolean playbackEnded = false;
			
			synchronized (lock) {
				if (zone == null) return;
				PlayerState currentState = zone.getPlayerState();
				if (currentState == lastState) return;
				// The device has moved, so the optimistic state from the last command is no longer
				// reported.
				pendingState = null;
				Log.d("AllPlayPlayer", "onZonePlayerStateChanged: " + currentState);
				// Only PLAYING followed by STOPPED counts as completion; any other change is a
				// plain state update.
				playbackEnded = lastState == PlayerState.PLAYING && currentState == PlayerState.STOPPED;
				// From here on the device reports its own position, so the requested one is
				// dropped.
				if (currentState == PlayerState.PLAYING) {
					pendingPosition = -1;
				}
				lastState = currentState;
			}
			
			// Listeners are called outside the lock.
			if (listener == null) return;
			if (playbackEnded) {
				listener.onCompletion();
			} else {
				listener.onStateChanged();
			}
		}
	};
	
	/**
	 * Builds a one-item AllPlay MediaItem from the item's metadata bundle and URI. Metadata keys
	 * that are absent give null title, artist or album.
	 */
	private MediaItem toMediaItem(PlaybackItem item) {
		Bundle metadata = item.getMetadata();
		MediaItem mediaItem = new MediaItem(
				metadata.getString("android.media.metadata.TITLE"),
				item.getUri().toString());
		mediaItem.setArtist(metadata.getString("android.media.metadata.ARTIST"));
		mediaItem.setAlbum(metadata.getString("android.media.metadata.ALBUM_TITLE"));
		// The duration is cast from long milliseconds to int; a missing value gives 0.
		mediaItem.setDuration((int) metadata.getLong("android.media.metadata.DURATION", 0));
		return mediaItem;
	}
	
	@Override
	public PlaybackItem remove(String uri) {
		throw new UnsupportedOperationException("remove not supported");
	}
	
	/**
	 * Runs on the caller's thread without the lock. Example with a maximum of 100: -5 is sent as
	 * 0, 130 as 100, and 40 unchanged.
	 */
	@Override
	public void setVolume(int volume) {
		// Clamps the level to 0..zone.getMaxVolume().
		int maxVolume = zone.getMaxVolume();
		if (volume < 0) {
			volume = 0;
		} else if (volume > maxVolume) {
			volume = maxVolume;
		}
		zone.setVolume(volume);
	}
	
	/**
	 * Whatever thread calls this, the work moves to the main looper, so the listener is always
	 * called there.
	 */
	public void onPlayerStateChanged(PlayerState newState) {
		mainHandler.removeCallbacks(stateChangeTask);
		mainHandler.post(stateChangeTask);
	}
	
	/**
	 * A new player thread is started on every call. The device object is cast to Zone, so any
	 * other type throws ClassCastException.
	 */
	@Override
	public void connect(String routeId, Object device) {
		Log.d("AllPlayPlayer", "connecting to: " + routeId);
		synchronized (lock) {
			zone = (Zone) device;
			playerThread = new HandlerThread("AllPlayPlayer");
			playerThread.start();
			playerHandler = new Handler(playerThread.getLooper());
		}
	}
	
	@Override
	public void play(final PlaybackItem item) {
		Log.d("AllPlayPlayer", "play: item=" + item);
		synchronized (lock) {
			// Cancels a stop that is still waiting in its 100 ms delay, so the new item is not
			// stopped.
			playerHandler.removeCallbacks(stopTask);
			// The long position is narrowed to int for the device call.
			pendingPosition = (int) item.getPosition();
			// Any state other than 1 (playing) starts the item paused.
			final boolean paused = item.getState() != MediaItemStatus.PLAYBACK_STATE_PLAYING;
			// getStatus reports PLAYBACK_STATE_PENDING from now until stateChangeTask sees the
			// device change state.
			pendingState = PlayerState.TRANSITIONING;
			playerHandler.post(new GuardedRunnable(new Runnable() {
				@Override
				public void run() {
					// pendingPosition is read when the task runs, so a seek queued earlier changes
					// the start position.
					Error error = zone.getPlaylist().playMediaItemList(Arrays.asList(new MediaItem[] { toMediaItem(item) }),
							0, pendingPosition, paused, LoopMode.NONE, ShuffleMode.LINEAR, null);
					Log.d("AllPlayPlayer", "playAsync result: " + error);
				}
			}));
		}
	}
	
	@Override
	public void getStatus(PlaybackItem item, boolean notify) {
		synchronized (lock) {
			// Example: after pause, pendingState is PAUSED, so PLAYBACK_STATE_PAUSED is reported
			// even while the device still says PLAYING.
			PlayerState state = pendingState != null ? pendingState : zone.getPlayerState();
			switch (state) {
			// Item state codes: 0 transitioning, 1 playing, 2 paused, 3 buffering, 4 stopped.
			case TRANSITIONING:
				item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_PENDING);
				break;
			case BUFFERING:
				item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_BUFFERING);
				break;
			case PAUSED:
				item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_PAUSED);
				break;
			case PLAYING:
				item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
				break;
			case STOPPED:
				item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_FINISHED);
				break;
			}
			// The duration comes from the item's metadata, not from the device; it is 0 when
			// absent.
			item.setDuration(item.getMetadata().getLong("android.media.metadata.DURATION", 0));
			long position;
			// Until the device confirms, the requested position is reported instead of the device
			// position.
			if (pendingPosition != -1) {
				position = pendingPosition;
			} else {
				position = zone.getPlayerPosition();
			}
			item.setPosition(position);
			// The position is stamped with the elapsedRealtime clock, which MediaItemStatus
			// timestamps use.
			item.setLastUpdateTime(SystemClock.elapsedRealtime());
		}
		// The listener is called after the lock is released.
		if (notify && listener != null) {
			listener.onStatusUpdated();
		}
	}
	
	@Override
	public void release(boolean stopPlaying) {
		Log.d("AllPlayPlayer", "release stopPlaying=" + stopPlaying);
		synchronized (lock) {
			final Zone current = zone;
			// The zone is detached first so that queued guarded tasks do nothing. The stop below
			// uses the captured zone and is deliberately not guarded.
			zone = null;
			if (current == null) return;
			if (stopPlaying) {
				// The state is checked now, not when the posted stop runs.
				if (current.getPlayerState() != PlayerState.STOPPED) {
					playerHandler.post(new Runnable() {
						@Override
						public void run() {
							Error error = current.stop();
							Log.d("AllPlayPlayer", "stopAsync result: " + error);
						}
					});
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// quitSafely still runs messages already due, including the stop above. quit on
				// older releases discards them.
				playerThread.quitSafely();
			} else {
				playerThread.quit();
			}
			// Nulling both makes any later command's access fail until connect runs again.
			playerThread = null;
			playerHandler = null;
		}
	}
	
	@Override
	public boolean isActive() {
		return false;
	}
	
	@Override
	public void seek(PlaybackItem item) {
		Log.d("AllPlayPlayer", "seek: item=" + item);
		synchronized (lock) {
			// A seek is only sent while playing.
			if (zone.getPlayerState() == PlayerState.PLAYING) {
				// Captured as a final int so that the completion check below compares against this
				// exact request.
				final int position = (int) item.getPosition();
				pendingPosition = position;
				playerHandler.post(new GuardedRunnable(new Runnable() {
					@Override
					public void run() {
						// zone is read when the task runs, under the lock held by GuardedRunnable.
						Error error = zone.setPlayerPosition(position);
						Log.d("AllPlayPlayer", "setPlayerPositionAsync result: " + error);
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// Cleared on the main thread only after the device call returns,
								// so status reads show the target until then; a later seek or
								// play keeps the position it set.
								synchronized (lock) {
									if (pendingPosition == position) {
										pendingPosition = -1;
									}
								}
							}
						});
					}
				}));
			}
		}
	}
	
	@Override
	public boolean isConnected() {
		return false;
	}
	
	@Override
	public void pause() {
		Log.d("AllPlayPlayer", "pause");
		synchronized (lock) {
			// Pause applies only while playing; pendingState reports PAUSED until the device
			// changes state.
			if (zone.getPlayerState() == PlayerState.PLAYING) {
				pendingState = PlayerState.PAUSED;
				playerHandler.post(new GuardedRunnable(new Runnable() {
					@Override
					public void run() {
						Error error = zone.pause();
						Log.d("AllPlayPlayer", "pauseAsync result: " + error);
					}
				}));
			}
		}
	}
	
	@Override
	public void enqueue(PlaybackItem item) {
		throw new UnsupportedOperationException("enqueue not supported");
	}
	
	@Override
	public void resume() {
		Log.d("AllPlayPlayer", "resume");
		synchronized (lock) {
			// Resume applies only while paused.
			if (zone.getPlayerState() == PlayerState.PAUSED) {
				pendingState = PlayerState.PLAYING;
				playerHandler.post(new GuardedRunnable(new Runnable() {
					@Override
					public void run() {
						Error error = zone.play();
						Log.d("AllPlayPlayer", "playAsync result: " + error);
					}
				}));
			}
		}
	}
	
	@Override
	public void stop() {
		Log.d("AllPlayPlayer", "stop");
		synchronized (lock) {
			if (zone.getPlayerState() != PlayerState.STOPPED) {
				// The delay lets a following addItem cancel the stop.
				playerHandler.postDelayed(stopTask, 100);
			}
		}
	}
	
	/**
	 * Reads the zone on the calling thread, outside the lock.
	 */
	@Override
	public int getVolume() {
		return zone.getVolume();
	}
}
