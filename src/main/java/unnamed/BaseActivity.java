/*
 * Base activity that sets up the theme, status bar, layout and toolbar on creation, and restores a
 * saved title. Work is posted to either the main-thread handler or one shared background handler,
 * and each message carries a weak reference to the activity so a queued message does not keep it
 * alive. Subclasses handle these messages in handleMessage. After onCreate a billing client
 * queries owned in-app and subscription purchases, verifies their signatures and stores them; a
 * request made before the client connects is held in a single pending slot and runs when setup
 * finishes. onResume restarts the activity when the theme setting changes, applies the portrait
 * lock and registers a purchase-update receiver, which onPause unregisters.
 */
package unnamed;

import android.accounts.AccountManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.doubleTwist.cloudPlayer.App;
import com.doubleTwist.cloudPlayer.MetadataService;
import com.doubleTwist.cloudPlayer.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.doubleTwist.sync.SyncService;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Zero below Lollipop, so subclasses using this value get no transition time there; 250
	 * otherwise.
	 */
	protected static final int TRANSITION_DURATION = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : 250;

	/**
	 * Cached in onCreate. The system UI flag helpers read and write it, so they can only run after
	 * onCreate has set it.
	 */
	private View decorView = null;
	/**
	 * Handler(Callback) binds to the looper of the constructing thread, which is the main thread
	 * for an activity the framework creates.
	 */
	public Handler mainHandler;

	protected View contentView = null;
	protected AppBarLayout appBarLayout = null;
	public Toolbar toolbar = null;
	protected CollapsingToolbarLayout collapsingToolbar = null;

	/**
	 * The lock last applied in onResume. It starts false, so a locked setting is applied on the
	 * first resume.
	 */
	private boolean portraitLocked = false;
	private BillingClient billingClient = null;
	/**
	 * Lets onPause unregister only what onResume registered, and stops onResume from registering
	 * the receiver twice.
	 */
	private boolean receiverRegistered = false;
	/**
	 * The first theme passed to setTheme, which is never overwritten. resolveThemeResId checks it
	 * against AppTheme_Dark.
	 */
	private Integer themeResId = null;
	/**
	 * The theme most recently passed to setTheme. Comparing it with the user's setting detects a
	 * theme change.
	 */
	private int appliedThemeResId = 0;
	/**
	 * Set in onPause and cleared in onResume. Purchases are therefore re-queried only when the
	 * activity returns from a pause, not on the first resume, because onPostCreate has already
	 * queried them.
	 */
	private boolean wasPaused = false;

	/**
	 * Reads one color attribute from the current theme: the platform attribute on Lollipop and
	 * later, the app's compat attribute below that. It falls back to black when the attribute is
	 * unset, and recycles the TypedArray in finally.
	 */
	private int resolveThemeColor(int attr, int preLollipopAttr) {
		boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		int attrRes = isLollipop ? attr : preLollipopAttr;
        TypedArray a = getTheme().obtainStyledAttributes(new int[] { attrRes });
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }

	}

	public BaseActivity() {
		mainHandler = new Handler(messageCallback);
	}

	/**
	 * Starts a dedicated thread and returns its looper. Nothing in this class quits the thread, so
	 * it serves every instance for the life of the process.
	 */
	private static Looper createLooper() {
		HandlerThread thread = new HandlerThread("BaseActivity");
		thread.start();
		return thread.getLooper();
	}

	/**
	 * Shared by the main and background handlers. msg.obj is either a Pair of an activity weak
	 * reference and a payload (from dispatchMessage) or a bare weak reference (from
	 * popBackStackDeferred). It is unwrapped so handleMessage sees only the payload, or null, in
	 * msg.obj.
	 */
	private static Callback messageCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			WeakReference<BaseActivity> ref;
			// A Pair comes from dispatchMessage. Any other object is taken to be the bare weak
			// reference that popBackStackDeferred posts.
			if (msg.obj instanceof Pair) {
				@SuppressWarnings("unchecked")
				Pair<WeakReference<BaseActivity>, Object> args = (Pair<WeakReference<BaseActivity>, Object>)msg.obj;
				ref = args.first;
				msg.obj = args.second;
			}
			else { // only first argument
				//noinspection unchecked
				ref = (WeakReference<BaseActivity>)msg.obj;
				msg.obj = null;
			}

			// A cleared reference means the activity has been garbage collected, so the message is
			// logged and dropped.
			BaseActivity activity = ref.get();
			if (activity != null) {
				// Exceptions from a subclass handler are caught and logged here, so they do not
				// propagate out of the looper thread.
				try {
					return activity.handleMessage(msg);
				}
				catch (Exception e) {
					Log.e("BaseActivity", "handleMessage error for what=" + msg.what, e);
				}
			}
			else {
				Log.e("BaseActivity", "handleMessage what=" + msg.what + " ref is null");
			}
			// Returning false lets the Handler fall through to its own handleMessage, which does
			// nothing for a plain Handler.
			return false;
		}
	};

	/**
	 * A single static thread, started when the class loads, serves every activity. handleMessage
	 * runs on it for background posts, so that path must not touch views.
	 */
	protected static Handler backgroundHandler = new Handler(createLooper(), messageCallback);

	/**
	 * Only applies when the first theme set was AppTheme_Dark. It returns the id from
	 * getThemeStyle only if that id differs from the theme last applied, so a theme already
	 * in use never triggers another restart. Null means keep the current theme.
	 */
	private Integer resolveThemeResId(Context context) {
		if (this.themeResId == R.style.AppTheme_Dark) {
			Integer themeStyle = AllPlayAvailability.getThemeStyle(context);
			if (themeStyle != null) {
				// Example: the first theme is AppTheme_Dark and the applied theme is also
				// AppTheme_Dark. If the setting returns another style S, S is returned. If it
				// returns AppTheme_Dark, the result is null and no restart happens.
				if (this.appliedThemeResId != themeStyle)
					return themeStyle;
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context applicationContext = getApplicationContext();
		// The theme must be set before super.onCreate and setContentView, so that the window and
		// the inflated views pick it up.
		Integer newThemeResId = resolveThemeResId(applicationContext);
		if (newThemeResId != null)
			setTheme(newThemeResId);
		super.onCreate(savedInstanceState);
		decorView = getWindow().getDecorView();
		int contentLayout = getContentLayout();
		// Only the default layout colors the status bar with colorPrimaryDark. Subclasses that
		// supply their own layout keep the window's existing color.
		if (contentLayout == R.layout.base) {
			int color = getSecondaryThemeColor();
			setStatusBarColor(color);
		}
		applyStatusBarStyle();
		setContentView(contentLayout);

		// Subclass layouts may lack any of these views, which are then null. Later code checks
		// toolbar and appBarLayout before using them.
		contentView = findViewById(R.id.collapsingContentLayout);
		appBarLayout = ((AppBarLayout)findViewById(R.id.appBarLayout));
		collapsingToolbar = ((CollapsingToolbarLayout)findViewById(R.id.collapsingToolbar));
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
			setToolbarElevation(getToolbarElevationPx());
			setSupportActionBar(toolbar);
			// getSupportActionBar is non-null here because the toolbar was installed as the action
			// bar on the line above.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity();
				}
			});
		}

		// A saved title takes priority over getTitleResId. onSaveInstanceState stores one only
		// while fragments are on the back stack, so a root screen falls back to its resource
		// title.
		String title = null;
		if (savedInstanceState != null)
			title = savedInstanceState.getString("Title");
		if (title != null) {
			setTitle(title);
		}
		else {
			int titleResId = getTitleResId();
			if (titleResId != 0)
				setTitle(titleResId);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Context applicationContext = getApplicationContext();
		// If building the client throws, the error is logged and billingClient stays null.
		// runBillingRequest then just logs, and onResume skips the receiver.
		if (App.isFullVersion || !App.billingDisabled) {
			try {
				billingClient = BillingClient.newBuilder(applicationContext).setListener(purchaseListener).build();
				// This is the first purchase query. If the client is not yet connected, it is
				// queued as pendingRequest and runs once setup succeeds.
				runBillingRequest(queryPurchasesRunnable);
			}
			catch (Exception e) {
				Log.e("BaseActivity", "error creating billing client", e);
			}
		}
	}

	public int getContentLayout() {
		return R.layout.base;
	}

	/**
	 * Subclasses override this to change the elevation. The default reuses the toolbar height
	 * dimension, taken in pixels.
	 */
	protected float getToolbarElevationPx() {
		return getResources().getDimensionPixelSize(R.dimen.activity_toolbar_height);
	}

	public int getTitleResId() {
		return 0;
	}

	/**
	 * Below Lollipop the window has no status bar color API, so black is reported and
	 * setStatusBarColor does nothing.
	 */
	protected int getStatusBarColor() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Color.BLACK : getWindow().getStatusBarColor();
	}
	protected void setStatusBarColor(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(color);
	}

	// These colors automatically change with themes
	protected int getPrimaryThemeColor() {
		return resolveThemeColor(android.R.attr.colorPrimary, R.attr.colorPrimary);
	}
	protected int getSecondaryThemeColor() {
		return resolveThemeColor(android.R.attr.colorPrimaryDark, R.attr.colorPrimaryDark);
	}

	/**
	 * Requires a toolbar. Calling this with a layout that has none throws.
	 */
	protected void setToolbarColor(int color) {
		toolbar.setBackgroundColor(color);
	}

	/**
	 * When there is an app bar layout, the elevation goes on it and on the content view if
	 * present. Otherwise it goes on the toolbar alone.
	 */
	protected void setToolbarElevation(float elevation) {
		if (appBarLayout != null) {
			if (contentView != null)
				ViewUtils.setElevation(contentView, elevation);
			ViewUtils.setElevation(appBarLayout, elevation);
		}
		else if (toolbar != null)
			ViewUtils.setElevation(toolbar, elevation);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Every title passes through DurationFormatter.format before reaching the window,
		// including titles set by resource id, because Activity.setTitle(int) delegates here. A
		// null title passes through unchanged.
		if (title != null) title = DurationFormatter.format(this, title);
	    super.setTitle(title);
    }

	public Fragment getCurrentFragment() {
		return getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Resolved from the toolbar's own context, whose theme overlay may differ from the activity's.
	 * This color tints the title, the navigation icon, the overflow icon and the menu icons.
	 */
	protected int getToolbarTintColor() {
		Context context = toolbar.getContext();
		boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		int attrRes = isLollipop ? android.R.attr.colorControlNormal : R.attr.colorControlNormal;
		TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
	}

	protected int getDefaultToolbarColor() {
		return getPrimaryThemeColor();
	}

	/**
	 * The light status bar flag exists only from Marshmallow, so this method and the two below do
	 * nothing on earlier versions.
	 */
	protected void setLightStatusBar() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		addSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	public void clearLightStatusBar() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		removeSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	/**
	 * Brings the decor flags into line with the theme's windowLightStatusBar attribute, adding or
	 * removing the single flag.
	 */
	protected void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
		if (isLightStatusBar())
			addSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		else
			removeSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	/**
	 * Returns the actionBarSize attribute in pixels, truncated to an int, or 0 if the attribute is
	 * unset.
	 */
	protected int getActionBarSize() {
		TypedArray styledAttributes = toolbar.getContext().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
        try {
            return (int)styledAttributes.getDimension(0, 0f);
        } finally {
            styledAttributes.recycle();
        }
	}

	protected boolean isLandscapeOrientation() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu hidden while the activity is finishing or when the layout
		// has no toolbar.
		if (isFinishing() || toolbar == null)
			return false;
		int textColor = getToolbarTintColor();
		toolbar.setTitleTextColor(textColor);
		if (collapsingToolbar != null) {
			collapsingToolbar.setExpandedTitleColor(textColor);
			collapsingToolbar.setCollapsedTitleTextColor(textColor);
		}
		int i = 0;
		try {
			// Reads the support Toolbar's private collapse icon field. If the field is missing,
			// the exception is logged and only this step is skipped; the tinting below still runs.
			Field collapseIconField = toolbar.getClass().getDeclaredField("mCollapseIcon");
			collapseIconField.setAccessible(true);
			Drawable d = (Drawable)collapseIconField.get(toolbar);
			if (d != null) {
				d = tintDrawable(d);
				collapseIconField.set(toolbar, d);
			}
		}
		catch (Exception e) {
			Log.e("BaseActivity", "reflect error", e);
		}
		Drawable drawable = toolbar.getNavigationIcon();
		if (drawable != null) {
			// The color filter is applied to the toolbar's own navigation drawable, in place,
			// rather than to a wrapped copy.
			drawable.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP));
		}
		// Reflect on android.support.v7.widget.Toolbar to change the overflow menu color
		if (toolbar instanceof ViewGroup) {
			// The loop stops at the first ActionMenuView, whether or not the reflection on its
			// presenter succeeds.
			for (; i < toolbar.getChildCount(); i++) {
				View toolbarChild = toolbar.getChildAt(i);
				if (toolbarChild instanceof ActionMenuView) {
					try {
						Field field = toolbarChild.getClass().getDeclaredField("mPresenter");
						field.setAccessible(true);
						Object actionMenuPresenter = field.get(toolbarChild);
						field = actionMenuPresenter.getClass().getDeclaredField("mOverflowButton");
						field.setAccessible(true);
						View overflowButton = (View) field.get(actionMenuPresenter);
						if (overflowButton instanceof ImageView) {
                            ImageView imageView = (ImageView) overflowButton;
                            Drawable overflowIconDrawable = imageView.getDrawable();
                            if (overflowIconDrawable != null) {
                                overflowIconDrawable = tintDrawable(overflowIconDrawable);
                                imageView.setImageDrawable(overflowIconDrawable);
                            }
                        }
						break;
					}
					catch (Exception e) {
						Log.e("BaseActivity", "reflect error", e);
					}
					break;
				}
			}
		}
		// Tint the overflow menu items
		for (i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			Drawable drawable1 = menuItem.getIcon();
			if (drawable1 != null) {
				drawable1 = tintDrawable(drawable1);
				menuItem.setIcon(drawable1);
			}
		}
		return true;
	}

	protected Drawable tintDrawable(Drawable drawable) {
		int tintColor = getToolbarTintColor();
		// Wrapping and then mutating gives the drawable its own state, so the tint does not spread
		// to other drawables loaded from the same resource.
		drawable = DrawableCompat.wrap(drawable).mutate();
		DrawableCompat.setTint(drawable, tintColor);
		return drawable;
	}

	public void closeActivity() {
		finish();
	}

	protected void restartActivity() {
		// Posted instead of calling recreate directly, so the restart waits until the current
		// callback (for example onResume) has returned. dispatchMessage removes an earlier pending
		// restart, so repeated calls collapse into one.
		postEmptyMessage(407083231);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Copied before clearing so the purchase re-query below can still tell whether this resume
		// follows a pause.
		boolean wasPaused = this.wasPaused;
		this.wasPaused = false;

		Context applicationContext = getApplicationContext();
		Integer newThemeResId = resolveThemeResId(applicationContext);
		// A changed theme setting restarts the activity, and the rest of onResume is skipped
		// because the activity is about to be recreated.
		if (newThemeResId != null) {
			restartActivity();
			return;
		}

		boolean newPortraitLocked = AllPlayAvailability.isPortraitLocked(applicationContext);
		if (newPortraitLocked != portraitLocked) {
			portraitLocked = newPortraitLocked;
			// The orientation is requested only when the setting has changed since the last
			// resume.
			setRequestedOrientation(newPortraitLocked ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

    // The receiver and the re-query need a live client, and are skipped entirely when billing is
    // marked as skipped.
    if (billingClient != null && !AppUtils.isBillingSkipped(applicationContext)) {
      if (!receiverRegistered) {
        registerReceiver(purchaseReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
        receiverRegistered = true;
      }
      if (wasPaused)
        runBillingRequest(queryPurchasesRunnable);
    }
	}

	@Override
	protected void onPause() {
		if (receiverRegistered) {
			unregisterReceiver(purchaseReceiver);
			receiverRegistered = false;
		}
		wasPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
    // If the client is still connecting, this runnable replaces pendingRequest and ends the
    // connection once setup finishes.
    endBillingConnection.run();
		super.onDestroy();
	}


	protected boolean isLightStatusBar() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
		TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowLightStatusBar});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

	protected boolean isLightStatusBarSet() {
		// Reads the flag actually set on the decor view, whereas isLightStatusBar reads the theme
		// attribute.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (getSystemUiFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
	}

	protected boolean isBackStackEmpty() {
		return getFragmentManager().getBackStackEntryCount() == 0;
	}

	protected void popBackStackDeferred() {
		// The bare weak reference goes straight onto the handler without removeMessages, so unlike
		// dispatchMessage, each call pops one entry.
		Message msg = mainHandler.obtainMessage(589377378);
		msg.obj = new WeakReference<>(this);
		mainHandler.sendMessage(msg);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (!isBackStackEmpty()) {
			CharSequence title = getTitle();
			if (title != null)
				outState.putString("Title", title.toString());
		}
	}

	protected int getSystemUiFlags() {
		return decorView.getSystemUiVisibility();
	}

	protected void addSystemUiFlags(int n) {
		int displayFlags = decorView.getSystemUiVisibility();
		int newDisplayFlags = displayFlags | n;
		// The flags are written only when they change. Example: the current flags are 0b0101 and n
		// is 0b0100, so OR leaves them unchanged and nothing is written.
		if (newDisplayFlags != displayFlags)
			decorView.setSystemUiVisibility(newDisplayFlags);
	}

	protected void removeSystemUiFlags(int n) {
		int displayFlags = decorView.getSystemUiVisibility();
		int newDisplayFlags = displayFlags & ~n;
		if (newDisplayFlags != displayFlags)
			decorView.setSystemUiVisibility(newDisplayFlags);
	}

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
	Context applicationContext = getApplicationContext();
	// Request code 111 matches startSignIn. On success, a non-empty email is saved as the account.
	// A null response on failure is not logged.
	if (requestCode == 111) {
        IdpResponse response = IdpResponse.fromResultIntent(data);

        if (resultCode == RESULT_OK) {
          String email = response.getEmail();
          if (!TextUtils.isEmpty(email))
            AllPlayAvailability.saveAccount(applicationContext, email);
          return;
        }

        // Sign in failed
        if (response != null) {
          Log.e("BaseActivity", "signIn error: " + response.getError());
          return;
        }

      }
	// 112 matches restorePurchases: the chosen Google account's products are restored.
	if (requestCode == 112 && resultCode == RESULT_OK && data != null) {
	  RestoreProductsTask.restoreProducts(applicationContext, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), new RestoreProductsTask.RestoreCallback() {
		@Override
		public void onError(Exception e) {
		  showLongToast(R.string.txt_restore_failed);
		}

		@Override
		public void onProducts(List<String> products) {
		  // Example: products ["a", "b"] are joined as "a, b" and shown in a long toast. An empty
		  // list shows the nothing-to-restore message instead.
		  if (products.isEmpty())
		    showLongToast(R.string.txt_nothing_to_restore);
		  else
		    showToast(getString(R.string.txt_restored_products, TextUtils.join(", ", products)), true);
		}
	  });
	}
    }

  /**
   * Every toast here is centered and built from the application context rather than the activity.
   */
  private void showToast(String message, boolean longMessage) {
    Context context = getApplicationContext();
    Toast toast = Toast.makeText(context, message, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  protected void showShortToast(String message) {
		showToast(message, false);
	}

	protected void showLongToast(int resId) {
		showMessage(resId, true);
	}

	public void showShortToastRes(int resId) {
		showMessage(resId, false);
	}

	private void showMessage(int resId, boolean longToast) {
		String message = getString(resId);
		showToast(message, longToast);
	}

	protected void showPluralToast(int stringResId, int quantityResId, int quantity) {
		showMessage(stringResId, quantityResId, quantity, false);
	}

	private void showMessage(int stringResId, int quantityResId, int quantity, boolean longToast) {
		// Example: with quantity 3, the plural form chosen for 3 is formatted with 3, and that
		// text fills the argument of stringResId.
		String quantityString = String.format(getResources().getQuantityString(quantityResId, quantity), quantity);
		String message = getString(stringResId, quantityString);
		showToast(message, longToast);
	}

	/**
	 * This overload and those below differ only in their defaults. Each one ends in
	 * dispatchMessage, where the background flag picks the handler.
	 */
	public void postBackgroundMessage(int what, Object obj) {
		dispatchMessage(what, obj, 0, true, 0L);
	}

	public void postBackgroundMessage(int what, Object obj, int arg1) {
		dispatchMessage(what, obj, arg1, true, 0L);
	}

	protected void postBackgroundDelayedMessage(int what, long delayMillis) {
		dispatchMessage(what, null, 0, true, delayMillis);
	}

	protected void postEmptyMessage(int what) {
		dispatchMessage(what, null, 0, false, 0L);
	}

	public void postBackgroundEmptyMessage(int what) {
		dispatchMessage(what, null, 0, true, 0L);
	}

	protected void postMessage(int what, Object obj) {
		dispatchMessage(what, obj, 0, false, 0);
	}

	protected void postDelayedMessage(int what, Object obj, long delayMillis) {
		dispatchMessage(what, obj, 0, false, delayMillis);
	}

	protected void postDelayedMessage(int what, long delayMillis) {
		dispatchMessage(what, null, 0, false, delayMillis);
	}

	protected void postMessage(int what, Object obj, int arg1) {
		dispatchMessage(what, obj, arg1, false, 0);
	}

	/**
	 * removeMessages(what) drops every pending message with this code, whatever activity posted
	 * it. On the shared static background handler, a post from one activity therefore cancels a
	 * pending post with the same code from another. A delay of zero or less sends immediately.
	 */
	protected void dispatchMessage(int what, Object obj, int arg1, boolean background, long delayMillis) {
		Handler handler = background ? backgroundHandler : mainHandler;
		handler.removeMessages(what);
		Message msg = handler.obtainMessage(what);
		// The weak reference in the Pair lets messageCallback find this activity without holding
		// it.
		msg.obj = new Pair<>(new WeakReference<>(this), obj);
		msg.arg1 = arg1;
		if (delayMillis > 0L)
			handler.sendMessageDelayed(msg, delayMillis);
		else
			handler.sendMessage(msg);
	}

	/**
	 * Runs on the background thread for background posts. Only the restart and back-stack pop
	 * codes are handled here, so subclass overrides can pass any other code here and get false.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 407083231:
                recreate();
				return true;
			case 589377378:
				getFragmentManager().popBackStack();
				return true;
		}
		return false;
	}

	public void postMessage(int what, Object obj, boolean background) {
		postMessage(what, obj, background, 0);
	}

	public void postMessage(int what, Object obj, boolean background, long delayMillis) {
		dispatchMessage(what, obj, 0, background, delayMillis);
	}

  private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
      // Response 0 is handled as success and 1 as a user cancellation. purchaseInProgress is
      // cleared after handlePurchases, so handlePurchases still sees it set during a flow this
      // activity launched.
      if (responseCode == 0)
        handlePurchases(purchases, true);
      else if (responseCode == 1)
        Log.i("BaseActivity", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
	  else
		Log.w("BaseActivity", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
      purchaseInProgress = false;
    }
  };

  /**
   * Set when launchPurchaseFlow runs, and read by handlePurchases to decide whether to start
   * sign-in after a subscription purchase.
   */
  private boolean purchaseInProgress = false;
  /**
   * A single slot. A later request made before the client connects replaces an earlier one.
   */
  private Runnable pendingRequest = null;

  public void onBillingReady() {
  }

  public void onPurchasesHandled() {
  }

  private BillingClientStateListener billingStateListener = new BillingClientStateListener() {

	@Override
	public void onBillingServiceDisconnected() {
	}

	@Override
	public void onBillingSetupFinished(int responseCode) {
	  // The pending request is cleared in finally even if it throws, and onBillingReady follows
	  // it. On a failed setup the request stays queued until the next runBillingRequest replaces
	  // it.
	  if (responseCode == 0) {
	    if (pendingRequest != null) {
          try {
            pendingRequest.run();
          } catch (Exception e) {
            Log.e("BaseActivity", "error executing billing request", e);
          }
          finally {
            pendingRequest = null;
          }
        }
	    onBillingReady();
	  }
	  else
		Log.e("BaseActivity", "billing setup error " + responseCode);
	}
  };

  /**
   * Runs the request at once if the client is connected, logging any exception. Otherwise it
   * stores the request and starts a connection whose listener will run it.
   */
  private void runBillingRequest(Runnable runnable) {
    if (billingClient == null) {
      Log.e("BaseActivity", "cannot execute billing request without client");
      return;
    }
    if (billingClient.isReady()) {
      try {
        runnable.run();
      } catch (Exception e) {
        Log.e("BaseActivity", "error executing billing request", e);
      }
      return;
    }
    pendingRequest = runnable;
    billingClient.startConnection(billingStateListener);
  }

  /**
   * Any exception thrown during verification counts as an invalid purchase.
   */
  private static boolean isValidPurchase(Purchase purchase) {
	try {
	  return PurchaseVerifier.verify(AppUtils.publicKey,purchase.getOriginalJson(), purchase.getSignature());
	}
	catch (Exception e) {
	  return false;
	}
  }

  protected boolean isPickAction() {
	Intent intent = getIntent();
	if (intent != null)
	  return Intent.ACTION_PICK.equals(intent.getAction());
	return false;
  }

  /**
   * Requires a pick action whose intent also carries EXTRA_LOCAL_ONLY set to true.
   */
  protected boolean isLocalPickAction() {
	Intent intent = getIntent();
	return intent != null && Intent.ACTION_PICK.equals(intent.getAction())
	    && intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false);
  }

  private void handlePurchases(List<Purchase> purchases, boolean fromPurchaseUpdate) {
	// A null list is ignored. An empty list from a purchase update is ignored too, but an empty
	// list from a query still reaches savePurchases and the steps after it.
	if (purchases == null)
	  return;
	if (fromPurchaseUpdate && purchases.size() == 0)
	  return;
	List<String> skus = new ArrayList<>();
	ArrayList<Purchase> validPurchases = new ArrayList<>();
	for (Purchase p : purchases) {
	  // check signature
	  if (isValidPurchase(p)) {
	    skus.add(p.getSku());
	    validPurchases.add(p);
	  }
	}
	Context applicationContext = getApplicationContext();
	// Read before the purchases are saved, so the premium check later in this method detects a
	// change to premium.
	boolean oldPremium = AppUtils.isPremium(applicationContext);
	if (fromPurchaseUpdate) {
	  // On the update path each valid purchase is saved and acknowledged. The query path saves the
	  // whole list at once and does not acknowledge.
	  for (Purchase p : validPurchases) {
	    AppUtils.savePurchase(applicationContext, p);
	    AppUtils.acknowledgePurchase(applicationContext, p);
	  }
	} else {
	  AppUtils.savePurchases(applicationContext, validPurchases);
	}
	if (App.isFullVersion) {
	  if (AllPlayAvailability.isSyncEnabled(applicationContext))
	    SyncService.start(applicationContext);

	  // The loudness setting is switched on only for a new purchase, not when owned purchases are
	  // re-queried.
	  if (fromPurchaseUpdate && skus.contains("loudness_normalization")) {
	    AllPlayAvailability.setLoudnessNormalization(applicationContext, true);
	  }

	  // schedule metadata updates
	  if (!oldPremium && AppUtils.isPremium(applicationContext))
	    MetadataService.scheduleUpdate(applicationContext);
	}
	if (fromPurchaseUpdate) {
	  // A subscription bought through a flow this activity launched starts sign-in if no user is
	  // signed in. Any update without that subscription shows the restored toast instead.
	  if (skus.contains("twistpass_monthly")) {
	    // sign in
	    if (purchaseInProgress && FirebaseAuth.getInstance().getCurrentUser() == null)
	      startSignIn();
	  } else {
		  Toast toast = Toast.makeText(applicationContext, R.string.txt_restored, Toast.LENGTH_LONG);
		  toast.setGravity(Gravity.CENTER, 0, 0);
		  toast.show();
	  }
	}
	onPurchasesHandled();
  }

  public void launchPurchase(String what) {
    // Always uses the in-app type. launchPurchaseFlow takes the type explicitly.
    launchPurchaseFlow(what, "inapp");
  }

  protected void launchPurchaseFlow(final String what, final String type) {
    runBillingRequest(new Runnable() {
	  @Override
      public void run() {
		// Set before the flow launches, so purchaseListener and handlePurchases see it when the
		// result arrives.
		purchaseInProgress = true;
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSku(what)
                .setType(type);
        BillingFlowParams billingParams = builder.build();
        int response = billingClient.launchBillingFlow(BaseActivity.this, billingParams);
        if (response != 0) {
          Log.e("BaseActivity", "billing flow error " + response);
        }
      }
    });
  }

  protected void querySkuDetails(final String type, final List<String> skus, final SkuDetailsResponseListener listener) {
    // The listener is called with the library's response code and details list, unchanged.
    runBillingRequest(new Runnable() {
      @Override
      public void run() {
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setSkusList(skus).setType(type);
        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
		  @Override
		  public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
			listener.onSkuDetailsResponse(responseCode, skuDetailsList);
		  }
		});
      }
	});
  }

  protected void startSignIn() {
	// Offers three sign-in providers. Request code 111 routes the result to onActivityResult.
	List<AuthUI.IdpConfig> providers = Arrays.asList(
			new AuthUI.IdpConfig.Builder("password").build(),
			new AuthUI.IdpConfig.Builder("phone").build(),
			new AuthUI.IdpConfig.Builder("google.com").build());
	Context applicationContext = getApplicationContext();
	startActivityForResult(
			AuthUI.getInstance().createSignInIntentBuilder()
					.setAvailableProviders(providers)
					.setLogo(R.drawable.twist)
                  .setTosUrl(applicationContext.getString(R.string.terms_of_service))
                  .setPrivacyPolicyUrl(applicationContext.getString(R.string.privacy_policy))
                  .setTheme(R.style.AuthTheme)
					.build(),
			111);

  }

  /**
   * Restore purchases: the user picks a Google account, whose products the web service lists.
   */
  public void restorePurchases() {
	// Only accounts of type "com.google" are offered. Request code 112 routes the chosen account
	// to onActivityResult.
	startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null), 112);
  }

  /**
   * Its positive button opens this app's system details settings page, where permissions can be
   * granted.
   */
  public static class PermissionSettingsDialog extends AlertDialogFragment {

	@Override
	protected void onPositive() {
	  BaseActivity activity = (BaseActivity)getActivity();
	  if (activity == null)
		return;
	  Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	  i.setData(Uri.parse("package:" + activity.getPackageName()));
	  activity.startActivity(i);
	}
  }

  protected void showPermissionError(boolean permanentlyDenied, int messageResId) {
	AlertDialogFragment dialog;
	// A permanently denied permission gets a dialog with open-settings and cancel buttons.
	// Otherwise a plain dialog with only an OK button is shown.
	if (permanentlyDenied)
	  dialog = new PermissionSettingsDialog();
	else
	  dialog = new AlertDialogFragment();
	dialog.setTitleId(R.string.txt_permission_error).setMessageId(messageResId);
	if (permanentlyDenied)
	  dialog.setPositiveText(R.string.txt_open_settings).setNegativeText(R.string.txt_cancel);
	else
	  dialog.setPositiveText(R.string.txt_ok);
	dialog.show(getFragmentManager(), "PermissionErrorDialog");
  }


  private Runnable endBillingConnection = new Runnable() {
	@Override
	public void run() {
	  if (billingClient != null) {
		// If the client is not connected, this runnable parks itself in pendingRequest and runs
		// again after setup succeeds. It then ends the connection and nulls the client.
		if (!billingClient.isReady()) {
		  pendingRequest = endBillingConnection;
		  return;
		}
		billingClient.endConnection();
		billingClient = null;
	  }
	}
  };

  private Runnable queryPurchasesRunnable = new Runnable() {
	@Override
	public void run() {
	  // Depends on runBillingRequest having checked that billingClient is non-null.
	  Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
	  // Subscriptions are queried only when the feature check returns 0. Their purchases are
	  // appended in place to the in-app list.
	  if (billingClient.isFeatureSupported("subscriptions") == 0) {
		// get subscription purchases
		Purchase.PurchasesResult subResult = billingClient.queryPurchases("subs");
		if (subResult.getResponseCode() == 0) {
		  // add subscription purchases
		  List<Purchase> inAppPurchases = purchasesResult.getPurchasesList();
		  List<Purchase> subPurchases = subResult.getPurchasesList();
		  if (inAppPurchases != null && subPurchases != null) {
			inAppPurchases.addAll(subPurchases);
		  }
		} else {
		  Log.e("BaseActivity", "queryPurchases(SUBS) got an error response code: " + subResult.getResponseCode());
		}
	  } else if (purchasesResult.getResponseCode() != 0) {
		Log.w("BaseActivity", "queryPurchases(INAPP) got an error response code: " + purchasesResult.getResponseCode());
	  }
	  // Purchases are handled only if the in-app query succeeded. A failed subscription query is
	  // logged, but in-app purchases are still handled.
	  if (purchasesResult.getResponseCode() == 0)
		handlePurchases(purchasesResult.getPurchasesList(), false);
	}
  };


  public int getThemeResId() {
	// isTablet selects the _TV style; all other devices get the plain no-action-bar style.
	return AllPlayAvailability.isTablet(getApplicationContext()) ? R.style.AppTheme_NoActionBar_TV : R.style.AppTheme_NoActionBar;
  }

  @Override
  public void setTheme(int resid) {
    super.setTheme(resid);
    // Only the first call records themeResId, while every call updates appliedThemeResId.
    if (themeResId == null)
      themeResId = resid;
    appliedThemeResId = resid;
  }

  private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Intents with any other action are ignored. A matching broadcast re-queries all owned
      // purchases.
      if (intent == null || !"com.android.vending.billing.PURCHASES_UPDATED".equals(intent.getAction()))
        return;
      runBillingRequest(queryPurchasesRunnable);
    }
  };
}
