/*
 * Tells whether the calling thread is the main thread by comparing its Looper with the main
 * Looper; a thread without a Looper gets false.
 */
package unnamed;

import android.os.Looper;

/**
 * Which thread the app's code runs on.
 */
public class LaunchTracker {
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
