/*
 * Receives a loaded drawable, and the adapters treat null as a failed load.
 */
package unnamed;

public interface ArtworkLoadCallback {

    void onLoaded(RefCountedBitmapDrawable refCountedBitmap);
}
