/*
 * Keeps an artwork download status bar in step with MetadataService for as long as the fragment's
 * view exists. onViewCreated registers a local broadcast receiver and reads the current status
 * once. Each matching broadcast then calls updateStatus, which either inflates the bar beside
 * recyclerView on demand and fills in the text, or removes the bar. recyclerView's top margin
 * follows the bar: it equals the bar's height while the bar is shown and is 0 after removal.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.doubleTwist.cloudPlayer.MetadataService;

/**
 * Shows a scan status bar above recyclerView while MetadataService reports a status, and removes
 * it once the status goes away. Subclasses opt out by overriding listensForArtworkStatus().
 */
public abstract class ArtworkStatusFragment extends BaseFragment {
    protected RecyclerView recyclerView = null;
    /**
     * Guards onReceive, so a broadcast that arrives after unregistering does nothing.
     */
    private boolean receiverRegistered = false;
    /**
     * Marks that this fragment put the bar up; updateStatus removes the bar only while this is
     * set.
     */
    private String lastStatus = null;
    private TextView statusView = null;
    /**
     * Kept so that unregistering uses the same context that registering used.
     */
    private Context appContext = null;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!receiverRegistered) {
                return;
            }
            final String action = intent.getAction();
            if (!"com.doubleTwist.albumArtwork.status".equals(action)) {
                return;
            }
            updateStatus();
        }
    };

    private void removeStatusView() {
        if (statusView != null) {
            final ViewGroup parent = (ViewGroup)statusView.getParent();
            parent.removeView(statusView);
            statusView = null;

            // Expects recyclerView's layout params to be MarginLayoutParams. Resetting the margin
            // lets the list take back the space the bar used.
            final ViewGroup.MarginLayoutParams recyclerLayout = (ViewGroup.MarginLayoutParams)recyclerView.getLayoutParams();
            recyclerLayout.topMargin = 0;
            recyclerView.setLayoutParams(recyclerLayout);
        }
    }

    private boolean ensureStatusView() {
        if (statusView == null) {
            final ViewGroup parent = (ViewGroup)recyclerView.getParent();
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The status layout is attached directly to recyclerView's parent and then looked up
            // there by id. If no view with that id is found, ensureStatusView returns false and
            // updateStatus skips the text.
            inflater.inflate(R.layout.status_view, parent, true);
            statusView = (TextView)parent.findViewById(R.id.status);

            if (statusView != null) {
                final ViewGroup.MarginLayoutParams recyclerLayout = (ViewGroup.MarginLayoutParams)recyclerView.getLayoutParams();
                // Moves the list down by the bar's declared layout height so the bar does not
                // cover the first rows.
                recyclerLayout.topMargin = statusView.getLayoutParams().height;
                recyclerView.setLayoutParams(recyclerLayout);
            }
        }
        return statusView != null;
    }

    private void updateStatus() {
        final MetadataService.Status status = MetadataService.getStatus();
        if (status == null) {
            if ("com.doubleTwist.albumArtwork.status".equals(lastStatus)) {
                lastStatus = null;
                removeStatusView();
            }
            return;
        }

        if (!ensureStatusView()) {
            return;
        }

        final Context ctx = statusView.getContext();
        // done and total fill the format in that order, for example 3 and 10 for three of ten.
        // isFinished picks the finished message instead of the progress one.
        final String statusTxt = String.format(ctx.getString(status.isFinished ? R.string.artwork_download_finished : R.string.artwork_download_progress),
                status.done, status.total);
        lastStatus = "com.doubleTwist.albumArtwork.status";
        statusView.setText(statusTxt);
    }

    protected boolean listensForArtworkStatus() {
        return true;
    }

    @Override
    public void onDestroyView() {
        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(statusReceiver);
            statusView = null;
            appContext = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration and the first update happen only when listensForArtworkStatus() is true.
        if (listensForArtworkStatus()) {
            // recyclerView must already be set here, because updateStatus below may inflate the
            // bar beside it if a status exists.
            appContext = view.getContext().getApplicationContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.doubleTwist.albumArtwork.status");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(statusReceiver, filter);
            receiverRegistered = true;
            updateStatus();
        }
    }
}
