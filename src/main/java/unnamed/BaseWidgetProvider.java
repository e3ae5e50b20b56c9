/*
 * Renders home-screen media widgets from one playback state that is merged across calls and shared
 * by every widget instance. updateAllWidgets merges each partial update into the static state,
 * then rebuilds a RemoteViews through updateWidget for each placed instance of the three provider
 * classes. updateWidget wires button taps to service actions, picks icons for the layout, and
 * draws scaled, rounded artwork. onUpdate, the framework entry point, applies only idle defaults
 * that open the home screen, then asks the app for a fresh update. A static two-slot bitmap cache,
 * guarded by lock, holds placeholder artwork for square and wide layouts, and subclasses supply
 * their layout through getLayoutResId.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.doubleTwist.cloudPlayer.AudioPlayerService;
import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.cloudPlayer.LargeWidgetProvider;
import com.doubleTwist.cloudPlayer.PlayQueue.RepeatMode;
import com.doubleTwist.cloudPlayer.SmallDarkWidgetProvider;
import com.doubleTwist.cloudPlayer.SmallWidgetProvider;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "BaseWidgetProvider";

    /**
     * Guards artworkCache; it is held while a slot is read, filled or cleared.
     */
    private static Object lock = new Object();
    /**
     * Placeholder artwork for each layout shape, with slot 0 for square layouts and slot 1 for the
     * wide layout; getArtwork allocates it on first use.
     */
    private static Bitmap[] artworkCache = null;
    /**
     * State accumulated over updateAllWidgets calls; null before the first call and reset to null
     * once playback reaches STATE_NONE. updateWidget reads it without a null check, so it may only
     * run after updateAllWidgets has set it.
     */
    private static WidgetState state = null;

    // width > height
    private static boolean isWideLayout(int layoutResId) {
        return layoutResId == R.layout.large_widget;
    }

    // layouts using the dark icon set
    private static boolean isDarkLayout(int layoutResId) {
        return layoutResId == R.layout.small_dark_widget ||
                layoutResId == R.layout.large_widget;
    }

    /**
     * Both small layouts map to slot 0 and only the wide layout maps to slot 1.
     */
    private static int getCacheIndex(int layoutResId) {
        return isWideLayout(layoutResId) ? 1 : 0;
    }

    /**
     * The bitmap is taken out of its slot under the lock and recycled after the lock is released,
     * so the next getArtwork call finds the slot empty and builds it again.
     */
    private static void clearArtworkCache(int layoutResId) {
        Bitmap b = null;
        int cacheIndex = getCacheIndex(layoutResId);
        synchronized (lock) {
            if (artworkCache != null) {
                b = artworkCache[cacheIndex];
                artworkCache[cacheIndex] = null;
            }
        }
        if (b != null)
            b.recycle();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d(TAG, "onAppWidgetOptionsChanged appWidgetId=" + appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The id list is built only for the log line and keeps a trailing separator.
        StringBuilder sb = new StringBuilder();
        for (int appWidgetId : appWidgetIds) {
            sb.append(appWidgetId + ", ");
        }
        Log.d(TAG, "onDeleted appWidgetIds=" + sb.toString());
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");
        // Frees the placeholder for this provider's layout shape once its last instance is gone.
        clearArtworkCache(getLayoutResId());
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds,
                           int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        Log.d(TAG, "onRestored");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        StringBuilder sb = new StringBuilder();
        for (int appWidgetId : appWidgetIds) {
            sb.append(appWidgetId + ", ");
        }
        Log.d(TAG, "onUpdate appWidgetIds=" + sb.toString());

        // Each instance gets fresh views holding only the static defaults; live playback content
        // is applied later by updateWidget.
        final int layoutId = getLayoutResId();
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(
                    context.getPackageName(), layoutId);
            applyDefaultViews(context, appWidgetManager, appWidgetId, layoutId, views);
            // Error is caught as well as Exception, so one failing instance does not stop the loop
            // over the remaining ids.
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception | Error e) {
                Log.e(TAG, "updateAppWidget error", e);
            }
        }

        // Starting the service and sending the local UPDATE_REQUEST broadcast ask the rest of the
        // app for the current state, because the views set above hold only defaults.
        Intent updateIntent = new Intent(context, AudioPlayerService.class);
        context.startService(updateIntent);

        Intent updateBroadcastIntent = new Intent("com.doubleTwist.action.UPDATE_REQUEST");
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateBroadcastIntent);
    }

    /**
     * Sets the idle look: every button and the artwork open HomeActivity, the artwork shows the
     * cached placeholder if the host has reported a size, the play button shows its stopped icon
     * and the title is cleared. onUpdate uses it, and updateWidget uses it once playback has
     * stopped.
     */
    private static void applyDefaultViews(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId,
                                          int layoutId, RemoteViews views) {
        int[] clickableViewIds = new int[] {
                R.id.button_repeat, R.id.previous, R.id.playpause, R.id.next,
                R.id.button_shuffle, R.id.artwork
        };
        // One immutable PendingIntent is shared by all six views, so any tap opens the app.
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);
        for (int clickableViewId : clickableViewIds)
            views.setOnClickPendingIntent(clickableViewId, launchIntent);

        // set up artwork bitmap
        Rect size = getArtworkSize(context,
                appWidgetManager, appWidgetId, layoutId);
        // getArtworkSize returns null when the host has not reported its sizes; the artwork then
        // stays as the layout defines it.
        Bitmap artworkBitmap = size != null ?
                getArtwork(context, size, layoutId) : null;
        if (artworkBitmap != null)
            views.setImageViewBitmap(R.id.artwork, artworkBitmap);

        // set up play/pause button
        boolean darkLayout = isDarkLayout(layoutId);
        // Pause-style icons are used only by the wide layout on Lollipop and later, and every
        // other case uses the triangle set; updateWidget repeats this same rule.
        boolean hasPauseButton = isWideLayout(layoutId) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        int playButtonIcon;
        if (darkLayout) {
            if (hasPauseButton)
                playButtonIcon = R.drawable.ic_widget_stop_button_pause_dark;
            else
                playButtonIcon = R.drawable.ic_widget_stop_button_triangle_dark;
        } else {
            if (hasPauseButton)
                playButtonIcon = R.drawable.ic_widget_stop_button_pause;
            else
                playButtonIcon = R.drawable.ic_widget_stop_button_triangle;
        }
        views.setImageViewResource(R.id.playpause, playButtonIcon);

        // Clears any title left over from an earlier update.
        views.setTextViewText(R.id.title, null);
    }

    /**
     * Partial snapshot of player state, where a null field means the sender had nothing to report
     * about it; merge depends on that convention.
     */
    public static class WidgetState {
        public PlaybackStateCompat playbackState;
        public MediaMetadataCompat metadata;
        public RepeatMode repeatMode;
        public Boolean shuffleEnabled;

        public WidgetState() {}

        public WidgetState(PlaybackStateCompat playbackState, MediaMetadataCompat metadata,
                    RepeatMode repeatMode, Boolean shuffleEnabled) {
            this.playbackState = playbackState;
            this.metadata = metadata;
            this.repeatMode = repeatMode;
            this.shuffleEnabled = shuffleEnabled;
        }

        public WidgetState(MediaMetadataCompat metadata) {
            this(null, metadata, null, null);
        }

        public WidgetState(RepeatMode repeatMode) {
            this(null, null, repeatMode, null);
        }

        public WidgetState(Boolean shuffleEnabled) {
            this(null, null, null, shuffleEnabled);
        }

        public WidgetState(PlaybackStateCompat playbackState, RepeatMode repeatMode,
                    Boolean shuffleEnabled) {
            this(playbackState, null, repeatMode, shuffleEnabled);
        }

        /**
         * Only the non-null fields of newState are copied, so a shuffle-only update such as new
         * WidgetState(Boolean.TRUE) keeps the existing playbackState, metadata and repeatMode.
         */
        public void merge(WidgetState newState) {
            if (newState.playbackState != null)
                playbackState = newState.playbackState;
            if (newState.metadata != null)
                metadata = newState.metadata;
            if (newState.repeatMode != null)
                repeatMode = newState.repeatMode;
            if (newState.shuffleEnabled != null)
                shuffleEnabled = newState.shuffleEnabled;
        }
    }

    /**
     * Merges newState into the shared state and redraws every placed instance of the three
     * providers; neither this method nor state is synchronized.
     */
    public static void updateAllWidgets(Context context, WidgetState newState) {
        if (state == null)
            state = new WidgetState();
        state.merge(newState);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (mgr != null) {
            // widgetClasses and widgetLayoutIds are parallel arrays in which index k pairs a
            // provider class with its layout, so the two must change together.
            Class<?>[] widgetClasses = new Class<?>[] {
                    SmallWidgetProvider.class, SmallDarkWidgetProvider.class,
                    LargeWidgetProvider.class
            };
            int[] widgetLayoutIds = new int[] {
                    R.layout.small_widget, R.layout.small_dark_widget, R.layout.large_widget
            };
            for (int k = 0; k < widgetClasses.length; k++) {
                // When no instance of a provider is placed, the returned array is empty and the
                // inner loop does nothing.
                int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, widgetClasses[k]));
                for (int id : appWidgetIds)
                    updateWidget(context, mgr, id, widgetLayoutIds[k]);
            }
        }
        // The reset comes after the redraw so that updateWidget still sees STATE_NONE and draws
        // the idle views; the next call then merges into an empty state, and old metadata does not
        // carry over.
        if (state.playbackState != null &&
                state.playbackState.getState() == PlaybackStateCompat.STATE_NONE)
            state = null;  // clear state once playback has stopped
    }

    // set up the widget views
    private static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                     int appWidgetId, int layoutId) {
        long startTime = System.currentTimeMillis();
        boolean darkLayout = isDarkLayout(layoutId);

        RemoteViews views = new RemoteViews(
                context.getPackageName(), layoutId);

        // don't load state if it has stopped -- the stop() and notification
        // update functions clear the state and subsequent updates are stale
        if (state.playbackState == null ||
                state.playbackState.getState() != PlaybackStateCompat.STATE_NONE) {
            // send player actions to the service on button click
            {
                // Every action goes to the service with request code 0, and only the different
                // action strings keep these PendingIntents distinct.
                PendingIntent pendingIntent;
                Intent intent;

                intent = new Intent(context, AudioPlayerService.class);
                intent.setAction("com.doubleTwist.player.launch");
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.artwork, pendingIntent);

                intent = new Intent(context, AudioPlayerService.class);
                intent.setAction("com.doubleTwist.player.toggle_repeat");
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.button_repeat, pendingIntent);

                intent = new Intent(context, AudioPlayerService.class);
                intent.setAction("com.doubleTwist.player.previous");
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.previous, pendingIntent);

                intent = new Intent(context, AudioPlayerService.class);
                intent.setAction("com.doubleTwist.player.next");
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.next, pendingIntent);

                intent = new Intent(context, AudioPlayerService.class);
                intent.setAction("com.doubleTwist.player.toggle_shuffle");
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.button_shuffle, pendingIntent);
            }

            // Icons are set only for fields that have been reported; a null field leaves the
            // layout's own icon in place.
            if (state.repeatMode != null) {
                int icon;
                switch (state.repeatMode) {
                    case ONE:
                        icon = R.drawable.ic_widget_repeat_once;
                        break;
                    case ALL:
                        if (darkLayout)
                            icon = R.drawable.ic_widget_repeat_dark;
                        else
                            icon = R.drawable.ic_widget_repeat;
                        break;
                    case NONE:
                        icon = R.drawable.ic_widget_repeat_off;
                        break;
                    // An enum value with no icon mapped here gives 0 and leaves the button
                    // unchanged.
                    default:
                        icon = 0;
                        break;
                }
                if (icon != 0)
                    views.setImageViewResource(R.id.button_repeat, icon);
            }

            // Shuffle-on uses one icon for all layouts, while shuffle-off picks the dark or light
            // variant.
            if (state.shuffleEnabled != null) {
                int icon;
                if (state.shuffleEnabled)
                    icon = R.drawable.ic_widget_shuffle_on;
                else if (darkLayout)
                    icon = R.drawable.ic_widget_shuffle_dark;
                else
                    icon = R.drawable.ic_widget_shuffle;
                views.setImageViewResource(R.id.button_shuffle, icon);
            }

            boolean wideLayout = isWideLayout(layoutId);
            if (state.playbackState != null) {
                // Buffering counts as playing, so the button shows the playing icon and a tap
                // sends pause.
                boolean isPlaying = state.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ||
                        state.playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING;
                boolean hasPauseButton = wideLayout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                int icon;
                if (isPlaying) {
                    if (darkLayout) {
                        if (hasPauseButton)
                            icon = R.drawable.ic_widget_play_button_pause_dark;
                        else
                            icon = R.drawable.ic_widget_play_button_triangle_dark;
                    } else {
                        if (hasPauseButton)
                            icon = R.drawable.ic_widget_play_button_pause;
                        else
                            icon = R.drawable.ic_widget_play_button_triangle;
                    }
                } else {
                    if (darkLayout) {
                        if (hasPauseButton)
                            icon = R.drawable.ic_widget_stop_button_pause_dark;
                        else
                            icon = R.drawable.ic_widget_stop_button_triangle_dark;
                    } else {
                        if (hasPauseButton)
                            icon = R.drawable.ic_widget_stop_button_pause;
                        else
                            icon = R.drawable.ic_widget_stop_button_triangle;
                    }
                }
                views.setImageViewResource(R.id.playpause, icon);

                PendingIntent pendingIntent;
                Intent intent;
                intent = new Intent(context, AudioPlayerService.class);
                // A playing state sends pause on tap, and any other state sends play.
                intent.setAction(isPlaying ?
                        "com.doubleTwist.player.pause" : "com.doubleTwist.player.play");
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.playpause, pendingIntent);
            }

            Bitmap artworkBitmap = null;
            if (state.metadata != null) {
                String trackTitle = state.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                String artist = state.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                // With title Song and artist Band the text is "Song - Band" (11 chars), and the
                // span below covers characters 4 to 11, which is " - Band".
                String title = artist != null ? trackTitle + " - " + artist : trackTitle;

                final SpannableString s = new SpannableString(title);
                if (artist != null)
                    s.setSpan(new TypefaceSpan("sans-serif-thin"),
                            trackTitle.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                views.setTextViewText(R.id.title, s);

                int cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.widget_corner_radius);
                Rect size = getArtworkSize(context,
                        appWidgetManager, appWidgetId, layoutId);
                boolean updateArtworkFallback = true;
                // METADATA_KEY_ART_URI is preferred, and the album art URI is used only when that
                // first key is null or empty.
                String artworkUri = state.metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
                if (TextUtils.isEmpty(artworkUri))
                    artworkUri = state.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                if (artworkUri != null && size != null) {
                    ArtworkCache cache = ArtworkCache.getInstance(context);
                    // The second argument is 1 for the wide layout and 0 otherwise, the same split
                    // as getCacheIndex.
                    RefCountedBitmapDrawable artwork =
                            cache.acquire(artworkUri, isWideLayout(layoutId) ? 1 : 0);
                    // When acquire returns null, the placeholder below is used instead.
                    if (artwork != null) {
                        try {
                            Bitmap bitmap = null;
                            Bitmap bitmapRounded = null;
                            Bitmap tmpBitmap = artwork.getBitmap();
                            if (tmpBitmap != null) {
                                try {
                                    // The artwork is scaled with filtering to width size.right and
                                    // height size.bottom, then rounded into a new bitmap; the
                                    // scaled intermediate is recycled right away.
                                    bitmap = Bitmap.createScaledBitmap(
                                            tmpBitmap, size.right, size.bottom, true);
                                    if (bitmap != null) {
                                        artworkBitmap = bitmapRounded = roundCorners(bitmap, cornerRadius, layoutId);
                                        bitmap.recycle();
                                        if (artworkBitmap != null) {
                                            views.setImageViewBitmap(R.id.artwork, artworkBitmap);
                                            updateArtworkFallback = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "error updating widget artwork", e);
                                    // artworkBitmap keeps any rounded bitmap that was already
                                    // made, so it is still recycled after the update.
                                    artworkBitmap = bitmapRounded;
                                } catch (Error e) {
                                    Log.e(TAG, "error updating widget artwork", e);
                                    artworkBitmap = bitmapRounded;
                                }
                            }
                        } finally {
                            // The acquired entry is marked as no longer in use on every path,
                            // including after an Error.
                            artwork.setInUse(false);
                        }
                    }
                }
                // The shared placeholder is used when there is no URI, no cached bitmap, or
                // rounding did not finish; it is skipped when no size is known.
                if (updateArtworkFallback && size != null)
                    views.setImageViewBitmap(R.id.artwork, getArtwork(context, size, layoutId));
            }

            // artworkBitmap is never the cached placeholder, so only the per-update rounded bitmap
            // is recycled, and only after updateAppWidget has been handed the views.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            if (artworkBitmap != null) {
                artworkBitmap.recycle();
            }

            Log.d(TAG, "updateWidget took: " + (System.currentTimeMillis() - startTime) + "ms");
        } else {
            // After a stop only the idle defaults are shown, so stale icons, actions and title do
            // not remain.
            applyDefaultViews(context, appWidgetManager, appWidgetId, layoutId, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Layout of the concrete provider; onUpdate inflates it, and onDisabled uses it to choose the
     * cache slot to clear.
     */
    protected abstract int getLayoutResId();

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Returns the artwork area as a Rect whose right and bottom hold the width and height in
     * pixels, or null when the host has reported no sizes or a side comes out non-positive.
     */
    private static Rect getArtworkSize(Context context,
                                       AppWidgetManager appWidgetManager, int appWidgetId, int layoutId) {
        // get bitmap size: available widget size minus background padding
        Rect padding = new Rect();
        Resources res = context.getResources();
        // The nine-patch padding is subtracted so the artwork fits inside the background frame.
        NinePatchDrawable background = (NinePatchDrawable) res.getDrawable(R.drawable.widget_background);
        background.getPadding(padding);
        int horizontalOffset = padding.left + padding.right;
        int verticalOffset = padding.top + padding.bottom;

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Both options are in dp, and 0 means the host has not reported them. widthPx and heightPx
        // below hold them in pixels.
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (minWidth == 0 || maxHeight == 0) {
            Log.e(TAG, "getArtworkSize: minWidthDp=" + minWidth + ", maxHeightDp=" + maxHeight);
            return null;
        }
        float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidth, res.getDisplayMetrics());
        float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, res.getDisplayMetrics());
        Rect size = new Rect();
        // The wide layout takes width from minWidth and height from maxHeight, with the height
        // capped at the width; square layouts use the padded height for both sides. At density 2
        // with 20px of padding each way, 250dp by 110dp gives 480 by 200.
        if (isWideLayout(layoutId)) {
            size.right = (int) widthPx - horizontalOffset;
            size.bottom = (int) heightPx - verticalOffset;
            if (size.bottom > size.right)
                size.bottom = size.right;
        } else {
            size.right = size.bottom =
                    (int) heightPx - verticalOffset;
        }
        int displaySize;
        {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point pt = new Point();
            display.getSize(pt);
            // The shorter screen side is the upper bound for the artwork.
            displaySize = Math.min(pt.x, pt.y);
        }
        // A non-positive side falls back to a square at 90% of the shorter screen side.
        if (size.right <= 0 || size.bottom <= 0) {
            Log.d(TAG, "sanity check caught bug (0 size)");
            size.right = size.bottom = (int)(0.90f * displaySize);
        } else if (size.right > displaySize) {
            Log.d(TAG, "sanity check caught bug (width > display)");
            float aspectRatio = (float)size.bottom / (float)size.right;
            size.right = (int)(0.90f * displaySize);
            size.right += 20 - (size.right % 20);
            size.bottom = (int)(aspectRatio * size.right);
        }
        // This is checked again because the fallback can still be zero, for example when
        // displaySize is 0.
        if (size.right <= 0 || size.bottom <= 0) {
            Log.e(TAG, "getArtworkSize: size=" + size + ", displaySize=" + displaySize);
            return null;
        }
        return size;
    }

    /**
     * Returns the placeholder for the layout's slot and builds it on first use: the default icon
     * is drawn over the full size, behind it a solid fill for light layouts, and the result is
     * rounded. The bitmap is cached and shared, so callers must not recycle it, and later calls
     * for the same slot get the first size whatever size they pass.
     */
    public static Bitmap getArtwork(Context context, Rect size, int layoutId) {
        int index = getCacheIndex(layoutId);
        synchronized (lock) {
            if (artworkCache == null)
                // initialize cache
                artworkCache = new Bitmap[2];
            else if (artworkCache[index] != null)
                // already have artwork cached
                return artworkCache[index];

            Bitmap bitmap = null;
            Resources res = context.getResources();
            int cornerRadius = res.getDimensionPixelSize(R.dimen.widget_corner_radius);

            // size.right and size.bottom serve as width and height, as produced by getArtworkSize.
            bitmap = Bitmap.createBitmap(size.right, size.bottom, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // fill a dark background behind the default artwork for light layouts
            if (!isDarkLayout(layoutId))
                canvas.drawARGB(0xff, 0x38, 0x41, 0x4a);
            Drawable d = ResourcesCompat.getDrawable(res, R.drawable.ic_notification_default, null);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);

            // Only the rounded copy is kept, and the unrounded draft is recycled.
            artworkCache[index] = roundCorners(bitmap, cornerRadius, layoutId);
            bitmap.recycle();
            return artworkCache[index];
        }
    }

    /**
     * Returns a new bitmap that paints the source through a shader inside a rounded rectangle; the
     * input bitmap is left for the caller to recycle.
     */
    private static Bitmap roundCorners(Bitmap bitmap, int radius, int layoutId) {
        boolean wideLayout = isWideLayout(layoutId);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap output =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final BitmapShader shader =
                new BitmapShader(bitmap, TileMode.MIRROR, TileMode.MIRROR);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setShader(shader);

        // Wide layouts end the rounded shape radius pixels above the bottom and leave that strip
        // transparent, so height 200 with radius 8 fills rows 0 to 192; other layouts use the full
        // height.
        canvas.drawRoundRect(new RectF(0, 0, width, wideLayout ? height - radius : height), radius, radius, paint);
        // square off the right-hand corners for non-wide layouts
        if (!wideLayout)
            canvas.drawRect(new RectF(width - radius, 0, width, height), paint);

        return output;
    }
}
