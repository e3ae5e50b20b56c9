/*
 * Runs around each Robolectric test as the application. beforeTest prunes the shadow content
 * resolver's static provider map. afterTest waits for the AsyncTask pool to go idle, then drops
 * every registered route provider and MediaRouter's global instance. Both methods reach private
 * static fields by reflection and turn any failure into an AssertionError, so the test fails
 * instead of running on leftover state.
 */
package unnamed;

import android.content.ContentProvider;
import android.os.AsyncTask;

import androidx.mediarouter.media.MediaRouter;

import com.doubleTwist.cloudPlayer.App;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The app as each test starts it (robolectric.properties names it). The route providers its start
 * registers and MediaRouter's global router are kept for the process, but Robolectric resets the
 * framework's media router under them after each test: so after each test they are let go, and
 * the next test's app starts with its own. A list still loading when a test ends would query the
 * provider while the next test's starts, and could leave the last test's database in its place:
 * so each test's loaders finish first, and a provider that a late query still made for an earlier
 * test's app is let go before the test starts.
 */
public class TestApp extends App implements TestLifecycleApplication {
    @Override
    @SuppressWarnings("unchecked")
    public void beforeTest(Method method) {
        try {
            Field field = ShadowContentResolver.class.getDeclaredField("providers");
            field.setAccessible(true);
            Map<String, ContentProvider> providers = (Map<String, ContentProvider>) field.get(null);
            // Keeps a provider only if this test's app is its context or it is a
            // FakeMediaProvider. Removing through values() edits the shared static map in place.
            providers.values().removeIf(provider -> provider.getContext() != this && !(provider instanceof FakeMediaProvider));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override public void prepareTest(Object test) { }

    @Override
    @SuppressWarnings("unchecked")
    public void afterTest(Method method) {
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            // Passes StartApp.await the condition that no AsyncTask pool thread is busy; providers
            // are let go only after that.
            StartApp.await(() -> loaders.getActiveCount() == 0);
            Field providers = BaseRouteProvider.class.getDeclaredField("providers");
            providers.setAccessible(true);
            Map<Class, BaseRouteProvider> registered = (Map<Class, BaseRouteProvider>) providers.get(null);
            // Walks a copy of the keys, so unregisterProvider can change the same map without
            // breaking the loop.
            for (Class provider : new ArrayList<>(registered.keySet())) {
                BaseRouteProvider.unregisterProvider(this, provider);
            }
            // Clears any entries the unregister calls left behind.
            registered.clear();
            Field global = MediaRouter.class.getDeclaredField("sGlobal");
            global.setAccessible(true);
            // With sGlobal null, the next MediaRouter.getInstance builds a new global router
            // against the next test's framework state.
            global.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
