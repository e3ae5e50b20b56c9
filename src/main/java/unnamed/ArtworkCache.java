package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads artwork from image files ("file://" URIs) on a worker thread, and keeps the most recent
 * ones in memory. Every drawable handed out is marked in use; its user releases it with
 * setInUse(false).
 */
public class ArtworkCache {
	private static final int MAX_CACHED = 64;
	private static ArtworkCache instance = null;

	/**
	 * A pending load, which may be cancelled.
	 */
	public interface ArtworkRequestListener {
		void cancel();
	}

	private final Context context;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final HashMap<Integer, Stack<SoftReference<Bitmap>>> bitmapPools = new HashMap<>();
	private final LinkedHashMap<String, RefCountedBitmapDrawable> cached = new LinkedHashMap<>(16, 0.75f, true);

	private ArtworkCache(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ArtworkCache getInstance(Context context) {
		if (instance == null)
			instance = new ArtworkCache(context);
		return instance;
	}

	/**
	 * The cache made by getInstance(Context), which the application calls first.
	 */
	public static synchronized ArtworkCache getInstance() {
		return instance;
	}

	/**
	 * Bitmaps released by their drawables, by size key.
	 */
	static Map<Integer, Stack<SoftReference<Bitmap>>> getBitmapPools(ArtworkCache cache) {
		return cache.bitmapPools;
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
	public RefCountedBitmapDrawable get(String uri, int sizeKey) {
		synchronized (cached) {
			RefCountedBitmapDrawable drawable = cached.get(uri + "#" + sizeKey);
			if (drawable != null)
				drawable.setInUse(true);
			return drawable;
		}
	}

	/**
	 * Loads the artwork and hands it, marked in use, to the callback on the caller's thread; null
	 * when the file holds no image. A cancelled request calls nothing.
	 */
	public ArtworkRequestListener load(String uri, final int sizeKey, ArtworkLoadCallback callback) {
		final ArtworkRequest request = new ArtworkRequest(uri, sizeKey, callback);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(request.url).getPath());
				RefCountedBitmapDrawable drawable = null;
				if (bitmap != null) {
					drawable = new RefCountedBitmapDrawable(ArtworkCache.this, context.getResources(), bitmap, request.url, sizeKey);
					put(drawable, request.url + "#" + sizeKey, sizeKey);
				}
				final RefCountedBitmapDrawable result = drawable;
				request.handler.post(new Runnable() {
					@Override
					public void run() {
						if (!request.cancelled)
							request.callback.onLoaded(result);
						else if (result != null)
							result.setInUse(false);
					}
				});
			}
		});
		return request;
	}

	/**
	 * Pins the drawable while it is cached, marks it in use for the requester, and unpins the
	 * oldest one past the limit.
	 */
	private void put(RefCountedBitmapDrawable drawable, String key, int sizeKey) {
		synchronized (bitmapPools) {
			if (!bitmapPools.containsKey(sizeKey))
				bitmapPools.put(sizeKey, new Stack<SoftReference<Bitmap>>());
		}
		drawable.setPinned(true);
		drawable.setInUse(true);
		synchronized (cached) {
			RefCountedBitmapDrawable old = cached.put(key, drawable);
			if (old != null)
				old.setPinned(false);
			Iterator<RefCountedBitmapDrawable> oldest = cached.values().iterator();
			if (cached.size() > MAX_CACHED) {
				oldest.next().setPinned(false);
				oldest.remove();
			}
		}
	}
}
