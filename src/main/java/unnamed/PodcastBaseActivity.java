/*
 * Base activity for podcast screens. It sends subscribe, unsubscribe, feed-update and
 * episode-download requests to PodcastUpdateService as intents. It also shows the per-podcast
 * action menu with its confirmation dialogs, and runs mark-played and play-new work through
 * postBackgroundMessage and handleBackgroundMessage. While resumed it listens for local
 * auth-required broadcasts and opens a credentials dialog whose positive button resends the
 * request with the entered login. Menu choices reach handleMenuItemClick, which reads back the
 * podcast id and title that showPodcastMenu stored in the menu arguments.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.doubleTwist.cloudPlayer.App;
import com.doubleTwist.cloudPlayer.ArrayPlayQueue;
import com.doubleTwist.podcast.PodcastUpdateService;
import com.doubleTwist.providers.NGPodcastStore;

import java.util.ArrayList;

public class PodcastBaseActivity extends BasePlayerActivity implements ActionMenuDialog.ActionMenuListener {

    /**
     * Registered in onResume and unregistered in onPause, so auth prompts appear only between
     * those two calls.
     */
    private BroadcastReceiver authRequiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (!"com.doubleTwist.podcast.auth_required".equals(intent.getAction())) {
                return;
            }
            // A missing id reads as -1. An episode id of -1 makes the credentials dialog request a
            // feed update instead of a download.
            long podcastId = intent.getLongExtra("podcast_id", -1);
            long episodeId = intent.getLongExtra("episode_id", -1);
            String podcastTitle = intent.getStringExtra("podcast_title");
            String username = intent.getStringExtra("username");
            showCredentialsDialog(podcastId, episodeId, podcastTitle, username);
        }
    };

    /**
     * Confirmation dialog used for both unsubscribe and remove; in both cases the positive button
     * sends the unsubscribe action for the stored podcast id.
     */
    public static class UnsubscribeDialog extends AlertDialogFragment {
        public static UnsubscribeDialog newInstance(long podcastId) {
            UnsubscribeDialog dialog = new UnsubscribeDialog();
            dialog.putLong("PodcastId", podcastId);
            return dialog;
        }

        @Override
        protected void onPositive() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, PodcastUpdateService.class);
            intent.setAction("com.doubleTwist.podcast.unsubscribe");
            intent.putExtra("podcast_id",
                    getLong("PodcastId", -1));
            context.startService(intent);
        }
    }

    public static class CredentialsDialog extends AlertDialogFragment {
        /**
         * Returns this for chaining. The episode id is stored only when it is not -1, and
         * onPositive reads a missing one back as -1.
         */
        public CredentialsDialog withPodcastAndEpisode(long podcastId, long episodeId) {
            putLong("PodcastId", podcastId);
            if (episodeId != -1) {
                putLong("EpisodeId", episodeId);
            }
            return this;
        }

        @Override
        protected void onPositive() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            Context context = activity.getApplicationContext();
            long podcastId = getLong("PodcastId", -1);
            long episodeId = getLong("EpisodeId", -1);
            Intent intent = new Intent(context, PodcastUpdateService.class);
            intent.putExtra("podcast_id", podcastId);
            // The username and password are read from the custom view's fields when the button is
            // pressed.
            intent.putExtra("username", getEditText(R.id.login));
            intent.putExtra("password", getEditText(R.id.password));

            // With an episode id the request is an episode download, otherwise a feed update; the
            // credentials go with either.
            if (episodeId != -1) {
                intent.setAction("com.doubleTwist.podcast.download_episode");
                intent.putExtra("episode_id", episodeId);
            } else {
                intent.setAction("com.doubleTwist.podcast.update_feed");
            }
            context.startService(intent);
        }
    }

    private void showCredentialsDialog(long podcastId, long episodeId, String title, String username) {
        FragmentManager fm = getFragmentManager();
        // Only one credentials dialog at a time: a broadcast that arrives while one is shown is
        // logged and dropped.
        Fragment fragment = fm.findFragmentByTag("CredentialsDialog");
        if (fragment != null) {
            Log.d("PodcastBaseActivity", "onCredentialsRequested: already displaying dialog");
            return;
        }

        final AlertDialogFragment dialog = new CredentialsDialog()
                .withPodcastAndEpisode(podcastId, episodeId)
                .setCustomView(R.layout.dialog_auth_required)
                .setPositiveText(R.string.login_to_server)
                .setTitle(title);

        // With no username the message asks for an account. With a username the message turns red
        // and the username is passed to setText.
        if (TextUtils.isEmpty(username)) {
            dialog.setMessageId(R.string.enter_server_account);
        } else {
            dialog.setMessageId(R.string.auth_on_specific_server);
            dialog.setMessageColor(Color.RED);
            dialog.setText(username);
        }
        dialog.show(fm, "CredentialsDialog");
    }


    /**
     * Flag bits choose the entries: 0x1000 set shows Remove instead of Unsubscribe, and 0x2000
     * (some episodes unlistened) adds Mark played.
     */
    protected void showPodcastMenu(long podcastId, String title, int flags) {
        // The title and podcast id ride in the menu arguments so handleMenuItemClick can recover
        // them.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("podcastId", podcastId);

        ActionMenuDialog dialog = ActionMenuDialog.create(R.menu.podcast_menu)
                .setIcon(R.drawable.ic_notification_128)
                .setTitle(title)
                .withArguments(args);

        if ((flags & 0x1000) != 0) {
            dialog.addMenuItem(R.id.menu_remove);
        } else {
            dialog.addMenuItem(R.id.menu_unsubscribe);
        }

        if ((flags & 0x2000) != 0) {
            dialog.addMenuItem(R.id.menu_mark_played);
        }

        dialog.show(getSupportFragmentManager(), "PodcastMenu");
    }

    @Override
    public boolean handleMenuItemClick(ActionMenuDialog dialog, MenuItem item) {
        // Menus other than the podcast menu are left to the superclass.
        if (dialog.getMenuId() != R.menu.podcast_menu) {
            return super.handleMenuItemClick(dialog, item);
        }

        final Bundle args = dialog.getMenuArguments();

        final String title = args.getString("title");
        final long podcastId = args.getLong("podcastId");

        switch (item.getItemId()) {
            case R.id.menu_mark_played:
                markPlayed(podcastId);
                break;

            case R.id.menu_remove:
                confirmRemove(podcastId, title);
                break;

            case R.id.menu_unsubscribe:
                confirmUnsubscribe(podcastId, title);
                break;

            default:
                break;
        }
        // Returns true for every podcast-menu item, including ids not listed.
        return true;
    }

    /**
     * Codes for handleBackgroundMessage; any other code falls through to the superclass handler.
     */
    static final int MSG_MARK_PLAYED = 12400;
    static final int MSG_PLAY_NEW = 12401;

    @Override
    protected boolean handleBackgroundMessage(Message msg) {
        Context context = getApplicationContext();

        switch (msg.what) {
            case MSG_MARK_PLAYED:
                // msg.obj is cast to Long, the podcast id that markPlayed or playNewEpisodes
                // passed to postBackgroundMessage.
                Long markPlayedPodcastId = (Long)msg.obj;
                ContentValues updateValues = new ContentValues(2);
                // Both positions are set to Long.MAX_VALUE, past the end of any episode. The
                // update has no selection, so it covers every episode under the podcast's URI.
                updateValues.put("LastPlayPosition", Long.MAX_VALUE);
                updateValues.put("FurthestPlayPosition", Long.MAX_VALUE);

                Uri episodesOfPodcastUri = NGPodcastStore.Episodes.getContentUriForPodcast(markPlayedPodcastId);
                ContentResolver resolver = context.getContentResolver();
                resolver.update(episodesOfPodcastUri, updateValues, null, null);
                break;

            case MSG_PLAY_NEW:
                Long playNewPodcastId = (Long)msg.obj;

                // Uses the sort order that PodcastEpisodesFragment reports for this podcast, so
                // the queue follows that ordering.
                String sort = PodcastEpisodesFragment.getSortOrder(context, playNewPodcastId);
                Uri uri = NGPodcastStore.Episodes.getContentUriForPodcast(playNewPodcastId);
                // Prefer downloaded unlistened episodes, then any unlistened, then all
                ArrayList<Long> audioIds = SortUtils.query(context, uri, "_id",
                        "(Location IS NOT NULL) AND (Unlistened=1)", null, sort);
                // Each fallback runs only when the previous query gave null or no ids. For
                // example, a podcast whose unlistened episodes are not downloaded falls to the
                // second query, and one with nothing unlistened falls to the third, which returns
                // all episodes.
                if (audioIds == null || audioIds.size() == 0) {
                    audioIds = SortUtils.query(context, uri, "_id",
                            "Unlistened=1", null, sort);
                    if (audioIds == null || audioIds.size() == 0) {
                        audioIds = SortUtils.query(context, uri, "_id", null, null, sort);
                    }
                }
                // If even the last query is empty, the play queue is left unchanged.
                if (audioIds != null && audioIds.size() > 0) {
                    setPlayQueue(ArrayPlayQueue.create(audioIds, NGPodcastStore.Domain.class), true);
                }
                break;

            default:
                // Unknown codes go to the superclass, and its result is returned.
                return super.handleBackgroundMessage(msg);
        }
        return true;
    }

    public void subscribe(long podcastId) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction("com.doubleTwist.podcast.subscribe");
        intent.putExtra("podcast_id", podcastId);
        context.startService(intent);

        // The analytics event is sent after the service request is started.
        App.trackEvent(context, "dt_podcast_subscribe");
    }

    protected void confirmUnsubscribe(long podcastId, String title) {
        UnsubscribeDialog.newInstance(podcastId)
                .setMessage(getString(R.string.unsubscribe_message, title))
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.unsubscribe)
                .show(getFragmentManager(), "UnsubscribeDialog");
    }

    /**
     * Same dialog class and same unsubscribe request as confirmUnsubscribe; only the wording and
     * the fragment tag differ.
     */
    protected void confirmRemove(long podcastId, String title) {
        UnsubscribeDialog.newInstance(podcastId)
                .setMessage(getString(R.string.remove_message, title))
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.remove)
                .show(getFragmentManager(), "RemoveDialog");
    }

    protected void markPlayed(long podcastId) {
        postBackgroundMessage(MSG_MARK_PLAYED, podcastId);
    }

    public void playNewEpisodes(long podcastId) {
        // The queue is built in handleBackgroundMessage under MSG_PLAY_NEW; the event is tracked
        // right after posting.
        postBackgroundMessage(MSG_PLAY_NEW, podcastId);
        App.trackEvent(getApplicationContext(), "dt_podcast_play");
    }

    public void subscribeByUrl(String url) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction("com.doubleTwist.podcast.subscribe");
        // Uses the same subscribe action but carries podcast_url in place of podcast_id.
        intent.putExtra("podcast_url", url);
        context.startService(intent);
        App.trackEvent(context, "dt_podcast_subscribe");
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so no prompt opens while
        // paused.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(authRequiredReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Context context = getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.doubleTwist.podcast.auth_required");
        LocalBroadcastManager.getInstance(context).registerReceiver(authRequiredReceiver, filter);
    }
}
