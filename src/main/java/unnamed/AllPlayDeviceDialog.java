/*
 * Shows one shared dialog that lists players, lets the user create or edit a group of players, and
 * sets zone and per-player volume. A Mode value decides which adapter fills the single list and
 * which of the group button, the OK/cancel row and the volume bar are visible; setMode makes that
 * swap on the main thread. Callbacks from the manager, the list adapters and the seek bar all lead
 * into setMode, updateMasterVolume and updateGroupAndVolumeView. getInstance builds the shared
 * dialog, showDeferred shows it later, and dismiss resets the static state and clears the
 * manager's listeners.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.qualcomm.qce.allplay.clicksdk.AllPlayVolumeSeekBar;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;

/**
 * A dialog for managing devices.
 */
public class AllPlayDeviceDialog extends AlertDialog implements OnClickListener, OnSeekBarChangeListener,
        AllPlayControllerInternal.ControllerListener, AllPlayDeviceListAdapter.RefreshListener,
        AllPlayDeviceListAdapter.ZoneClickListener, AllPlayGroupListAdapter.SelectionListener,
        AllPlayVolumeListAdapter.VolumeListener {

    /**
     * Screens the dialog can show: AllPlayDevices has the group button and volume bar, the two
     * group modes have the OK/cancel row, and AllPlayVolume lists one volume row per player under
     * the master bar.
     */
    enum Mode {
        AllPlayDevices, AllPlayGroup, AllPlayEditGroup, AllPlayVolume
    }

    /**
     * Static flag shared by every instance. A deferred show sets it from isShowing, and dismiss
     * clears it, so showDeferred does not post a second show while one is pending or visible.
     */
    private static Boolean showing = false;
    /**
     * Created by getInstance and set back to null by the dismiss listener, so the next getInstance
     * call builds a fresh dialog.
     */
    private static AllPlayDeviceDialog instance = null;
    private AllPlayVolumeSeekBar volumeBar;

    private Context context;
    private Button groupButton;
    private ListView devicesList;
    private LinearLayout volumeLayout;
    private LinearLayout buttonsLayout;
    private TextView titleView;
    private Button okButton;
    private Button cancelButton;
    /**
     * Read by every callback to decide what to rebuild. It is only assigned inside the Runnable
     * that setMode posts, so right after a setMode call it still holds the old mode until the main
     * loop runs that Runnable.
     */
    private Mode mode;
    /**
     * Group being edited. setMode keeps it only in AllPlayEditGroup and nulls it for every other
     * mode, so callers must set it before switching to that mode.
     */
    private Zone zone = null;
    /**
     * Master volume as it was before the latest user change; updateVolumeAdapter scales the player
     * rows from this value to the new one.
     */
    private int volume = 0;

    protected AllPlayDeviceDialog(Context context) {
        super(context);
        this.context = context;

        // Remove the AlertDialog icon
        setIcon(null);

        // Set up our content view
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(ResourceIds.Layout.all_play_device_list, null);
        this.volumeBar = (AllPlayVolumeSeekBar) view.findViewById(ResourceIds.Id.allplay_volume_bar);
        this.volumeBar.setOnSeekBarChangeListener(this);
        this.titleView = (TextView) view.findViewById(ResourceIds.Id.allplay_dialog_title);
        this.groupButton = (Button) view.findViewById(ResourceIds.Id.allplay_dialog_group_button);
        this.groupButton.setOnClickListener(this);
        this.devicesList = (ListView) view.findViewById(ResourceIds.Id.allplay_dialog_devices_list);
        this.devicesList.setFastScrollEnabled(true);
        this.volumeLayout = (LinearLayout) view.findViewById(ResourceIds.Id.allplay_dialog_volume_layout);
        this.buttonsLayout = (LinearLayout) view.findViewById(ResourceIds.Id.allplay_dialog_buttons_layout);
        this.okButton = (Button) view.findViewById(ResourceIds.Id.allplay_dialog_ok_button);
        this.cancelButton = (Button) view.findViewById(ResourceIds.Id.allplay_dialog_cancel_button);
        this.okButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        setView(view);

        // Adds this dialog to the manager's listeners, which deliver zone, volume, interruptible
        // and party mode callbacks; dismiss clears that list again.
        AllPlayManager.getInstance().addListener(this);

        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        
        // Set our volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Runs once before the first draw, when the title's line count is known, so a wrapped
        // title can be shrunk before anyone sees it.
        final ViewTreeObserver titleObserver = this.titleView.getViewTreeObserver();
        titleObserver.addOnPreDrawListener(new OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				
				float currentSize;
				
				// Shrink the title if it wraps onto more than one line
				if(AllPlayDeviceDialog.this.titleView.getLineCount() > 1) {
					currentSize = AllPlayDeviceDialog.this.titleView.getTextSize();
					// Scales the pixel size down once and truncates it, e.g. a 21 px title becomes
					// (int)16.8 = 16 px.
					AllPlayDeviceDialog.this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(currentSize * 0.8));
				}
				
				// Removing the listener limits the shrink to one pass; if it stayed, a title that
				// still wraps would shrink again on every frame.
				AllPlayDeviceDialog.this.titleView.getViewTreeObserver().removeOnPreDrawListener(this);
				
				// Returning true lets the pending draw go ahead with the new size.
				return true;
			}
		});
    }

    /**
     * This method will return the AllPlay dialog which is a shared singleton object.
     *
     * @param context
     */
    public static AllPlayDeviceDialog getInstance(Context context) {
        // Locks on the class so two threads cannot each build a dialog. The context is only used
        // on the first call; later calls return the existing dialog whatever context they pass.
        synchronized (AllPlayDeviceDialog.class) {
            if (instance == null) {
                instance = new AllPlayDeviceDialog(context);
                // Dismissing resets both static fields, so the next getInstance call makes a new
                // dialog rather than reusing a dismissed one.
                instance.setOnDismissListener(new OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        showing = false;
                        instance = null;
                    }
                });
            }
            return instance;
        }
    }

    @Override
    public void onSelectionCountChanged(int count) {
        // When editing, OK stays enabled even with zero players selected; when creating, one or
        // more selections are needed, e.g. a count of 0 disables it and a count of 1 enables it.
        okButton.setEnabled(mode == Mode.AllPlayEditGroup || count > 0);
    }

    @Override
    public void volumeStateChanged(Player player) {
        // Skips the refresh while the user holds the master bar, or holds this player's row in the
        // volume list, so incoming remote updates do not move a slider under the finger.
        if (AllPlayManager.getInstance().hasActiveZone() && !volumeBar.isPressed()) {
            if (!((devicesList.getAdapter() instanceof AllPlayVolumeListAdapter) && ((AllPlayVolumeListAdapter) devicesList
                    .getAdapter()).isPlayerPressed(player))) {
                updateMasterVolume();
            }
        }
    }

    @Override
    public void onUserVolumeChanged(Player playerChanged, int volume) {
        // A null player is ignored. Otherwise the master bar is re-read from the zone, because one
        // player's change alters the zone volume.
        if (playerChanged == null) {
            return;
        }
        updateMasterVolume();
    }

    @Override
    public void inputSelectorChanged(Player player, String input) {
    }

    @Override
    public void interruptibleChanged(Player player, boolean interruptible) {
        Log.d("AllPlayDeviceDialog", "onPlayerInterruptibleChanged");
        // Handled like a zone change, so the volume screen is rebuilt or left and the master bar
        // is refreshed.
        zoneChanged(AllPlayManager.getInstance().getCurrentSession().getCurrentZone());
    }

    /**
     * Local method to update the adapter while the volume changes.
     *
     * @param oldMasterVolume
     * @param masterVolume
     */
    private void updateVolumeAdapter(int oldMasterVolume, int masterVolume) {
        // Moves each player row in proportion to a master change, and only while the volume list
        // is shown.
        if (mode != Mode.AllPlayVolume) {
            return;
        }

        if (!(devicesList.getAdapter() instanceof AllPlayVolumeListAdapter)) {
            return;
        }

        AllPlayVolumeListAdapter adapter = ((AllPlayVolumeListAdapter) devicesList.getAdapter());

        int zoneMaxVolume = volumeBar.getMax();

        // Does nothing when there is no change or the new value is outside 0..max of the bar.
        if (oldMasterVolume == masterVolume || masterVolume > zoneMaxVolume || masterVolume < 0) {
            return;
        }

        AllPlayManager manager = AllPlayManager.getInstance();

        Zone zone = manager.getCurrentSession().getCurrentZone();
        if (zone != null) {

            Log.d("AllPlayDeviceDialog", "[updateVolumeAdapter] master volume " + masterVolume);

            List<Player> players = zone.getPlayers();
            // Both master values become fractions of the bar maximum. When lowering, the ratio
            // new/old scales each player toward 0. When raising, the distances to full (1 -
            // fraction) are scaled instead, so players move toward the maximum.
            double oldRelFraction = (double) oldMasterVolume / (double) zoneMaxVolume;
            double newRelFraction = (double) masterVolume / (double) zoneMaxVolume;

            double minOldRelFraction = oldRelFraction, minNewRelFraction = newRelFraction;
            if (oldMasterVolume < masterVolume) {
                minOldRelFraction = 1.0 - minOldRelFraction;
                minNewRelFraction = 1.0 - minNewRelFraction;
            }

            double fractionChange = 0.0;
            // If the old fraction or distance is 0, fractionChange stays 0: on a decrease every
            // player goes to 0, and on an increase every player goes to full.
            if (minOldRelFraction != 0.0) {
                fractionChange = minNewRelFraction / minOldRelFraction;
            }

            for (Player player : players) {
                int playerVolume = adapter.getPlayerProgress(player);
                if (playerVolume >= 0) {
                    double playerRelFraction = (double) playerVolume / (double) player.getMaxVolume();
                    double minPlayerRelFraction = playerRelFraction;

                    if (oldMasterVolume < masterVolume) {
                        // When raising, a player already at full has a distance of 0 and maps back
                        // to 1.0, so it stays at its maximum. Example with max 100: master 50 to
                        // 75 gives a ratio of 0.25/0.5 = 0.5, so a player at 80 has distance 0.2,
                        // new distance 0.1, and ends at 90.
                        minPlayerRelFraction = (playerRelFraction == 1.0) ? 0.0 : (1.0 - minPlayerRelFraction);
                    }

                    double newPlayerRelFraction = (minPlayerRelFraction * fractionChange);

                    double minNewPlayerRelFraction = newPlayerRelFraction;
                    if (oldMasterVolume < masterVolume) {
                        newPlayerRelFraction = (minNewPlayerRelFraction == 0.0) ? 1.0 : (1.0 - minNewPlayerRelFraction);
                    }

                    // Adds 0.5 and floors, which rounds half up to a whole volume step. For
                    // example, 0.455 of 100 becomes 46. A row is only written when its value
                    // changes.
                    int newPlayerVolume = (int) Math.floor((newPlayerRelFraction * (double) player.getMaxVolume()) + 0.5);

                    if (newPlayerVolume != playerVolume) {
                        Log.d("AllPlayDeviceDialog", "[updateVolumeAdapter] update player " + player.getDisplayName()
                                + " to volume " + newPlayerVolume);
                        adapter.setPlayerVolume(player, newPlayerVolume);
                    }
                }
            }
        }
    }

    private void setMode(Mode mode) {

        // Posts to the main looper so it can be called from worker threads such as
        // GroupUpdateTask. The mode is applied when the Runnable runs, not when setMode returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unregisters the outgoing adapter before it is replaced; the new adapter is
                // registered at the end, so at most one adapter from this dialog is registered at
                // a time.
                if (devicesList.getAdapter() instanceof DeviceListAdapter) {
                    ((DeviceListAdapter) devicesList.getAdapter()).unregister();
                }
                AllPlayDeviceDialog.this.mode = mode;
                // Asking for AllPlayEditGroup without a zone falls back to AllPlayGroup, so the
                // edit list always has a zone to start from.
                if (AllPlayDeviceDialog.this.mode != Mode.AllPlayEditGroup) {
                    zone = null;
                } else if (zone == null) {
                    AllPlayDeviceDialog.this.mode = Mode.AllPlayGroup;
                }
                groupButton.setVisibility(AllPlayDeviceDialog.this.mode == Mode.AllPlayDevices ? View.VISIBLE
                        : View.GONE);
                buttonsLayout.setVisibility(AllPlayDeviceDialog.this.mode == Mode.AllPlayGroup
                        || AllPlayDeviceDialog.this.mode == Mode.AllPlayEditGroup ? View.VISIBLE : View.GONE);
                // isShown also checks parent views and window attachment, so before the dialog is
                // attached this reports false and the volume row becomes visible. The device and
                // volume branches below set it again anyway.
                volumeLayout.setVisibility(buttonsLayout.isShown() ? View.GONE : View.VISIBLE);

                if (AllPlayDeviceDialog.this.mode == Mode.AllPlayDevices) {
                    // In device mode the volume bar is only shown when a zone is active.
                    volumeLayout.setVisibility(AllPlayManager.getInstance().hasActiveZone() ? View.VISIBLE : View.GONE);
                    titleView.setText(Html.fromHtml(context.getString(ResourceIds.String.allplay)));
                    AllPlayDeviceListAdapter deviceAdapter = new AllPlayDeviceListAdapter(context,
                            AllPlayDeviceDialog.this, AllPlayDeviceDialog.this);
                    devicesList.setAdapter(deviceAdapter);
                    updateGroupAndVolumeView();
                } else if (AllPlayDeviceDialog.this.mode == Mode.AllPlayGroup) {
                    titleView.setText(context.getString(ResourceIds.String.allplay_create_group));
                    AllPlayGroupListAdapter groupAdapter = new AllPlayGroupListAdapter(context, null,
                            AllPlayDeviceDialog.this);
                    devicesList.setAdapter(groupAdapter);
                } else if (AllPlayDeviceDialog.this.mode == Mode.AllPlayEditGroup) {
                    titleView.setText(context.getString(ResourceIds.String.allplay_edit_group));
                    AllPlayGroupListAdapter groupAdapter = new AllPlayGroupListAdapter(context, zone,
                            AllPlayDeviceDialog.this);
                    devicesList.setAdapter(groupAdapter);
                } else if (AllPlayDeviceDialog.this.mode == Mode.AllPlayVolume) {
                    volumeLayout.setVisibility(View.VISIBLE);
                    titleView.setText(context.getString(ResourceIds.String.allplay_volume));
                    AllPlayVolumeListAdapter volumeAdapter = new AllPlayVolumeListAdapter(context,
                            AllPlayDeviceDialog.this.devicesList, AllPlayDeviceDialog.this);
                    devicesList.setAdapter(volumeAdapter);
                }
                // Registers the new adapter after it has been set on the list.
                if (devicesList.getAdapter() instanceof DeviceListAdapter) {
                    ((DeviceListAdapter) devicesList.getAdapter()).register();
                }
            }
        });
    }

    private void setAdapterTracking(boolean tracking) {
        // Acts only when the list's adapter is of that type, passing the tracking flag on as its
        // suspended state; all other adapters are left alone.
        if (devicesList.getAdapter() instanceof AllPlayVolumeSeekBar.a) {
            AllPlayVolumeSeekBar.a adapter = (AllPlayVolumeSeekBar.a) devicesList.getAdapter();
            adapter.setVolumeSuspended(tracking);
        }
    }

    private void setVolumeBarEnabled(boolean enabled) {
        Log.d("AllPlayDeviceDialog", "updatePlayerVolumeBar with enabled : " + enabled);
        volumeBar.setEnabled(enabled);
        if (enabled) {
            // Full alpha when enabled; 100 out of 255 (about 39% opacity) greys out the track when
            // the zone's volume is disabled.
            volumeBar.getProgressDrawable().setAlpha(255);
        } else {
            volumeBar.getProgressDrawable().setAlpha(100);
        }
    }

    private void updateMasterVolume() {
        Log.d("AllPlayDeviceDialog", "updateMasterVolume for zone");

        AllPlayManager manager = AllPlayManager.getInstance();

        // Needs an active zone, a current zone and a bar that is not being held, so a drag in
        // progress is never overwritten.
        if (AllPlayManager.getInstance().hasActiveZone() && manager.getCurrentSession().getCurrentZone() != null
                && !volumeBar.isPressed()) {
            Zone zone = manager.getCurrentSession().getCurrentZone();
            if (zone != null) {
                // Sets the maximum before the progress, because SeekBar clamps progress to the
                // current maximum; the other order could cut a new value down to an old, smaller
                // maximum.
                volumeBar.setMax(zone.getMaxVolume());
                volumeBar.setProgress(zone.getVolume());

                setVolumeBarEnabled(zone.isVolumeEnabled());
            }
        }
    }

    private void updateGroupAndVolumeView() {
        Log.d("AllPlayDeviceDialog", "updateGroupAndVolumeView");

        // Posted to the main thread because the manager callbacks that call this may arrive on
        // other threads.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                groupButton.setVisibility(mode == Mode.AllPlayDevices ? View.VISIBLE : View.GONE);
                // The master bar is visible only with an active zone and only on the device or
                // volume screens.
                volumeLayout.setVisibility(AllPlayManager.getInstance().hasActiveZone()
                        && (mode == Mode.AllPlayDevices || mode == Mode.AllPlayVolume) ? View.VISIBLE : View.GONE);
                if (AllPlayManager.getInstance().hasActiveZone()) {
                    updateMasterVolume();
                }
            }
        });
    }

    @Override
    public void zoneChanged(Zone zone) {
        Log.d("AllPlayDeviceDialog", "onZoneChanged");
        // On the volume screen, the list is rebuilt when a current zone exists and the changed
        // zone is a different one or does not have exactly one player. A single-player zone equal
        // to the current one, or no current zone, returns to the device list.
        if (mode == Mode.AllPlayVolume) {
            if (AllPlayManager.getInstance().getCurrentSession().getCurrentZone() != null
                    && (!zone.equals(AllPlayManager.getInstance().getCurrentSession().getCurrentZone()) || zone
                    .getPlayers().size() != 1)) {
                setMode(mode);
            } else {
                setMode(Mode.AllPlayDevices);
            }
        }
        // The master bar is refreshed whatever the mode.
        updateMasterVolume();
    }

    private void showGroupVolumeIfNeeded() {
        Log.d("AllPlayDeviceDialog", "showGroupVolumeIfNeeded");
        // Only from the device list with an active zone, and only when the zone has more than one
        // player, e.g. two players open the per-player volume list while one player stays on the
        // device list.
        if (mode == Mode.AllPlayDevices && AllPlayManager.getInstance().hasActiveZone()) {
            List<Player> players = AllPlayManager.getInstance().getCurrentSession().getCurrentZone().getPlayers();
            if (players.size() > 1) {
                setMode(Mode.AllPlayVolume);
            }
        }
    }

    /**
     * Used to show the dialog. The dialog is shown on a later pass of the
     * message queue, unless it is already showing.
     */
    public void showDeferred() {
        synchronized (AllPlayDeviceDialog.showing) {
            if (!AllPlayDeviceDialog.showing) {
                // This Handler uses the calling thread's Looper, so the method must be called from
                // a thread that has one, normally the main thread; the show then runs on a later
                // pass of that queue.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        // Shows the shared instance, not necessarily this object. Once it shows,
                        // the known player ids are forgotten; dismiss drops every listener.
                        AllPlayDeviceDialog.instance.show();
                        AllPlayManager.getInstance().clearKnownPlayerIds();
                        synchronized (showing) {
                            showing = AllPlayDeviceDialog.instance.isShowing();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRefresh() {
        // A refresh request from the device list adapter closes the dialog.
        dismiss();
    }

    @Override
    public void volumeEnabledChanged(Player player, boolean enabled) {
        Log.d("AllPlayDeviceDialog", "onAllPlayPlayerVolumeEnabledChangedNotification");
        updateGroupAndVolumeView();

        // The volume list is rebuilt so its rows pick up each player's new enabled state.
        if (mode == Mode.AllPlayVolume) {
            setMode(Mode.AllPlayVolume);
        }
    }

    @Override
    public void onZoneClicked(Zone zone) {
        // The clicked zone is stored first because setMode keeps zone only for AllPlayEditGroup.
        this.zone = zone;
        setMode(Mode.AllPlayEditGroup);
    }

    @Override
    public void partyModeChanged(Player player, boolean enabled) {
        Log.d("AllPlayDeviceDialog", "onZoneEnabledChanged");
        zoneChanged(AllPlayManager.getInstance().getCurrentSession().getCurrentZone());
    }

    @Override
    public void zonesUpdated(List<Zone> zones) {
        // If the volume screen's zone is gone, returns to the device list.
        if (mode == Mode.AllPlayVolume && AllPlayManager.getInstance().getCurrentSession().getCurrentZone() == null) {
            setMode(Mode.AllPlayDevices);
        }
        updateGroupAndVolumeView();
    }

    @Override
    public void dismiss() {
        showing = false;
        // Clears the manager's listeners before the dialog closes, so no callbacks reach a
        // dismissed dialog.
        AllPlayManager.getInstance().clearListeners();

        // super.dismiss fires the listener set in getInstance, which drops the shared instance.
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        Log.d("AllPlayDeviceDialog", "onBackPressed()");
        // Back first returns from any sub-screen to the device list.
        if (mode != Mode.AllPlayDevices) {
            setMode(Mode.AllPlayDevices);
        } else {
            // On the device list, back only closes the dialog while the controller is enabled;
            // otherwise the key is consumed and the dialog stays open.
            if (AllPlayControllerInternal.getInstance().isEnabled()) {
                super.onBackPressed();
            }
        }
    }

    @SuppressLint("NewApi")
    public void onClick(View view) {
        synchronized (this) {
            if (view.getId() == ResourceIds.Id.allplay_dialog_group_button) {
                final AllPlayAlertDialog dialog;
                // Grouping needs at least two players. With fewer, an alert is shown: the party
                // mode message when there are as many zones as players, otherwise the
                // interruptible group message.
                if (AllPlayManager.getInstance().getPlayers().size() < 2) {
                    if (AllPlayManager.getInstance().getZones().size() == AllPlayManager.getInstance().getPlayers()
                            .size()) {
                        dialog = new AllPlayAlertDialog(context, context.getString(ResourceIds.String.dialog_partymode_title),
                                context.getString(ResourceIds.String.dialog_partymode_single_player_message));
                        // Posted to the clicked view so the alert opens after the current click
                        // has finished.
                        view.post(new Runnable() {

                            public void run() {
                                dialog.show();
                            }
                        });
                    } else {
                        dialog = new AllPlayAlertDialog(context, context.getString(ResourceIds.String.dialog_interruptible_group_title),
                                context.getString(ResourceIds.String.dialog_interruptible_group_message));
                        view.post(new Runnable() {

                            public void run() {
                                dialog.show();
                            }
                        });
                    }

                } else {
                    // Clears any edited zone so the new-group screen starts from an empty
                    // selection.
                    zone = null;
                    setMode(Mode.AllPlayGroup);
                }
            } else if (view.getId() == ResourceIds.Id.allplay_dialog_cancel_button) {
                zone = null;
                setMode(Mode.AllPlayDevices);
            } else if (view.getId() == ResourceIds.Id.allplay_dialog_ok_button
                    && devicesList.getAdapter() instanceof AllPlayGroupListAdapter) {
                // The current mode is handed to the task at click time, which decides whether it
                // creates a zone or edits one.
                AllPlayGroupListAdapter adapter = (AllPlayGroupListAdapter) devicesList.getAdapter();
                GroupUpdateTask groupTask = new GroupUpdateTask(context, adapter, mode);
                // From Honeycomb on, AsyncTask.execute runs tasks one after another on a single
                // thread; the thread pool lets this task run in parallel with other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    groupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    groupTask.execute();
                }
            }
        }
    }

    /**
     * Like a Zone Task. The zone task will apply the zone changes in a worker thread so as not to block the caller.
     *
     */
    class GroupUpdateTask extends AsyncTask<Void, Void, Boolean> {

        private AllPlayGroupListAdapter adapter;
        private Context context;
        private ProgressDialog dialog;
        private long startTime;
        /**
         * Mode captured when the task was made, so later screen changes do not change what it
         * applies.
         */
        private Mode mode;

        public GroupUpdateTask(Context context, AllPlayGroupListAdapter adapter, Mode mode) {
            this.context = context;
            this.adapter = adapter;
            this.mode = mode;
        }

        /**
         * Runs on the worker thread and reads the selected players from the adapter.
         */
        protected Boolean applyGroup(Void... params) {

            if (adapter != null) {
                List<Player> players = adapter.getSelectedPlayers();
                if (mode == Mode.AllPlayGroup) {
                    AllPlayManager.getInstance().createZone(players);
                } else if (mode == Mode.AllPlayEditGroup) {
                    // Edits the group held in the dialog's zone field, reading that field at the
                    // time this runs.
                    AllPlayManager.getInstance().setZonePlayers(zone, players);
                }

                // Returns true whenever an adapter exists, whichever mode was given; false only
                // for a null adapter.
                return true;
            }

            return false;
        }

        protected void finishGroupUpdate(Boolean result) {
            long runTime = System.currentTimeMillis() - startTime;
            // A run shorter than one second sleeps the rest of that second on the main thread, e.g.
            // 300 ms of work gives about 1 s of progress display.
            if (runTime < 1000) {
                try {
                    Thread.sleep(1000l - runTime);
                } catch (InterruptedException e) {
                    Log.e("ZoneTask", "onPostExecute - " + e);
                }
            }
            // dialog stays null if onPreExecute failed to create it; the catch covers that as well.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.e("ZoneTask", "[onPostExecute] " + e.toString());
            }

            // After the progress dialog closes, the screen returns to the device list.
            setMode(Mode.AllPlayDevices);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The group change runs off the main thread so the manager calls do not block the UI.
            return applyGroup(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishGroupUpdate(result);
        }

        @Override
        protected void onPreExecute() {
            Log.v("ZoneTask", "onPreExecute()");
            try {
                dialog = new ProgressDialog(context);
                dialog.setCancelable(false);
                dialog.setMessage(context.getString(ResourceIds.String.allplay_please_wait));
                dialog.show();
            } catch (Exception e) {
                Log.e("ZoneTask", "[onPreExecute] " + e.toString());
            }
            // Timing starts after the progress dialog is shown; finishGroupUpdate measures its
            // one-second minimum from here.
            startTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("AllPlayDeviceDialog", "onKeyDown");

        // With no active zone, volume keys fall through to the default handling, which uses the
        // music stream set in the constructor.
        if (!AllPlayManager.getInstance().hasActiveZone()) {
            return super.onKeyDown(keyCode, event);
        }

        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            showGroupVolumeIfNeeded();

            // Lowers the session volume one step and clamps it at 0, e.g. 0 stays 0.
            int newVolume = AllPlayManager.getInstance().getCurrentSession().getVolume() - 1;
            if (newVolume < 0) {
                newVolume = 0;
            }
            // Returning true consumes the key so the device's own volume does not change as well.
            AllPlayManager.getInstance().getCurrentSession().setVolume(newVolume);
            return true;
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            showGroupVolumeIfNeeded();

            int newVolume = AllPlayManager.getInstance().getCurrentSession().getVolume() + 1;
            // Raises the volume one step and clamps it at the session maximum, e.g. with a maximum
            // of 100, 100 stays 100.
            if (newVolume > AllPlayManager.getInstance().getCurrentSession().getMaxVolume()) {
                newVolume = AllPlayManager.getInstance().getCurrentSession().getMaxVolume();
            }
            AllPlayManager.getInstance().getCurrentSession().setVolume(newVolume);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d("AllPlayDeviceDialog", "onProgressChanged");

        // If changed by the user then update the zone, otherwise ignore it.
        if (!fromUser) {
            return;
        }

        // The player rows are scaled from the previous baseline before the session volume is set.
        // A drag from 40 to 42 passes (40, 42).
        updateVolumeAdapter(volume, progress);
        setAdapterTracking(true);

        AllPlayManager.getInstance().getCurrentSession().setVolume(progress);
        // The new progress becomes the baseline for the next step of the drag.
        this.volume = progress;
    }

    /**
     * Touch tracking reported through this callback does not change the dialog.
     */
    @Override
    public void onTouchTrackingChanged(boolean trackingTouch) {

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("AllPlayDeviceDialog", "onStartTrackingTouch");
        // Records the starting value as the scaling baseline before any progress events arrive
        // during the drag.
        volume = seekBar.getProgress();
        showGroupVolumeIfNeeded();
        setAdapterTracking(true);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the bar passes false to the list adapter, ending the suspended state set while
        // dragging.
        setAdapterTracking(false);
    }

    @Override
    public void show() {
        Log.d("AllPlayDeviceDialog", "show()");
        // Loads the bar from the session before the dialog appears, so it opens showing the
        // current volume.
        if (AllPlayManager.getInstance().hasActiveZone() && AllPlayManager.getInstance().getCurrentSession() != null) {
            volumeBar.setMax(AllPlayManager.getInstance().getCurrentSession().getMaxVolume());
            volumeBar.setProgress(AllPlayManager.getInstance().getCurrentSession().getVolume());
        }
        super.show();
        // The device list is set up after super.show; because setMode posts its work, the adapter
        // is installed on a later pass of the main loop.
        setMode(Mode.AllPlayDevices);
    }

    /**
     * Playback events do not change what the dialog shows.
     */
    @Override
    public void playbackStarted() {
    }

    @Override
    public void playbackRefreshed() {
    }
}
