/*
 * Feeds fragments to a ViewPager. Pages are attached and detached inside one container, and all
 * changes from one update pass are batched into a single transaction. instantiateItem and
 * destroyItem add to curTransaction, which is opened lazily, and finishUpdate commits it and
 * clears it. A tag built from the container id and item id lets a detached fragment be found and
 * reattached instead of created again. setPrimaryItem moves menu and user visibility to the
 * current page.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentSwitcherAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction = null;
    private Fragment curFragment = null;
    /**
     * API 24 and later commits synchronously; older versions commit and then run pending
     * transactions, so fragments are in place when finishUpdate returns.
     */
    private static final boolean useCommitNow = Build.VERSION.SDK_INT>=Build.VERSION_CODES.N;

    public FragmentSwitcherAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    @Override
	public void startUpdate(ViewGroup container) {
        // The container id is part of each fragment tag and is the target of add.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @Override
	public Object instantiateItem(ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        final long itemId = getItemId(position);
        // Do we already have this fragment?
        String name = makeTag(container.getId(), itemId);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            curTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            curTransaction.add(container.getId(), fragment,
                    makeTag(container.getId(), itemId));
        }
        // New pages other than the current one start hidden from the menu and the user.
        if (fragment != curFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // Detach keeps the fragment in the manager, so findFragmentByTag finds it when the page
        // returns.
        curTransaction.detach((Fragment)object);
    }

    @Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (fragment != curFragment) {
            if (curFragment != null) {
                curFragment.setMenuVisibility(false);
                curFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            curFragment = fragment;
        }
    }

    @Override
	public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            if(useCommitNow) {
                curTransaction.commitNowAllowingStateLoss();
            } else {
                curTransaction.commitAllowingStateLoss();
            }
            curTransaction = null;
            if(!useCommitNow) {
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
	public boolean isViewFromObject(View view, Object object) {
        return ((Fragment)object).getView() == view;
    }

    @Override
	public Parcelable saveState() {
        return null;
    }

    @Override
	public void restoreState(Parcelable state, ClassLoader loader) {
    }

    abstract public Fragment getItem(int position);

    /**
     * Tags use this id, e.g. "android:switcher:<viewId>:3" for position 3. Override it if a page's
     * position can change.
     */
    public long getItemId(int position) {
        return position;
    }

    private static String makeTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }
}
