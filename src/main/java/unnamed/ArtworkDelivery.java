package unnamed;

/**
 * A Runnable that hands a loaded drawable, possibly null, to its request's callback, so the
 * delivery can be posted to a Handler.
 */
class ArtworkDelivery implements Runnable {

    final ArtworkCache cache;
    final ArtworkRequest request;
    final RefCountedBitmapDrawable result;

    ArtworkDelivery(ArtworkCache cache, ArtworkRequest request, RefCountedBitmapDrawable result) {
        this.cache = cache;
        this.request = request;
        this.result = result;
    }

    @Override
    public void run() {
        request.callback.onLoaded(result);
    }
}
