/*
 * Lists podcasts in one of two modes chosen by the Subscriptions argument. Subscriptions mode
 * refreshes through the update service, from a swipe or the menu, and a local broadcast ends the
 * refresh spinner. Browse mode lists search or category results page by page. In browse mode,
 * onCreateLoader queries podcasts by search terms or category, and handleCursor watches the row
 * count. An empty result or scrolling near the end sends a message to a background HandlerThread,
 * which fetches a page with PodcastPager. When a page returns nothing or fails, a delayed message
 * on the base handler hides the footer and may show empty text. Taps open an episodes activity
 * with a shared-element transition.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.doubleTwist.cloudPlayer.PodcastEpisodesActivity;
import com.doubleTwist.podcast.PodcastUpdateService;
import com.doubleTwist.providers.NGPodcastStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PodcastListFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener {
    /**
     * Set only in subscriptions mode by onViewCreated and cleared in onDestroyView.
     */
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Guards both the unregister in onDestroyView and any broadcast that arrives after it.
     */
    private boolean receiverRegistered = false;
    private HandlerThread handlerThread = null;
    /**
     * Handler on the background thread; it exists only in browse mode, from onCreate until
     * onDestroy.
     */
    private Handler loadHandler = null;
    private EndlessScrollListener scrollListener = null;
    /**
     * Cleared when the list is empty or a load finds no more pages, and set again when a cursor
     * brings 20 or more rows; the scroll listener checks it before loading.
     */
    private boolean loadMoreEnabled = true;
    private View progressView = null;
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the update-finished action stops the spinner, and only while the receiver is
            // registered.
            if (!receiverRegistered || !"com.doubleTwist.podcast.subscribed_podcasts_updated".equals(intent.getAction()))
                return;

            refreshLayout.setRefreshing(false);
        }
    };
    /**
     * Wraps the real adapter only when the locked placeholder list is shown; otherwise it stays
     * null.
     */
    private PlaceholderAdapter adapter3 = null;
    /**
     * The loader whose cursor was last handled in browse mode, used to skip repeat cursors from it
     * that leave the count unchanged.
     */
    private Loader<Cursor> currentLoader = null;

    /**
     * Returns an empty cursor with the given columns and no query; browse mode uses it when
     * neither search terms nor a category is set.
     */
    static final class EmptyCursorLoader extends CursorLoader {
        private String[] columns = null;

        public EmptyCursorLoader(final Context context, final String[] cols) {
            super(context);
            columns = cols;
        }

        @Override
        public Cursor loadInBackground() {
            // Initial capacity 0 and no rows are added, so the cursor is always empty.
            return new MatrixCursor(columns, 0);
        }
    }

    private void updateFooter(final boolean show, final boolean update) {
        ((PodcastCursorAdapter)adapter).setShowFooter(show, update);
    }

    /**
     * Only the newest request is kept, because pending load and "no more pages" messages are
     * removed first. arg1 is the start offset and arg2 the page size. loadHandler exists only in
     * browse mode, so this must not be called for subscriptions.
     */
    private void sendLoadMessage(final int start, final int count) {
        loadHandler.removeMessages(43423);
        super.handler.removeMessages(43424);

        final Message msg = loadHandler.obtainMessage(43423);
        // The message carries a weak reference to the fragment, paired with a null cursor.
        msg.obj = new Pair<WeakReference<PodcastListFragment>, Cursor>(new WeakReference<PodcastListFragment>(this), null);
        msg.arg1 = start;
        msg.arg2 = count;
        loadHandler.sendMessage(msg);
    }

    public PodcastListFragment() {
        setLayoutType(0);
    }

    /**
     * Factory for subscriptions mode; the public constructor alone, optionally with setCategoryId,
     * gives browse mode.
     */
    public static PodcastListFragment newInstance() {
        final PodcastListFragment result = new PodcastListFragment();
        result.enableSubscriptions();
        return result;
    }

    private void enableSubscriptions() {
        withBooleanArgument("Subscriptions", true);
    }

    private boolean isSubscriptions() {
        return getBooleanArgument("Subscriptions", false);
    }

    private long getCategoryId() {
        // -1 means no category, which both onCreateLoader and the page loader treat as not
        // filtering by category.
        return getLongArgument("CategoryId", -1L);
    }

    public void setCategoryId(final long id) {
        withLongArgument("CategoryId", id);
    }

    private void refreshSubscriptions() {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        final Context application = activity.getApplicationContext();
        // Starting the service with this action asks it to update subscribed podcasts;
        // updateReceiver stops the spinner when the finished broadcast arrives.
        final Intent intent = new Intent(application, PodcastUpdateService.class);
        intent.setAction("com.doubleTwist.podcast.update_subscribed_podcasts");
        application.startService(intent);
    }

    private void loadNextPage() {
        // The raw count leaves out the footer, so with 40 cursor rows the next request starts at
        // offset 40 and asks for 20.
        sendLoadMessage(((PodcastCursorAdapter)adapter).getDataCount(true), 20);
    }

    @Override
    protected int getLayoutResource(final Context context) {
        // Subscriptions use their own grid or list layout, and browse mode uses the base layout.
        return isSubscriptions() ? (isGridLayout(context) ?
                R.layout.view_grid_subscriptions : R.layout.view_list_subscriptions) :
                super.getLayoutResource(context);
    }

    protected String formatTitle(final String searchTerms) {
        return null;
    }

    @Override
    protected boolean listensForArtworkStatus() {
        return false;
    }

    @Override
    protected int getExtraLayoutResource() {
        return 0;
    }

    @Override
    protected int getLoaderId() {
        return 947979362;
    }

    @Override
    protected Uri getContentUri() {
        return NGPodcastStore.PodcastDirectory.getContentUri();
    }

    @Override
    protected int getTitleResource() {
        return 0;
    }

    @Override
    protected BaseItemAdapter createAdapter(final Context context) {
        // Counts mode is on only for subscriptions, which is also the only query that adds the
        // count columns.
        return new PodcastCursorAdapter(context, this, isSubscriptions());
    }

    @Override
    protected void setupAdapter(final Context context) {
        // Subscriptions, premium and free users get the normal adapter. Other users see the
        // podcast adapter wrapped in a placeholder adapter with the locked message, set to 15
        // items, 5 spans and an interval of 3.
        if (isSubscriptions() || AppUtils.isPremium(context) || AppUtils.isFree(context)) {
            super.setupAdapter(context);
            return;
        }

        adapter3 = new PlaceholderAdapter(context, context.getString(R.string.locked_podcasts));
        adapter3.setLayoutType(1);
        adapter3.setItemCount(15);
        adapter3.setSpanCount(5);
        adapter3.setInterval(3);
        adapter = createAdapter(context);
        adapter3.setWrappedAdapter(adapter);
        recyclerView.setAdapter(adapter3);
    }

    @Override
    public void onItemClick(final int position, final long id, final String title,
                            final String thumbnailUri, final int flags) { }

    @Override
    public boolean onItemLongClick(final int position, final long id, final String title) {
        return false;
    }

    @Override
    public void onItemMenuClick(final long id, final String title,
                                final View anchor, final int flags) {
        final PodcastBaseActivity activity = (PodcastBaseActivity)getActivity();
        if (activity == null)
            return;

        // The flags set during binding, with the subscribed and unlistened bits, go to the menu
        // unchanged.
        activity.showPodcastMenu(id, title, flags);
    }

    public void openPodcastDetails(final long podcastId, final String podcastTitle,
                                   final String artworkUri, final String descriptionHtml,
                                   final int flags, final View artworkView) {
        final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
        if (activity == null)
            return;

        final ArrayList<android.support.v4.util.Pair<View, String>> sceneTransitions = new ArrayList<>();
        // The artwork view is tied to the appbar_image transition name; the player container and
        // the navigation bar background join the shared elements only when present.
        sceneTransitions.add(android.support.v4.util.Pair.create(artworkView, "appbar_image"));

        boolean playerVisible = activity.isPlayerVisible();
        if (playerVisible) {
            final View playerContainer = activity.findViewById(R.id.player_container);
            sceneTransitions.add(android.support.v4.util.Pair.create(playerContainer, ViewCompat.getTransitionName(playerContainer)));
        }

        final View navigationView = activity.findViewById(android.R.id.navigationBarBackground);
        if (navigationView != null)
            sceneTransitions.add(android.support.v4.util.Pair.create(navigationView, "android:navigation:background"));

        final ActivityOptionsCompat sceneOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity, sceneTransitions.toArray(new android.support.v4.util.Pair[sceneTransitions.size()]));

        final Intent intent = new Intent(
                activity.getApplicationContext(), PodcastEpisodesActivity.class);
        intent.putExtra("PodcastArtworkUri", artworkUri);
        intent.putExtra("PodcastId", podcastId);
        intent.putExtra("PodcastTitle", podcastTitle);
        intent.putExtra("PlayerVisible", playerVisible);

        // Subscribed podcasts pass only a subscribed flag; the others pass the description HTML
        // instead.
        final boolean subscribed = (flags & 0x1000) != 0;
        if (subscribed)
            intent.putExtra("PodcastSubscribed", true);
        else
            intent.putExtra("PodcastDescription", descriptionHtml);

        ActivityCompat.startActivity(activity, intent, sceneOptions.toBundle());
    }

    @Override
    public void handleCursor(final Loader<Cursor> loader, final Cursor newCursor) {
        // The count is read before super updates itemCount, so the old and new counts can be
        // compared below.
        final int oldCount = itemCount;
        super.handleCursor(loader, newCursor);
        // Subscriptions skip paging, and a repeat cursor from the same loader with the same count
        // changes nothing.
        if (isSubscriptions() || ((loader == currentLoader) && (oldCount == itemCount)))
            return;
        final boolean isEmptyLoad = (loader instanceof EmptyCursorLoader);
        // The progress view shows only while a real query has returned no rows.
        progressView.setVisibility((itemCount == 0) && !isEmptyLoad ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(View.GONE);
        // An empty result turns off loading more and hides the footer without notifying
        // RecyclerView. After a real query, for example a first search with no rows yet, it
        // fetches the first 20 with sendLoadMessage(0, 20); an EmptyCursorLoader result fetches
        // nothing.
        if (itemCount == 0) {
            loadMoreEnabled = false;
            updateFooter(false, false);
            if (!isEmptyLoad)
                sendLoadMessage(0, 20);
        }
        else if (itemCount >= 20) {
            updateFooter(true, false);
            loadMoreEnabled = true;
            scrollListener.resetState();
        }
        currentLoader = loader;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final Activity activity = getActivity();
        if (activity == null)
            return null;

        final Context application = activity.getApplicationContext();
        final ArrayList<String> cols = new ArrayList<>();
        cols.add("_id");
        cols.add("FullTitle");
        cols.add("Author");
        cols.add("ArtworkPath");
        cols.add("SubscriptionCount");
        cols.add("Description");
        final StringBuilder whereClause = new StringBuilder();
        final ArrayList<String> whereArgs = new ArrayList<>();
        Uri uri = NGPodcastStore.Podcasts.getContentUri();

        final long categoryId = getCategoryId();
        String sort = null;
        // Search terms take precedence over the category. With neither, browse mode gets an empty
        // cursor, and subscriptions query their own table sorted by title ignoring case, with the
        // three count columns added.
        if (!TextUtils.isEmpty(filter)) {
            whereClause.append("SearchTerms=?");
            whereArgs.add(filter);
        }
        else if (categoryId != -1) {
            whereClause.append("CategoryId=?");
            whereArgs.add(String.valueOf(categoryId));
        }
        else if (!isSubscriptions()) {
            return new EmptyCursorLoader(application, cols.toArray(new String[cols.size()]));
        }
        else {
            cols.add("NewCount");
            cols.add("EpisodeCount");
            cols.add("UnlistenedCount");
            uri = NGPodcastStore.Subscriptions.getContentUri();
            sort = "FullTitle COLLATE NOCASE";
        }

        final String where = whereClause.toString();
        // An empty where clause becomes a null selection and null arguments, so the query returns
        // every row of the chosen table.
        final String selection = where.length() == 0 ? null : where;
        final String[] selectionArgs = where.length() == 0 ?
                null : whereArgs.toArray(new String[whereArgs.size()]);
        final String[] projection = cols.toArray(new String[cols.size()]);
        return new CursorLoader(application, uri, projection, selection, selectionArgs, sort);
    }

    @Override
    protected boolean shouldShowEmptyText() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (isSubscriptions())
            inflater.inflate(R.menu.menu_podcasts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The spinner is started here by hand, and updateReceiver turns it off.
                refreshLayout.setRefreshing(true);
                refreshSubscriptions();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // Only browse mode creates the background thread, whose looper runs the page loads.
        if (!isSubscriptions() && (handlerThread == null)) {
            handlerThread = new HandlerThread("PodcastListFragment");
            handlerThread.start();
            loadHandler = new Handler(handlerThread.getLooper(), handlerCallback);
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        final Activity activity = getActivity();
        // With no activity, messages are passed to the base class.
        if (activity == null)
            return super.handleMessage(msg);
        final Context application = activity.getApplicationContext();

        switch (msg.what) {
            // load the next page in the background
            case 43423: {
                int result = 0;
                String emptyText = null;
                final long categoryId = getCategoryId();
                if (!TextUtils.isEmpty(filter)) {
                    result = PodcastPager.loadSearchPage(
                            application, filter, msg.arg1, msg.arg2);
                    if (result == 0)
                        emptyText = application.getString(R.string.no_podcasts, filter);
                }
                else if (categoryId != -1) {
                    result = PodcastPager.loadCategoryPage(
                            application, (int)categoryId, msg.arg1, msg.arg2);
                }

                // Any pending no-more-pages message is dropped first. A new one is sent after 500
                // ms only when the page was empty or failed and no other load is waiting. For
                // example, a search with no matches at offset 0 returns 0 and carries the
                // no_podcasts text.
                super.handler.removeMessages(43424);
                if (result <= 0) {
                    if (result < 0)
                        emptyText = application.getString(R.string.failed_finding_media);
                    if (!loadHandler.hasMessages(43423))
                        sendMessageWithDelay(43424, emptyText, 500);
                }

                break;
            }

            // no more pages: hide the footer and show the empty text if any
            case 43424: {
                // Sent with a delay through the base handler; it stops further paging and removes
                // the footer with a notification.
                loadMoreEnabled = false;
                updateFooter(false, true);

                // The empty text shows only when the list has no rows; with rows already shown,
                // only the footer goes away.
                if ((itemCount == 0) && (msg.obj != null)) {
                    emptyView.setText((String) msg.obj);
                    emptyView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }

                break;
            }

            default:
                return super.handleMessage(msg);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Quitting the thread ends further page loads, and the handler is cleared with it.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            loadHandler = null;
        }
        currentLoader = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (receiverRegistered) {
            receiverRegistered = false;
            // refreshLayout is still set here because both are assigned together in subscriptions
            // mode and cleared just below.
            LocalBroadcastManager.getInstance(refreshLayout.getContext().getApplicationContext())
                    .unregisterReceiver(updateReceiver);
        }
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
            refreshLayout = null;
        }
        super.onDestroyView();
        // Unwrapping drops the placeholder's reference to the podcast adapter once the view is
        // gone.
        if (adapter3 != null)
            adapter3.setWrappedAdapter(null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedState) {
        super.onViewCreated(view, savedState);

        if (isSubscriptions()) {
            final Context context = view.getContext().getApplicationContext();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.doubleTwist.podcast.subscribed_podcasts_updated");
            LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, intentFilter);
            receiverRegistered = true;
            refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.list_layout);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshSubscriptions();
                }
            });
        }
        else {
            progressView = view.findViewById(android.R.id.progress);
            // EndlessScrollListener is created with 5; onLoadMore fetches the next page only while
            // loadMoreEnabled is true.
            scrollListener = new EndlessScrollListener(5) {
                @Override
                public void onLoadMore() {
                    if (loadMoreEnabled)
                        loadNextPage();
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
        }
    }
}
