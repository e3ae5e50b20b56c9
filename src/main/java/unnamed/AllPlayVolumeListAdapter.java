/*
 * Lists the players of the session's current zone, each row showing a name and a volume seek bar,
 * and keeps volumes in sync both ways. A user drag applies the volume to the player when its
 * volume is enabled and forwards it to VolumeListener. Player volume callbacks update a cache
 * keyed by player ID and move the bar unless the user is pressing it or updates are suspended. Row
 * holders live in view tags, and findViewHolder scans only the visible ListView children, so rows
 * off screen pick up cached volumes when getView rebinds them.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.qce.allplay.clicksdk.AllPlayVolumeSeekBar;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AllPlayVolumeListAdapter extends DeviceListAdapter implements
        AllPlayVolumeSeekBar.a {

    private ListView listView           = null;
    /**
     * While true, volume callbacks from players are ignored and the bars' touch is switched off.
     */
    private boolean  volumeSuspended    = false;
    /**
     * Last known volume per player ID. It survives row recycling, and getView restores bars from
     * it.
     */
    private final Map<String, Integer> playerVolumes;

    private final VolumeListener           listener;
    /**
     * Number of seek bars currently being dragged.
     */
    private Integer                        touchCount = 0;

    /**
     * Volume listener
     */
    interface VolumeListener {
        void onUserVolumeChanged(Player player, int volume);

        void onTouchTrackingChanged(boolean trackingTouch);
    }

    /**
     * View holder
     */
    class VolumeViewHolder implements SeekBar.OnSeekBarChangeListener {
        /**
         * Reassigned by setPlayer when a recycled row is bound to another player.
         */
        private Player                player;
        private TextView              nameView;
        private AllPlayVolumeSeekBar volumeBar;

        public VolumeViewHolder(Player player, View view) {
            this.player = player;
            this.nameView = (TextView) view
                    .findViewById(R.id.allplay_device_name);
            this.volumeBar = (AllPlayVolumeSeekBar) view
                    .findViewById(R.id.allplay_device_volume_bar);
        }

        /**
         * Ignored when the player's volume is disabled, so a drag on a disabled bar changes
         * nothing on the device.
         */
        private void applyVolume(int volume) {
            Log.v("AllPlayVolumeListAdapter",
                    "setVolume(" + player.getDisplayName() + ", " + volume
                            + ")");
            if (player.isVolumeEnabled()) {
                player.setVolume(volume);
            }
        }

        /**
         * A disabled bar is also dimmed by dropping its progress drawable's alpha from 255 to 100.
         */
        private void updateEnabledState() {
            boolean enabled = player.isVolumeEnabled();
            Log.d("AllPlayVolumeListAdapter",
                    "updatePlayerVolumeEnabled with enabled " + enabled
                     + " for player " + player.getDisplayName());
            volumeBar.setEnabled(enabled);
            if (enabled) {
                volumeBar.getProgressDrawable().setAlpha(255);
            }
            else {
                volumeBar.getProgressDrawable().setAlpha(100);
            }
        }

        public Player getPlayer() {
            return player;
        }

        /**
         * Skipped for players with volume disabled, so their bar keeps the value set in bind.
         */
        void setVolumeProgress(int progress) {
            if (player.isVolumeEnabled()) {
                this.volumeBar.setProgress(progress);
            }
        }

        public void setPlayer(Player player) {
            this.player = player;
        }

        void setTouchEnabled(boolean enabled) {
            volumeBar.a(enabled);
        }

        /**
         * The max is set before the progress, so a volume above the old maximum is not clamped.
         */
        public void bind() {
            this.nameView.setText(player.getDisplayName());

            this.volumeBar.setMax(player.getMaxVolume());
            this.volumeBar.setProgress(player.getVolume());
            this.volumeBar.setOnSeekBarChangeListener(this);

            updateEnabledState();
        }

        int getVolumeProgress() {
            return this.volumeBar.getProgress();
        }

        boolean isSeekBarPressed() {
            return this.volumeBar.isPressed();
        }

        /**
         * Only user drags are handled, so setProgress calls from volume callbacks are not sent
         * back to the player.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (fromUser) {
                applyVolume(progress);

                if (listener != null) {
                    listener.onUserVolumeChanged(this.player, progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            updateTouchCount(true);
        }

        /**
         * The final position is applied and reported once more when the drag ends, even if it
         * equals the last progress value.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            applyVolume(seekBar.getProgress());

            if (listener != null) {
                listener.onUserVolumeChanged(this.player, seekBar.getProgress());
            }

            updateTouchCount(false);
        }
    };

    /**
     * The list is empty when the session has no current zone, and it is not rebuilt when the zone
     * changes.
     */
    public AllPlayVolumeListAdapter(Context context, ListView listView, VolumeListener listener) {
        super(context);

        this.listView = listView;

        this.listener = listener;

        List<Object> items = new ArrayList<Object>();
        if (session.getCurrentZone() != null)
            items.addAll(session.getCurrentZone().getPlayers());

        setItems(items);

        this.playerVolumes = new HashMap<String, Integer>();
    }

    @Override
    public void playbackRefreshed() {
    }

    /**
     * Callbacks that arrive while suspended are dropped, not cached, so the cache can lag until
     * the next callback.
     */
    @Override
    public void volumeStateChanged(Player player) {
        if (!volumeSuspended) {
            setPlayerVolume(player, player.getVolume());
        }
    }

    @Override
    public void zoneChanged(Zone zone) {
    }

    @Override
    public void zonesUpdated(List<Zone> zones) {
    }

    @Override
    public void playbackStarted() {
    }

    @Override
    public void interruptibleChanged(Player source, boolean interruptible) {
    }

    /**
     * The listener hears only transitions near zero. For example, 0→1 reports true, 1→2 reports
     * nothing, 2→1 reports true again, and 1→0 reports false.
     */
    void updateTouchCount(boolean inc) {
        synchronized (touchCount) {
            if (inc) {
                touchCount++;
            }
            else {
                touchCount--;
            }

            if ((touchCount <= 1) && (listener != null)) {
                listener.onTouchTrackingChanged(touchCount > 0);
            }
        }
    }

    @Override
    public void volumeEnabledChanged(Player player, boolean enabled) {
    }

    @Override
    public void partyModeChanged(Player player, boolean partyMode) {
    }

    @Override
    public void inputSelectorChanged(Player player, String inputSelector) {
    }

    /**
     * Only rows currently on screen get their touch state changed.
     */
    @Override
    public void setVolumeSuspended(boolean volumeSuspended) {
        if (volumeSuspended != this.volumeSuspended) {
            this.volumeSuspended = volumeSuspended;

            Zone zone = session.getCurrentZone();
            if (zone != null) {
                for (Player player : zone.getPlayers()) {
                    VolumeViewHolder holder = findViewHolder(player);

                    if (holder != null) {
                        holder.setTouchEnabled(!volumeSuspended);
                    }
                }
            }
        }
    }

    /**
     * The cache is updated even when the player has no visible row, so a later getView shows this
     * value. A bar under the user's finger is not moved.
     */
    void setPlayerVolume(Player player, int volume) {
        if (player != null) {
            VolumeViewHolder holder;
            playerVolumes.put(player.getID(), volume);

            holder = findViewHolder(player);
            if (holder != null && !holder.isSeekBarPressed()) {
                holder.setVolumeProgress(volume);
            }
        }
    }

    /**
     * Returns -1 when the player is null or has no visible row.
     */
    int getPlayerProgress(Player player) {
        if (player != null) {
            VolumeViewHolder holder = findViewHolder(player);

            if (holder != null) {
                return holder.getVolumeProgress();
            }
        }
        return -1;
    }

    boolean isPlayerPressed(Player player) {
        if (player != null) {
            VolumeViewHolder holder = findViewHolder(player);

            if (holder != null) {
                return holder.isSeekBarPressed();
            }
        }
        return false;
    }

    /**
     * Linear scan over visible children, matched by Player.equals. Returns null for rows off
     * screen.
     */
    VolumeViewHolder findViewHolder(Player player) {
        for (int i = 0; i < listView.getChildCount(); ++i) {
            View child = listView.getChildAt(i);

            if (child != null && child.getTag() instanceof VolumeViewHolder) {
                VolumeViewHolder holder = (VolumeViewHolder) child.getTag();

                if (holder.getPlayer().equals(player)) {
                    return holder;
                }
            }
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object item = items.get(position);
        View view = convertView;
        Player player = null;

        if (item instanceof Player) {
            player = (Player) item;
        }

        // Inflate the view
        VolumeViewHolder holder;

        // A convertView is reused only if its tag holds a VolumeViewHolder. Otherwise a new row is
        // inflated.
        if (view == null || !(view.getTag() instanceof VolumeViewHolder)) {
            view = inflater.inflate(
                    R.layout.all_play_list_item_device_volume, parent, false);

            holder = new VolumeViewHolder(player, view);
            view.setTag(holder);
        } else {
            holder = (VolumeViewHolder) view.getTag();
            holder.setPlayer(player);
        }

        holder.bind();

        // The first time a player is shown, its current volume seeds the cache.
        if (!playerVolumes.containsKey(player.getID())) {
            playerVolumes.put(player.getID(), player.getVolume());
        }

        // The cached value overrides the progress that bind just read from the player.
        holder.setVolumeProgress(playerVolumes.get(player.getID()));

        return view;
    }

}
