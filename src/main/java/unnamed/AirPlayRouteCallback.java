/*
 * For a selected AirPlay route, starts connecting. For a pairable receiver, it waits for the
 * connection, then either authorizes with the stored pairing or shows PinDialog. onMainThread runs
 * the follow-up of each provider future on the main looper. A failed authorize or pair reopens
 * PinDialog, while a failed connect only logs, since it passes no activity. PinDialog keeps just
 * the route id and looks the route up again on each button, so it still works after being
 * recreated.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * Connects to an AirPlay route once it is selected. A receiver that needs pairing is authorized
 * with the stored credentials, or else asked for the PIN it shows (again after a wrong one);
 * cancelling the PIN gives the route up.
 */
public class AirPlayRouteCallback extends MediaRouter.Callback {
	private final Activity activity;

	public AirPlayRouteCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onRouteSelected(MediaRouter router, final MediaRouter.RouteInfo route) {
		if (! (route.getProviderInstance() instanceof AirPlayRouteProvider)) {
			return;
		}

		final AirPlayRouteProvider provider = (AirPlayRouteProvider) route.getProviderInstance();
		// Every AirPlay route connects, but only pairable ones wait on the result.
		ListenableFuture<Void> connected = provider.connect(route);
		if (provider.isPairable(route)) {
			onMainThread(connected, new Runnable() {
				@Override
				public void run() {
					if (provider.isPaired(route)) {
						// The activity is passed so that stored credentials which fail fall back
						// to a PIN prompt.
						onMainThread(provider.authorize(route), null, activity, route);
					} else {
						askPin(activity, route);
					}
				}
			}, null, route);
		}
	}

	/**
	 * Runs onSuccess on the main thread when the future succeeds; when it fails, asks for the PIN
	 * in the given activity, if any.
	 */
	private static void onMainThread(ListenableFuture<Void> future, final Runnable onSuccess,
			final Activity pinActivity, final MediaRouter.RouteInfo route) {
		Futures.addCallback(future, new FutureCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				if (onSuccess != null) {
					onSuccess.run();
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				Log.e("AirPlayRouteCallback", "route " + route.getName() + " failed", throwable);
				// No prompt once the activity is finishing or another route has been selected,
				// e.g. after the dialog was cancelled.
				if (pinActivity != null && ! pinActivity.isFinishing() && route.isSelected()) {
					askPin(pinActivity, route);
				}
			}
		}, new Executor() {
			@Override
			public void execute(Runnable command) {
				// Callbacks go to the main looper because askPin shows a fragment.
				new Handler(Looper.getMainLooper()).post(command);
			}
		});
	}

	private static void askPin(Activity activity, MediaRouter.RouteInfo route) {
		PinDialog dialog = new PinDialog();
		dialog.putString("routeId", route.getId());
		dialog.setTitle(activity.getString(R.string.airplay_pin_title, route.getName()))
				.setCustomView(R.layout.pincodeview_dialog_content)
				.setNegativeText(R.string.txt_cancel)
				.show(activity.getFragmentManager(), "airplayPin");
	}

	public static class PinDialog extends AlertDialogFragment {
		/**
		 * Null when the router no longer has the route; the buttons then do nothing.
		 */
		private MediaRouter.RouteInfo findRoute() {
			String routeId = getString("routeId");
			for (MediaRouter.RouteInfo route : MediaRouter.getInstance(getActivity()).getRoutes()) {
				if (route.getId().equals(routeId)) {
					return route;
				}
			}
			return null;
		}

		@Override
		protected void onPositive() {
			MediaRouter.RouteInfo route = findRoute();
			if (route != null) {
				AirPlayRouteProvider provider = (AirPlayRouteProvider) route.getProviderInstance();
				onMainThread(provider.pair(route, getInputText()), null, getActivity(), route);
			}
		}

		@Override
		public void onNegative() {
			onCancelled();
		}

		@Override
		protected void onCancelled() {
			MediaRouter.RouteInfo route = findRoute();
			if (route != null) {
				((AirPlayRouteProvider) route.getProviderInstance()).disconnect(route);
				MediaRouter.getInstance(getActivity()).getDefaultRoute().select();
			}
		}
	}
}
