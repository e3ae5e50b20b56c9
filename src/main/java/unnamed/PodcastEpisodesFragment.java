/*
 * Shows the episodes of one podcast, whose id is held in the fragment's arguments and also scopes
 * its preference names. onCreateLoader builds a CursorLoader over that podcast's episodes,
 * optionally limited to unlistened ones and ordered by the current sort, and its cursor feeds
 * PodcastEpisodeAdapter, which calls back here for row clicks, downloads, cancels, deletes and the
 * detail dialog. Feed refreshes are requested from PodcastUpdateService by intent, and a local
 * broadcast carrying the same podcast id turns the refresh spinner off. onViewCreated registers
 * that receiver and setupAdapter the download listener; onDestroyView removes both.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.doubleTwist.cloudPlayer.App;
import com.doubleTwist.cloudPlayer.DownloadService;
import com.doubleTwist.cloudPlayer.PodcastEpisodesActivity;
import com.doubleTwist.cloudPlayer.R;
import com.doubleTwist.podcast.PodcastUpdateService;
import com.doubleTwist.providers.NGPodcastStore;

import java.util.ArrayList;
import java.util.Locale;

public class PodcastEpisodesFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener
{
    /**
     * Bottom sheet that shows an episode's title and synopsis; both are kept in the fragment
     * arguments, which the platform restores when the dialog is recreated.
     */
    public static class EpisodeDetailDialog extends BottomSheetDialogFragment
    {
        private String getArgument(final String key){
            final Bundle args = getArguments();
            return args == null ? null : args.getString(key);
        }

        public EpisodeDetailDialog setTitle(final String title) {
            return putArgument("Title", title);
        }

        /**
         * Creates the argument bundle on first use and returns this, so setters chain before show.
         */
        public EpisodeDetailDialog putArgument(final String key, final String value) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            args.putString(key, value);
            return this;
        }

        public EpisodeDetailDialog setSynopsis(final String synopsis) {
            return putArgument("Synopsis", synopsis);
        }

        @Override
        public void setupDialog(final Dialog dialog, final int style)
        {
            super.setupDialog(dialog, style);
            final View view = View.inflate(getContext(), R.layout.string_alert, null);

            ((TextView) view.findViewById(android.R.id.title)).setText(getArgument("Title"));
            TextView msg = (TextView) view.findViewById(android.R.id.message);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            final String synopsis = getArgument("Synopsis");
            // An empty or missing synopsis shows the no_description text; otherwise the HTML is
            // rendered and its links are tappable through LinkMovementMethod.
            msg.setText(!TextUtils.isEmpty(synopsis) ? Html.fromHtml(synopsis) : getString(R.string.no_description));
            dialog.setContentView(view);
        }
    }

    private PlaceholderAdapter sectionAdapter = null;
    private SwipeRefreshLayout refreshLayout = null;
    private boolean receiverRegistered = false;

    private DownloadService.DownloadListener downloadListener = new DownloadService.DownloadListener()
    {
        @Override
        public void onDownloadAdded(final DownloadService.Download download)
        {
            // Domain 1 is the same domain the adapter uses in findDownload; a full refresh rebinds
            // rows so each attaches to the added or removed download.
            if (download.getDomain() == 1) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDownloadRemoved(final DownloadService.Download download)
        {
            if (download.getDomain() == 1) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The flag check ignores broadcasts that arrive after onDestroyView has cleared it.
            if (!receiverRegistered || !"com.doubleTwist.podcast.feed_updated".equals(intent.getAction())) {
                return;
            }

            // A missing extra reads as -1; broadcasts for other podcasts leave the spinner
            // running.
            final long podcastId = intent.getLongExtra("podcast_id", -1);
            if (podcastId != getPodcastId()) {
                return;
            }
            refreshLayout.setRefreshing(false);
        }
    };

    public PodcastEpisodesFragment()
    {
        setLayoutType(0);
    }

    public static String buildPreferenceKey(final String key, final long podcastId)
    {
        // e.g. key "Sorting" and podcast 42 give "PodcastSorting-42"; Locale.US keeps the digits
        // in ASCII.
        return String.format(Locale.US, "Podcast%s-%d", key, podcastId);
    }

    public static String getSortOrder(final Context context, final long id)
    {
        // Static so the order can be read without a fragment; the default sort 11 falls to the
        // default branch, newest publication date first.
        final int sort = Prefs.getInt(context, buildPreferenceKey("Sorting", id), 11);
        final boolean revert = Prefs.getBoolean(context, reverseOrderPrefName(buildPreferenceKey("Sorting", id), sort), false);
        return sortOrderClause(sort, revert);
    }

    private static String sortOrderClause(final int sort, final boolean revert)
    {
        String sort_clause;
        // Any code not listed, including 11, sorts by publication date, newest first; revert hands
        // the clause to SortUtils.reverseSortOrder.
        switch (sort) {
            case 0:
                sort_clause = "FullTitle COLLATE NOCASE";
                break;

            case 3:
                sort_clause = "Duration DESC";
                break;

            case 12:
                sort_clause = "Size DESC";
                break;

            default:
                sort_clause = "PublicationDate DESC";
                break;
        }

        return revert ? SortUtils.reverseSortOrder(sort_clause) : sort_clause;
    }

    public static PodcastEpisodesFragment newInstance(final long podcastId)
    {
        final PodcastEpisodesFragment fragment = new PodcastEpisodesFragment();
        // The id goes into the arguments so it survives fragment recreation.
        fragment.setPodcastId(podcastId);
        return fragment;
    }

    private void setPodcastId(final long id)
    {
        withLongArgument("PodcastId", id);
    }

    private long getPodcastId()
    {
        return getLongArgument("PodcastId", -1L);
    }

    private void updateFeed()
    {
        // Does nothing once detached; the service is started from the application context.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Context context = activity.getApplicationContext();
        final Intent next = new Intent(context, PodcastUpdateService.class);
        next.putExtra("podcast_id", getPodcastId());
        next.setAction("com.doubleTwist.podcast.update_feed");
        context.startService(next);
    }

    private String getHideListenedPref()
    {
        return resolvePrefName("HideListened");
    }

    @Override
    protected int getDefaultSort()
    {
        return 11;
    }

    @Override
    protected int getLayoutResource(final Context context)
    {
        return R.layout.podcast_episodes;
    }

    @Override
    protected String resolvePrefName(final String base)
    {
        // Scopes preference names to this podcast, e.g. "HideListened" for podcast 7 becomes
        // "PodcastHideListened-7".
        return buildPreferenceKey(base, getPodcastId());
    }

    @Override
    public void onItemClick(final int position, final long itemId, final String label, final String thumbnailUri, final int flags)
    {
        // The hosting activity is cast to PodcastEpisodesActivity; isAllowedType decides whether
        // the tapped episode is played at all, and flag bit 8, set by the adapter for video types,
        // chooses the video path.
        final PodcastEpisodesActivity activity = (PodcastEpisodesActivity) getActivity();
        if (activity != null && activity.isAllowedType(flags)) {
            if ((flags & 8) != 0) {
                activity.playVideo(NGPodcastStore.Episodes.getEpisodeUri(itemId));
            } else {
                // Audio is queued as a one-item list starting at index 0, then the now-playing
                // screen is shown.
                playIds(NGPodcastStore.Domain.class, new Long[] { itemId }, 0, false);
                activity.showNowPlaying();
            }
            App.logEvent(activity.getApplicationContext(), "dt_podcast_episode_play");
        }
    }

    public void showEpisodeDialog(final long episodeId, final String title, final String synopsis)
    {
        final BaseActivity activity = (BaseActivity)  getActivity();
        if (activity == null) {
            return;
        }

        new EpisodeDetailDialog()
                .setTitle(title)
                .setSynopsis(synopsis)
                .show(activity.getSupportFragmentManager(), "EpisodeDialog");
    }

    public void downloadEpisode(final long itemId)
    {
        // Does nothing once detached; the event is logged only after the download is requested.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Context context = activity.getApplicationContext();
        DownloadService.download(context, itemId, true);
        App.logEvent(context, "dt_podcast_episode_download");
    }

    @Override
    protected BaseItemAdapter createAdapter(final Context context)
    {
        final PodcastEpisodeAdapter episodeAdapter = new PodcastEpisodeAdapter(context, this);
        // The description comes from the arguments, so the header row returns when the adapter is
        // rebuilt.
        episodeAdapter.setDescription(getDescriptionPref());
        return episodeAdapter;
    }

    public void cancelDownload(final long itemId)
    {
        // Domain 1 matches the domain the adapter uses when looking up downloads.
        DownloadService.cancel(1, itemId);
    }

    public void deleteEpisode(final long itemId)
    {
        // Deletion is handed to PodcastUpdateService with the episode id; nothing happens once
        // detached.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Context context = activity.getApplicationContext();
        final Intent next = new Intent(context, PodcastUpdateService.class);
        next.putExtra("episode_id", itemId);
        next.setAction("com.doubleTwist.podcast.delete_episode");
        context.startService(next);
    }

    @Override
    protected boolean listensForArtworkStatus()
    {
        return false;
    }

    @Override
    protected int getExtraLayoutResource()
    {
        return 0;
    }

    @Override
    protected void setupAdapter(final Context context)
    {
        // On phones in non-lite builds the episode adapter is wrapped as the delegate of a
        // three-span PlaceholderAdapter section with a heading; adapter still holds the episode
        // adapter, so code reaching it gets the episode rows directly.
        if (!AllPlayAvailability.isTablet(context) && !App.isLite) {
            sectionAdapter = new PlaceholderAdapter(context, context.getString(R.string.recent_videos));
            sectionAdapter.setLayoutMode(1);
            sectionAdapter.setTopPadding(15);
            sectionAdapter.setBottomPadding(5);
            sectionAdapter.setSpanCount(3);

            adapter = createAdapter(context);
            sectionAdapter.setDelegate(adapter);

            recyclerView.setAdapter(sectionAdapter);
        } else {
            super.setupAdapter(context);
        }
        // Registered on both paths and removed in onDestroyView.
        DownloadService.addListener(downloadListener);
    }

    public void setDescription(final String description)
    {
        // Stored in the arguments first so an adapter created later still picks it up through
        // getDescriptionPref.
        withStringArgument("PodcastDescription", description);
        if (adapter != null) {
            ((PodcastEpisodeAdapter)adapter).setDescription(description);
        }
    }

    @Override
    protected int getLoaderId()
    {
        return 310444898;
    }

    @Override
    protected Uri getContentUri()
    {
        return NGPodcastStore.Episodes.getContentUri();
    }

    @Override
    protected int getTitleResource()
    {
        return 0;
    }

    @Override
    protected int getSortMenuResId()
    {
        return R.menu.sort_podcast_episodes;
    }

    public String getDescriptionPref()
    {
        return getStringArgument("PodcastDescription");
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
    {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        final Context context = activity.getApplicationContext();
        // Restricts the query to this podcast's episodes.
        final Uri contentUri = NGPodcastStore.Episodes.getContentUriForPodcast(getPodcastId());

        final ArrayList<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("Type");
        columns.add("Location");
        columns.add("PartialLocation");
        columns.add("SourceUri");
        columns.add("FullTitle");
        columns.add("Duration");
        columns.add("PublicationDate");
        columns.add("LastPlayPosition");
        columns.add("Size");
        columns.add("Synopsis");
        columns.add("Type");

        final String[] columnNames = columns.toArray(new String[columns.size()]);

        final StringBuilder clause = new StringBuilder();
        final ArrayList<String> args2 = new ArrayList<>();

        // The hide-listened preference adds a filter to unlistened episodes only.
        if (Prefs.getBoolean(context, getHideListenedPref(), false)) {
            clause.append("Unlistened=1");
        }

        String selection = clause.toString();
        String[] selectionArgs = null;
        // An empty clause becomes a null selection with null arguments, meaning no filter.
        if (selection.length() == 0) {
            selection = null;
        } else {
            selectionArgs = args2.toArray(new String[args2.size()]);
        }

        // sorting and sortReverseOrder come from the base fragment and are mapped to an SQL ORDER
        // BY clause.
        final String sort_order = sortOrderClause(sorting, sortReverseOrder);
        return new CursorLoader(context, contentUri, columnNames, selection, selectionArgs, sort_order);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        inflater.inflate(R.menu.podcast_episodes, menu);
    }

    @Override
    public void onDestroyView()
    {
        // The flag is cleared before unregistering, so any late onReceive returns early.
        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(refreshLayout.getContext().getApplicationContext()).unregisterReceiver(feedUpdateReceiver);
        }

        DownloadService.removeListener(downloadListener);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
            refreshLayout = null;
        }

        super.onDestroyView();
        // Runs after the base teardown and detaches the episode adapter from the section adapter.
        if (sectionAdapter != null) {
            sectionAdapter.setDelegate(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final Activity activity = getActivity();
        if (activity == null) {
            return super.onOptionsItemSelected(item);
        }

        final Context context = activity.getApplicationContext();
        switch (item.getItemId()) {
            case R.id.sort_by_hide_listened:
                // Flips the check mark, stores it in the per-podcast preference, then lets the
                // base fragment react to the changed filter.
                final boolean newState = !item.isChecked();
                item.setChecked(newState);

                Prefs.putBoolean(context, getHideListenedPref(), newState);
                onFilterOrSortChanged();
                return true;

            case R.id.menu_refresh:
                // The spinner stays on until the feed-updated broadcast for this podcast arrives.
                refreshLayout.setRefreshing(true);
                updateFeed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Context context = activity.getApplicationContext();
        final MenuItem item = menu.findItem(R.id.sort_by_hide_listened);
        if (item != null) {
            // Keeps the check mark in step with the stored preference each time the menu is
            // prepared.
            item.setChecked(Prefs.getBoolean(context, getHideListenedPref(), false));
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final Context context = view.getContext().getApplicationContext();
        final IntentFilter storeFilter = new IntentFilter();
        storeFilter.addAction("com.doubleTwist.podcast.feed_updated");
        // The receiver is registered with the application-context LocalBroadcastManager, and the
        // flag lets onReceive and onDestroyView know it is active.
        LocalBroadcastManager.getInstance(context).registerReceiver(feedUpdateReceiver, storeFilter);
        receiverRegistered = true;

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        // Pull-to-refresh asks for a feed update the same way the refresh menu item does.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                updateFeed();
            }
        });
    }
}
