/*
 * Base fragment that keeps each list screen's filter and sort state, posts messages to itself,
 * reads and writes fragment arguments, starts playback and runs a dismissible upsell banner. Sort
 * state lives in preferences under a key that subclasses supply through resolvePrefName;
 * loadSortState and saveSortState read and write it, and setSorting copies it into the fields,
 * which are also kept across recreation through the saved-instance Bundle. A sort change made from
 * the options menu goes through SortByDialog, comes back in onActivityResult and is mapped from a
 * menu id to a sort value. Any real change to the filter or sort calls the onFilterOrSortChanged
 * hook, which subclasses override to reload.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.PopupMenu;

import com.doubleTwist.cloudPlayer.App;
import com.doubleTwist.cloudPlayer.ArrayPlayQueue;
import com.doubleTwist.providers.NGMediaStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class BaseFragment extends Fragment {

	private static final String KEY_FILTER = "Filter";

	private static final String KEY_SORTING = "Sorting";

	private static final String KEY_SORT_REV_ORDER = "SortReverseOrder";

	/**
	 * Request code that tags the sort dialog's result so onActivityResult can tell it apart from
	 * other results.
	 */
	private static final int REQ_SORT_BY = 880898865;

	/**
	 * Four weeks in milliseconds; shouldShowUpsell waits this long after the last dismissal.
	 */
	private static final long UPSELL_CYCLE = DateUtils.WEEK_IN_MILLIS * 4;

	/**
	 * Current sort value, one of the codes that sortValueForMenuId produces (0 to 12).
	 */
	protected int sorting = 0;

	protected boolean sortReverseOrder = false;

	protected String filter = null;

	/**
	 * Static, so a pending message keeps no strong reference to a fragment. msg.obj is either
	 * Pair(weak ref, payload) or a bare weak ref. It is unwrapped so handleMessage sees only the
	 * payload, or null, in msg.obj.
	 */
	protected static Handler.Callback handlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			WeakReference<BaseFragment> ref;

			if (msg.obj instanceof Pair) {
				@SuppressWarnings("unchecked")
				Pair<WeakReference<BaseFragment>, Object> p = (Pair<WeakReference<BaseFragment>, Object>) msg.obj;
				ref = p.first;
				msg.obj = p.second;
			} else {
				@SuppressWarnings("unchecked")
				WeakReference<BaseFragment> r = (WeakReference<BaseFragment>) msg.obj;
				ref = r;
				msg.obj = null;
			}

			final BaseFragment frag = ref.get();

			if (frag != null) {
				try {
					return frag.handleMessage(msg);
				} catch (Exception e) {
					Log.e("BaseFragment", "handleMessage error for what="
							+ msg.what, e);
				}
			}
			return false;
		}
	};

	/**
	 * One Handler per fragment, but it dispatches through the static callback, so a queued message
	 * holds only a weak reference to this fragment.
	 */
	protected Handler handler = new Handler(handlerCallback);

	static class SortState {
		public int value;
		public boolean reverse;

		private SortState() {
		}
	}

	/**
	 * Reads the sort value, with getDefaultSort as the fallback, and then reads the reverse flag
	 * stored under that sort's own key. It throws when the subclass gives no pref name.
	 */
	private SortState loadSortState(Context context) {
		final String prefName = requirePrefName();
		final SortState retval = new SortState();
		final int defaultSort = getDefaultSort();
		final int sort = Prefs.getInt(context, prefName, defaultSort);
		final boolean reverse = Prefs.getBoolean(context, reverseOrderPrefName(prefName, sort), false);

		retval.value = sort;
		retval.reverse = reverse;
		return retval;
	}

	/**
	 * Writes whichever values are given and then reloads from preferences, so the returned state
	 * and the fields match what is stored. The reverse flag is written only together with a sort
	 * value, because its key depends on the sort. With reverse null, the stored flag for the new
	 * sort is used.
	 */
	private SortState saveSortState(Context context, Integer sort,
			Boolean reverse) {
		final String prefName = requirePrefName();

		if (sort != null) {
			Prefs.putInt(context, prefName, sort);
		}
		if (sort != null && reverse != null) {
			Prefs.putBoolean(context, reverseOrderPrefName(prefName,
					sort), reverse);
		}
		final SortState retval = loadSortState(context);
		// setSorting fires onFilterOrSortChanged only if the value or the direction actually
		// changed.
		setSorting(retval.value, retval.reverse);
		return retval;
	}

	/**
	 * True only when upsell is enabled, the user is not subscribed, AppUtils allows it and more
	 * than UPSELL_CYCLE has passed since the stored dismissal time. For example, a dismissal 29
	 * days ago gives true and one 27 days ago gives false.
	 */
	protected static boolean shouldShowUpsell(Context context) {
        boolean t = false;
		if (App.upsellEnabled
                && !AppUtils.isSubscribed(context)
				&& AppUtils.canShowUpsell(context)) {

			long lastUpsellTime = Prefs.getLong(context, "UpsellDismissed", 1517875200000L);
			long elapsed = (System.currentTimeMillis() - lastUpsellTime);
            t = (elapsed > UPSELL_CYCLE);
        }
		if (!t) {
			return false;
		}
        return true;
	}

	/**
	 * Each sort value keeps its own direction: key "Songs" with sort 3 gives
	 * "Songs-ReverseOrder-3", so switching sorts brings back that sort's last direction.
	 */
	protected static String reverseOrderPrefName(String sortPrefKey, int sort) {
		return sortPrefKey + "-ReverseOrder-" + sort;
	}

	/**
	 * Returns def both when there are no arguments and when the key is missing.
	 */
	public long getLongArgument(String key, long def) {
		final Bundle args = getArguments();
		if (args != null) {
            return args.getLong(key, def);
		}
        return def;
	}

    /**
     * Creates and attaches a Bundle only when none exists yet, then returns this so calls can
     * chain.
     */
    public BaseFragment withLongArgument(String key, long value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putLong(key, value);
        return this;
    }

    public BaseFragment withStringArgument(String key, String value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(key, value);
        return this;
    }

	public String getStringArgument(String key) {
		final Bundle args = getArguments();

		String value = null;
		if (args != null) {
			value = args.getString(key);
		}
		return value;
	}

	/**
	 * Unlike getLongArgument, a missing key gives null, so callers can tell "absent" apart from
	 * any stored value.
	 */
	public Long getOptionalLongArgument(String key) {
		final Bundle args = getArguments();

		if (args != null && args.containsKey(key)) {
            return args.getLong(key);
		}
        return null;
	}

    public void sendMessage(int what) {
        sendMessageWithDelay(what, null, 0);
    }

    public void sendMessageWithObject(int what, Object obj) {
        sendMessageWithDelay(what, obj, 0);
    }

	protected void sendDelayedMessage(int what, int delay) {
        sendMessageWithDelay(what, null, delay);
    }

    /**
     * The payload goes into a Pair with a weak reference to this fragment; handlerCallback unwraps
     * it before handleMessage runs. A delay of 0 or less posts the message at once.
     */
    protected void sendMessageWithDelay(int what, Object obj, int delay) {
        final WeakReference<BaseFragment> ref = new WeakReference<BaseFragment>(
                this);

        final Message msg = handler.obtainMessage(what);

        msg.obj = new Pair<WeakReference<BaseFragment>, Object>(ref, obj);
        if (delay > 0) {
            handler.sendMessageDelayed(msg, delay);
        } else {
            handler.sendMessage(msg);
        }
    }

	/**
	 * Override hook for messages posted through the send methods. handlerCallback logs any
	 * exception thrown here and then treats the message as unhandled.
	 */
	public boolean handleMessage(Message msg) {
		return false;
	}

	/**
	 * An empty string is normalised to null, so "" and null count as the same filter. The identity
	 * test covers two nulls, and equals covers equal strings. The hook fires only on a real
	 * change, and the method always returns true.
	 */
	public boolean setFilter(String filter) {
		if (TextUtils.isEmpty(filter)) {
			filter = null;
		}
		if (this.filter != filter
				&& (filter == null || !filter.equals(this.filter))) {
			this.filter = filter;
			onFilterOrSortChanged();
		}
		return true;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Empty hook, called after the filter or the sort state changes.
	 */
	protected void onFilterOrSortChanged() {
	}

	public boolean getBooleanArgument(String key, boolean def) {
		final Bundle args = getArguments();
		// containsKey is checked first so that def, rather than Bundle's own false, comes back for
		// a missing key.
		if (args != null && args.containsKey(key)) {
			return args.getBoolean(key);
		}
		return def;
	}

    public BaseFragment withBooleanArgument(String key, boolean value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putBoolean(key, value);
        return this;
    }

	/**
	 * Sends the picked item back to the target fragment as if it were an activity result. The
	 * value of which travels as the result code, and BaseFragment reads it as a menu item id.
	 */
	public static class SortByDialog extends AlertDialogFragment {

		@Override
		protected void onItemSelected(int which) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), which,
					null);
		}
	}

	/**
	 * Runs after onCreate, so when the subclass gives a sort pref key, the stored preferences
	 * replace any sort state restored from the saved Bundle.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Context context = getActivity().getApplicationContext();

		if (getSortPrefKey() != null) {
			final SortState retval = loadSortState(context);
			sorting = retval.value;
			sortReverseOrder = retval.reverse;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final Activity activity = getActivity();
		// A result can arrive after the fragment is detached; there is then no context for
		// preferences, so it is dropped.
		if (activity == null) {
			return;
		}
		final Context context = activity.getApplicationContext();

		switch (requestCode) {
		case REQ_SORT_BY:
			// reverse is passed as null, so the direction becomes whatever was last stored for the
			// newly chosen sort.
			saveSortState(context, sortValueForMenuId(resultCode), null);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Turns a sort menu item id into a stored sort code; for example, menu_sort_title gives 10.
	 * Unknown ids give 0, the code that checkSortMenuItem maps to menu_sort_default. This table
	 * and the one in checkSortMenuItem must be kept in step.
	 */
	private static int sortValueForMenuId(int menuId) {
		switch (menuId) {
		case R.id.menu_sort_id:
			return 7;
		case R.id.menu_sort_album:
			return 1;
		case R.id.menu_sort_album_artist:
			return 6;
		case R.id.menu_sort_artist:
			return 11;
		case R.id.menu_sort_date_added:
			return 3;
		case R.id.menu_sort_track:
			return 8;
		case R.id.menu_sort_title:
			return 10;
		case R.id.menu_sort_year:
			return 5;
		case R.id.menu_sort_size:
			return 4;
		case R.id.menu_sort_date_last_played:
			return 12;
		case R.id.menu_sort_last_played:
			return 9;
		case R.id.menu_sort_plays:
			return 2;
		default:
			return 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only filter is written conditionally in onSaveInstanceState, so only its presence is
		// checked.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_FILTER)) {
				filter = savedInstanceState.getString(KEY_FILTER, null);
			}
			sorting = savedInstanceState.getInt(KEY_SORTING);
			sortReverseOrder = savedInstanceState
					.getBoolean(KEY_SORT_REV_ORDER);
		}
	}

	public boolean canSort() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Activity activity = getActivity();
		if (activity == null) {
			return super.onOptionsItemSelected(item);
		}
		final Context context = activity.getApplicationContext();

		switch (item.getItemId()) {
		// The item's current checked state is the old direction; its inverse is stored together
		// with the current sort value.
		case R.id.menu_sort_reverse: {
			final SortState retval = loadSortState(context);
			retval.reverse = !item.isChecked();
			item.setChecked(retval.reverse);
			saveSortState(context, retval.value, retval.reverse);
			return true;
		}
		case R.id.menu_sort_by: {
			final int menuId = getSortMenuResId();
			// A fragment that shows the sort-by item must override getSortMenuResId, or this
			// throws.
			if (menuId == 0) {
				throw new IllegalStateException("sortMenuResId = 0");
			}

			// The PopupMenu is never shown here; it only supplies an empty Menu to inflate the
			// sort options into.
			final Menu menu = new PopupMenu(context, null).getMenu();
			final MenuInflater inflater = new MenuInflater(context);

			inflater.inflate(menuId, menu);
			checkSortMenuItem(menu);

			final SortByDialog dialog = new SortByDialog();

			// Targeting this fragment with REQ_SORT_BY routes the choice back through
			// onActivityResult.
			dialog.setTitleId(R.string.menu_sort_by)
					.setMenuItems(menu)
					.setTargetFragment(this, REQ_SORT_BY);
			dialog.show(activity.getFragmentManager(), "SortByDialog");
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Checks the menu item that matches the stored sort value through the reverse of the
	 * sortValueForMenuId table; for example, a stored 5 checks menu_sort_year. An unknown value is
	 * logged and leaves nothing checked, as does an item that the menu lacks.
	 */
	protected void checkSortMenuItem(Menu menu) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		final Context context = activity.getApplicationContext();

		final LongSparseArray<Integer> menuIds = new LongSparseArray<Integer>();
		menuIds.put(9L, R.id.menu_sort_last_played);
		menuIds.put(10L, R.id.menu_sort_title);
		menuIds.put(0L, R.id.menu_sort_default);
		menuIds.put(1L, R.id.menu_sort_album);
		menuIds.put(2L, R.id.menu_sort_plays);
		menuIds.put(3L, R.id.menu_sort_date_added);
		menuIds.put(4L, R.id.menu_sort_size);
		menuIds.put(5L, R.id.menu_sort_year);
		menuIds.put(6L, R.id.menu_sort_album_artist);
		menuIds.put(7L, R.id.menu_sort_id);
		menuIds.put(8L, R.id.menu_sort_track);
		menuIds.put(11L, R.id.menu_sort_artist);
		menuIds.put(12L, R.id.menu_sort_date_last_played);

		final SortState retval = loadSortState(context);

		final Integer id = menuIds.get(retval.value);
		if (id == null) {
			Log.e("BaseFragment", "unknown sort value: " + retval.value);
			return;
		}
		final MenuItem item = menu.findItem(id);

		if (item != null) {
			item.setChecked(true);
		}
	}

	protected int getDefaultSort() {
		return 0;
	}

	/**
	 * 0 means the fragment has no sort menu resource.
	 */
	protected int getSortMenuResId() {
		return 0;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		final Context context = activity.getApplicationContext();

		// Sorting is offered only when the subclass supplies a pref key, so the sort items stay
		// hidden otherwise and the menu never reaches requirePrefName.
		final boolean sortable = (getSortPrefKey() != null);

		final MenuItem sortBy = menu.findItem(R.id.menu_sort_by);

		if (sortBy != null) {
			sortBy.setVisible(sortable);
		}
		final MenuItem sortReverse = menu.findItem(R.id.menu_sort_reverse);

		if (sortReverse != null) {
			sortReverse.setVisible(sortable);

			if (sortable) {
				final SortState retval = loadSortState(context);
				sortReverse.setChecked(retval.reverse);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (filter != null) {
			outState.putString(KEY_FILTER, filter);
		}
		outState.putInt(KEY_SORTING, sorting);
		outState.putBoolean(KEY_SORT_REV_ORDER, sortReverseOrder);
	}

	/**
	 * Base version returns null, which turns sorting off; subclasses return the preference key for
	 * the given name.
	 */
	protected String resolvePrefName(String key) {
		return null;
	}

	protected void openItem(Uri uri, long itemId, String title, View anchor,
                            int flags) {
		// The host must be a BasePlayerActivity; when the fragment is detached, nothing happens.
		final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
		if (activity == null) {
			return;
		}
		activity.showOptionMenu(uri, itemId, title, flags);
	}

	private String getSortPrefKey() {
		return resolvePrefName("Sorting");
	}

	private String requirePrefName() {
		final String key = getSortPrefKey();
		if (key == null) {
			throw new UnsupportedOperationException(
					"subclass must provide prefName");
		}
		return key;
	}

	/**
	 * Stores both values and fires onFilterOrSortChanged only when at least one of them differs.
	 */
	public void setSorting(int sorting, boolean sortReverseOrder) {
		if (this.sorting == sorting && this.sortReverseOrder == sortReverseOrder) {
			return;
		}
		this.sortReverseOrder = sortReverseOrder;
		this.sorting = sorting;
		onFilterOrSortChanged();
	}

	/**
	 * Null or empty lists are ignored. With shuffle on and more than one id, the start position is
	 * picked at random, so 10 ids give a start from 0 to 9. The fragment must be attached, because
	 * the host activity is used directly.
	 */
	protected void playList(Class domain, List<Object> idList, int pos,
                            boolean shuffle) {
		if (idList == null || idList.size() == 0) {
			return;
		}
		final BasePlayerActivity activity = (BasePlayerActivity) getActivity();

		if (shuffle && idList.size() > 1) {
			final Random r = new Random();
			pos = r.nextInt(idList.size());
		}
		final ArrayPlayQueue queue = new ArrayPlayQueue(idList, pos, domain);

		if (shuffle) {
			queue.setShuffled(true);
		}
		activity.setPlayQueue(queue, true);
	}

	@SuppressWarnings("unchecked")
	protected void playIds(Class domain, Long[] idList, int pos,
                           boolean shuffle) {
		if (idList == null || idList.length == 0) {
			return;
		}
		// Boxes into a List<Object>, the element type that playList and ArrayPlayQueue take.
		final ArrayList<Object> trackIds = new ArrayList<>(
				idList.length);

		for (Long obj : idList) {
			trackIds.add(obj);
		}
		playList(domain, trackIds, pos, shuffle);
	}

	protected void playMedia(Long[] idList, int pos, boolean shuffle) {
		playIds(NGMediaStore.Domain.class, idList, pos, shuffle);

		// The toast appears only for a shuffled list of more than one item and shows the count; 20
		// ids give a quantity of 20.
		if (shuffle && idList != null && idList.length > 1) {
			final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			activity.showQuantityToast(R.string.n_songs_queued, idList.length,
					false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Layouts without an upsell container skip all banner setup.
		final View upsellView = view.findViewById(R.id.upsellContainer);

		if (upsellView != null) {
			final Context context = upsellView.getContext();
			if (AllPlayAvailability.isDarkTheme(context)) {
				upsellView.setBackgroundColor(Color.parseColor("#10ffffff"));
			}

			// Both buttons share this listener. Each click records the dismissal time, which
			// restarts the UPSELL_CYCLE wait in shouldShowUpsell, and the view id tells subscribe
			// apart from dismiss.
			final View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Context context = v.getContext();
					Prefs.putLong(context, "UpsellDismissed", System.currentTimeMillis());
					final boolean subscribe = (v.getId() == R.id.btnSubscribe);

					// The height is captured at click time; the animation collapses from this
					// value to zero.
					final int height = upsellView.getHeight();

					Animation a = new Animation() {
						@Override
						protected void applyTransformation(
								float interpolatedTime, Transformation t) {
							// Linear collapse over 300 ms: at interpolatedTime 0.5 with a height
							// of 120, the view is set to 60 pixels and an alpha of 0.5.
							final int newHeight = (int) (height * interpolatedTime);
							ViewUtils.setHeight(upsellView, (height - newHeight));
							upsellView.setAlpha(1.0f - interpolatedTime);
						}
					};
					a.setDuration(300);
                    a.setInterpolator(new LinearInterpolator());
					a.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							// The banner is removed only after the animation ends, so the list
							// does not jump while it is still fading.
							ViewGroup vg = (ViewGroup) upsellView.getParent();
							vg.removeView(upsellView);

							if (subscribe) {
								// The purchase flow starts only after the banner is gone and only
								// if the fragment is still attached.
								final BaseActivity activity = (BaseActivity) getActivity();
								if (activity != null) {
									activity.launchPurchaseFlow(
											"twistpass_monthly",
                                            "subs");
								}
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					upsellView.startAnimation(a);
				}
			};

			final View subscribe = upsellView.findViewById(R.id.btnSubscribe);
			final View dismiss = upsellView.findViewById(R.id.btnDismiss);

			if (subscribe != null) {
				subscribe.setOnClickListener(clickListener);
			}
			if (dismiss != null) {
				dismiss.setOnClickListener(clickListener);
			}
		}
	}
}
