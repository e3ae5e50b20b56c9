/*
 * Runs once per app process: onCreate gets the ArtworkCache instance with this application as
 * context, initialises the AllPlay controller with no playback listener, then registers the route
 * providers. AudioPlayerService passes itself as that listener in its own onCreate and clears it
 * again in onDestroy. The static flags describe the build. The two static helpers only write to
 * the log.
 */
package com.doubleTwist.cloudPlayer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import unnamed.AirPlayRouteProvider;
import unnamed.AllPlayManager;
import unnamed.AllPlayProvider;
import unnamed.ArtworkCache;
import unnamed.PlatinumProvider;

/**
 * The application. Its static flags tell the flavour: the full version, with purchases and the
 * upsell banner.
 */
public class App extends Application {
	public static boolean isFullVersion = true;
	public static boolean billingDisabled = false;
	public static boolean upsellEnabled = true;
	public static boolean isLite = false;

	@Override
	public void onCreate() {
		super.onCreate();
		ArtworkCache.getInstance(this);
		// AllPlay speakers: the controller behind the speaker button and chooser
		AllPlayManager.getInstance().init(this, null);
		registerRouteProviders(this);
	}

	/**
	 * The outputs on the network: each route provider registers itself with MediaRouter, on the
	 * main thread, and its routes then show in the output chooser.
	 */
	static void registerRouteProviders(Context context) {
		PlatinumProvider.register(context);
		AllPlayProvider.registerProvider(context);
		AirPlayRouteProvider.register(context);
	}

	/**
	 * Usage events are only written to the log; no analytics service is part of the app.
	 */
	public static void trackEvent(Context context, String event) {
		Log.i("App", "event: " + event);
	}

	/**
	 * Like trackEvent, this only writes to the log; the "log:" prefix instead of "event:" tells
	 * the two kinds of entry apart.
	 */
	public static void logEvent(Context context, String event) {
		Log.i("App", "log: " + event);
	}
}
