/*
 * Caches artwork drawables for the whole app through a lazily created singleton. get looks only in
 * memory, acquire falls back to a decode on the caller's thread, and load runs the decode on a
 * single worker thread and delivers the result through the request's handler. decode samples the
 * image down for its size key, reuses a pooled bitmap where one fits, and puts the drawable into
 * the LRU cache under the key "uri#sizeKey". Drawables the cache lets go of are unpinned on the
 * main thread through the handler.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads artwork from image files and content ("file://" and "content://" URIs) on a worker
 * thread, scaled down for its size key (0 list and grid thumbnails, 1 large artwork), and keeps
 * the most recent ones in memory (BitmapLruCache). Every drawable handed out is marked in use;
 * its user releases it with setInUse(false). Bitmaps that nobody uses any more go to a pool per
 * size key and are decoded into again.
 */
public class ArtworkCache {
	private static final String TAG = "ArtworkCache";
	/**
	 * Target size per size key. decode halves the image until the next halving would drop its
	 * longer side below this value.
	 */
	private static final int[] SIZES = { 160, 640 };
	private static ArtworkCache instance = null;

	/**
	 * A pending load, which may be cancelled.
	 */
	public interface ArtworkRequestListener {
		void cancel();
	}

	private final Context context;
	/**
	 * A single thread, so load requests decode one at a time in the order they were made.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * One stack per size key. The soft references can be cleared by the garbage collector, so a
	 * popped entry may yield null.
	 */
	private final HashMap<Integer, Stack<SoftReference<Bitmap>>> bitmapPools = new HashMap<>();
	private final BitmapLruCache lruCache;
	/**
	 * Unpins the drawables the memory cache lets go of (message 2).
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2)
				((RefCountedBitmapDrawable) msg.obj).setPinned(false);
		}
	};

	private ArtworkCache(Context context) {
		// The application context is kept, since the singleton outlives any one screen.
		this.context = context.getApplicationContext();
		for (int sizeKey = 0; sizeKey < SIZES.length; sizeKey++)
			bitmapPools.put(sizeKey, new Stack<SoftReference<Bitmap>>());
		// The budget is an eighth of the maximum heap, capped at 32 << 20. For example, a 192 MiB
		// heap gives 24 MiB, and a 512 MiB heap gives the cap.
		lruCache = new BitmapLruCache(this, (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32 << 20));
	}

	/**
	 * Only the first call's context is used; later contexts are ignored.
	 */
	public static synchronized ArtworkCache getInstance(Context context) {
		if (instance == null)
			instance = new ArtworkCache(context);
		return instance;
	}

	/**
	 * The cache made by getInstance(Context), which the application calls first.
	 */
	public static synchronized ArtworkCache getInstance() {
		// Returns null before getInstance(Context) has run.
		return instance;
	}

	/**
	 * Bitmaps released by their drawables, by size key.
	 */
	static Map<Integer, Stack<SoftReference<Bitmap>>> getBitmapPools(ArtworkCache cache) {
		return cache.bitmapPools;
	}

	static Handler getHandler(ArtworkCache cache) {
		return cache.handler;
	}

	public Drawable getDefaultArtwork() {
		return context.getResources().getDrawable(R.drawable.default_artwork, null);
	}

	public Drawable getDefaultAlbumArtwork() {
		return context.getResources().getDrawable(R.drawable.default_album_artwork, null);
	}

	public Drawable getDefaultArtistArtwork() {
		return context.getResources().getDrawable(R.drawable.default_artist_artwork, null);
	}

	public Drawable getDefaultArtistGridArtwork() {
		return getDefaultArtistArtwork();
	}

	/**
	 * The artwork if it is in memory, marked in use; else null.
	 */
	public synchronized RefCountedBitmapDrawable get(String uri, int sizeKey) {
		RefCountedBitmapDrawable drawable = lruCache.get(uri + "#" + sizeKey);
		if (drawable != null)
			drawable.setInUse(true);
		return drawable;
	}

	/**
	 * The artwork from memory or else decoded now, marked in use; null when there is none.
	 */
	public RefCountedBitmapDrawable acquire(String uri, int sizeKey) {
		RefCountedBitmapDrawable drawable = get(uri, sizeKey);
		// The decode runs on the calling thread, which blocks until it finishes.
		return drawable != null ? drawable : decode(uri, sizeKey);
	}

	/**
	 * Loads the artwork and hands it, marked in use, to the callback on the caller's thread; null
	 * when there is no image. A request cancelled before the load ends calls nothing.
	 */
	public ArtworkRequestListener load(String uri, final int sizeKey, ArtworkLoadCallback callback) {
		final ArtworkRequest request = new ArtworkRequest(uri, sizeKey, callback);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Cancellation is checked before and after the decode. A drawable decoded for a
				// cancelled request is released so it is not left marked in use.
				if (request.cancelled)
					return;
				RefCountedBitmapDrawable drawable = decode(request.url, sizeKey);
				if (!request.cancelled)
					request.handler.post(new ArtworkDelivery(ArtworkCache.this, request, drawable));
				else if (drawable != null)
					drawable.setInUse(false);
			}
		});
		return request;
	}

	/**
	 * Decodes the image, at most the size key's size and into a pooled bitmap where one fits, and
	 * keeps it in memory; marked in use.
	 */
	private RefCountedBitmapDrawable decode(String uri, int sizeKey) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions. BitmapFactory reports an image it cannot
			// read with a non-positive width, and then there is no artwork.
			options.inJustDecodeBounds = true;
			decodeStream(uri, options);
			if (options.outWidth <= 0)
				return null;
			options.inJustDecodeBounds = false;
			// inBitmap reuse requires a mutable bitmap.
			options.inMutable = true;
			options.inSampleSize = 1;
			// Example for a 2000-pixel side at key 0 (160): the sample size goes 2, 4, 8 and
			// stops, because 2000 / 16 = 125 < 160, giving a 250-pixel image.
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= SIZES[sizeKey])
				options.inSampleSize *= 2;
			Stack<SoftReference<Bitmap>> pool = bitmapPools.get(sizeKey);
			// The pool has its own lock, because decode runs outside the cache's monitor and pools
			// are also filled from elsewhere.
			synchronized (pool) {
				options.inBitmap = pool.isEmpty() ? null : pool.pop().get();
			}
			Bitmap bitmap;
			try {
				bitmap = decodeStream(uri, options);
			} catch (IllegalArgumentException e) {
				// the pooled bitmap is too small for this image
				options.inBitmap = null;
				bitmap = decodeStream(uri, options);
			}
			if (bitmap == null)
				return null;
			RefCountedBitmapDrawable drawable = new RefCountedBitmapDrawable(this, context.getResources(), bitmap, uri, sizeKey);
			// Pinned while the LRU cache holds it, and marked in use for the caller that receives
			// it.
			drawable.setPinned(true);
			drawable.setInUse(true);
			// Uses the same monitor as get, so reads and writes of the LRU cache do not
			// interleave.
			synchronized (this) {
				lruCache.put(uri + "#" + sizeKey, drawable);
			}
			return drawable;
		} catch (Exception e) {
			Log.w(TAG, "no artwork in " + uri, e);
			return null;
		}
	}

	private Bitmap decodeStream(String uri, BitmapFactory.Options options) throws Exception {
		// A new stream is opened for every pass, because the bounds pass has already consumed the
		// previous one.
		InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
