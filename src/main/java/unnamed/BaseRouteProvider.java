/*
 * Keeps one provider per subclass in a static map, creating it by reflection on first
 * registration, then adds it to or removes it from the media router. The registered flag stops
 * repeated calls from adding or removing it twice. Unregistering leaves the instance in the map,
 * so a later registration reuses it, and subclasses can override onRemoved.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

import java.util.HashMap;

public abstract class BaseRouteProvider extends MediaRouteProvider {
  /**
   * Keyed by concrete class; the shown code only adds entries, so each class keeps one instance.
   */
  private static HashMap<Class, BaseRouteProvider> providers = new HashMap<>();
  protected boolean registered = false;
  protected ComponentName componentName = null;

  public BaseRouteProvider(Context context) {
    super(context);
    this.componentName = new ComponentName(context, this.getClass());
  }

  protected static void registerProvider(Context context, Class clazz) {
    BaseRouteProvider provider = providers.get(clazz);
    if (provider == null) {
      try {
        // first public constructor, called with the context as its only argument
        provider = (BaseRouteProvider) clazz.getConstructors()[0].newInstance(context);
      } catch (Exception e) {
        // Nothing is cached on failure, so the next call tries to construct again.
        Log.e("BaseRouteProvider", "class error", e);
        return;
      }
      providers.put(clazz, provider);
    }

    if (!provider.registered) {
      MediaRouter mediaRouter = MediaRouter.getInstance(context);
      mediaRouter.addProvider(provider);
      provider.registered = true;
    }
  }

  public static void unregisterProvider(Context context, Class clazz) {
    BaseRouteProvider provider = providers.get(clazz);
    if (provider != null) {
      if (provider.registered) {
        MediaRouter mediaRouter = MediaRouter.getInstance(context);
        mediaRouter.removeProvider(provider);
        provider.registered = false;
        // Runs only after an actual removal, not for an unknown class or an already unregistered
        // provider.
        provider.onRemoved();
      }
    }
  }

  protected void onRemoved() {
  }
}
