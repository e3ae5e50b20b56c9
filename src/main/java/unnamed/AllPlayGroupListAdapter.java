/*
 * Builds a checklist of AllPlay players for creating a new group or editing an existing zone. Row
 * 0 is an instruction row and every later row is a player with a checkbox. selectedPlayers maps
 * player IDs to their checked state: initSelection seeds it, pruneSelection keeps it in step with
 * the current players, and checkbox clicks update it. Each change reports the number of checked
 * players to the SelectionListener. Player and zone callbacks reload the players on the main
 * thread, and getSelectedPlayers returns the final choice.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AllPlayGroupListAdapter extends DeviceListAdapter {
	interface SelectionListener {
		void onSelectionCountChanged(int count);
	}
	/**
	 * Receives the checked count after the initial setup, after each reload and after each toggle.
	 */
	private final SelectionListener selectionListener;
	/**
	 * A non-null zone means an existing group is being edited; null means a new group is being
	 * created.
	 */
	private Zone zone;  //if we're editing a group
    /**
     * Keys are player IDs, values are checked states. After each pruneSelection there is exactly
     * one entry per listed player.
     */
    private Map<String, Boolean> selectedPlayers;
    public AllPlayGroupListAdapter(Context context, Zone zone, SelectionListener selectionListener) {
		super(context);
		this.selectionListener = selectionListener;
		this.zone = zone;
		List<Object> items = new ArrayList<Object>();
		items.addAll(AllPlayManager.getInstance().getPlayers());
		setItems(items);
		initSelection();
	}
	private void initSelection() {
		selectedPlayers = new HashMap<String, Boolean>();
		List<String> groupPlayersNotMyDevice = new ArrayList<String>();
		List<String> myPlayer = new ArrayList<String>();
        // When editing, every player of the zone starts checked.
        if(zone != null) {
			List<Player> allPlayers = zone.getPlayers();
			for(Player player : allPlayers) {
				groupPlayersNotMyDevice.add(player.getID());
			}
        } else {
			// When creating a group, the current zone's player starts checked only if there is an
			// active zone with exactly one player, so a new group starts from the speaker already
			// in use.
			if (AllPlayManager.getInstance().hasActiveZone()) {
				Zone defaultZone = session.getCurrentZone();
				if(defaultZone != null && defaultZone.getPlayers().size() == 1) {
					myPlayer.add(defaultZone.getPlayers().get(0).getID());
				}
			}			
        }
		// Every listed player gets an entry, true or false, so countSelected and getView can read
		// the map without missing keys.
		for (Object item : items) {
            if (item instanceof Player) {
				Player player = (Player) item;
				if ((groupPlayersNotMyDevice.size() > 0 && groupPlayersNotMyDevice.contains(player.getID())) || 
						(myPlayer.size() > 0 && myPlayer.contains(player.getID()))) { //this is part of the group
					selectedPlayers.put(player.getID(), true);
				} else {
					selectedPlayers.put(player.getID(), false);
				}
            }
        }
		if(selectionListener != null) {
			selectionListener.onSelectionCountChanged(countSelected());
		}
	}
	private void refreshList() {
		List<Object> items = new ArrayList<Object>();
		items.addAll(AllPlayManager.getInstance().getPlayers());
		refreshItems(items);
	}
	/**
	 * Brings the map in line with the current items: new players are added unchecked and entries
	 * for players no longer listed are removed. For example, {A: true, B: false} with players B
	 * and C becomes {B: false, C: false}, and the count drops from 1 to 0.
	 */
	private void pruneSelection() {
		List<String> ids = new ArrayList<String>();
		for (Object item : items) {
            if (item instanceof Player) {
				Player player = (Player) item;			
				if (!selectedPlayers.containsKey(player.getID())) {
					selectedPlayers.put(player.getID(), false);
				}
				ids.add(player.getID());
            }
        }
		// Removal goes through the iterator because changing the map directly while looping over
		// it would throw ConcurrentModificationException.
		Iterator<?> it = selectedPlayers.entrySet().iterator();
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String,Object> pairs = (Map.Entry<String,Object>)it.next();
			if(!ids.contains(pairs.getKey())) {
				it.remove();
			}
		}
	}	
	/**
	 * Counts the entries whose value is true; an empty map gives 0.
	 */
	private int countSelected() {
		Iterator<?> it = selectedPlayers.entrySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String,Object> pairs = (Map.Entry<String,Object>)it.next();
			if (((Boolean)pairs.getValue()).booleanValue()) {
				i++;
			}
		}
		return i;
	}
	@Override
	public void volumeStateChanged(Player p) {
		
	}
	@Override
	public void inputSelectorChanged(Player p, String inputSelector) {
		refreshList();
	}
	@Override
	public void interruptibleChanged(Player p, boolean isInterruptible) {
		refreshList();
	}
	@Override
	public void zoneChanged(Zone z) {
		refreshList();
	}
	@Override
	protected void setItems(List<Object> items) {
		List<Object> newItems = new ArrayList<Object>();
		// Unlike the device list, there is no this-device row: position 0 is the instruction row
		// and players follow.
		newItems.add(null);  //first element is always dummy (instructions)
		newItems.addAll(items);
		this.items = newItems;
	}
	@Override
	public void volumeEnabledChanged(Player p, boolean isVolumeEnabled) {		
	}
	@Override
	protected void refreshItems(final List<Object> items ) {
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
        	@Override
            public void run() {
                // Listeners are told the old data is invalid before the items are swapped.
                notifyDataSetInvalidated();
                setItems(items);
                // Pruning must come after setItems, because it reads the new items to decide which
                // IDs to keep.
                pruneSelection();
                if(selectionListener != null) {
                    selectionListener.onSelectionCountChanged(countSelected());
                }
                notifyDataSetChanged();
            }
        });
    }
	@Override
	public void playbackStarted() {
		refreshList();
	}
	@Override
	public void partyModeChanged(Player p, boolean isPartyMode) {
		refreshList();
	}
	@Override
	public void zonesUpdated(List<Zone> newZones) {
		refreshList();
	}
	@Override
	public void playbackRefreshed() {
		refreshList();
	}
	/**
	 * Returns the checked players in list order. A player is included only if the map holds true
	 * for its ID, so players missing from the map are left out.
	 */
	List<Player> getSelectedPlayers() {
		synchronized (this) {
			List<Player> ret = new ArrayList<Player>();
			for (Object item : items) {
				if(item instanceof Player) {
					Player player = (Player)item;
					if(player != null && selectedPlayers.containsKey(player.getID()) && selectedPlayers.get(player.getID())) {
						Log.e("AllPlayGroupListAdapter", "player selected = " + player.getDisplayName());
						ret.add(player);
					}
				}
			}
			return ret;	
		}
	}	
	
	class InstructionHolder {
		private TextView instructionView;
		public InstructionHolder(View view) {
			instructionView = (TextView)view.findViewById(R.id.allplay_instruction);
			view.setTag(this);
		}
		public TextView getInstructionView() {
			return instructionView;
		}
	}
	/**
	 * Holds the player the row was built for, so the click handlers update that player's map entry
	 * and getView can tell whether a recycled view belongs to a different player.
	 */
	class PlayerRowHolder {
		private Player player;
		private CheckBox checkBox;
		private TextView nameView;
		public PlayerRowHolder(Player player, View view) { 
			this.player = player;
			nameView = (TextView)view.findViewById(R.id.allplay_device_name);
			checkBox = (CheckBox)view.findViewById(R.id.allplay_device_checkbox);
            view.setTag(this);
		}
		public Player getPlayer() {
			return player;
		}
		public CheckBox getCheckBox() {
			return checkBox;
		}
		public TextView getNameView() {
			return nameView;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = items.get(position);
		Player player = null;
		if (item instanceof Player) {
			player = (Player) item;
		}
		PlayerRowHolder playerRow = null;
		InstructionHolder instructionHolder = null;
		Object tag = null;
		if(player != null) {
			// A player row is reused only if its holder belongs to the same player; otherwise a
			// new view is inflated, so a recycled checkbox never carries another player's state.
			boolean makeNewRow = convertView == null || !(convertView.getTag() instanceof PlayerRowHolder) || !((PlayerRowHolder)convertView.getTag()).getPlayer().equals(player);
            if (makeNewRow) {
        		convertView = inflater.inflate(R.layout.all_play_list_item_device_in_group, null, false);
            	playerRow = new PlayerRowHolder(player, convertView);
				tag = playerRow;
			} else {
				tag = convertView.getTag();
			}
        } else if(player==null && (convertView == null || !(convertView.getTag() instanceof InstructionHolder))) {
        	// The null item gets the instruction layout, and a view already tagged with an
        	// InstructionHolder is reused as is.
        	convertView = inflater.inflate(R.layout.all_play_list_item_group_instruction, null, false);
        	instructionHolder = new InstructionHolder(convertView);
			tag = instructionHolder;
        } else {
        	tag = convertView.getTag();        	
        }
		if(tag instanceof PlayerRowHolder) {
			final PlayerRowHolder row = (PlayerRowHolder) tag;
			row.getNameView().setText(player.getDisplayName());
			// Tapping the name toggles the checkbox by hand and then records the new state, the
			// same as a direct checkbox tap.
			row.getNameView().setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
					row.getCheckBox().setChecked(!row.getCheckBox().isChecked());
					if (row.getPlayer() != null && row.getPlayer() instanceof Player) {
						Player p = row.getPlayer();
						boolean selected = row.getCheckBox().isChecked();
						selectedPlayers.put(p.getID(), selected);
						if(selectionListener != null) {
							selectionListener.onSelectionCountChanged(countSelected());
						}
					}
				}
			});
			// By the time this click listener runs, the checkbox has already toggled itself, so
			// its current state is stored as is.
			row.getCheckBox().setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
					if (row.getPlayer() != null && row.getPlayer() instanceof Player) {
						Player p = row.getPlayer();
						boolean selected = row.getCheckBox().isChecked();
						selectedPlayers.put(p.getID(), selected);
						if (selectionListener != null) {
							selectionListener.onSelectionCountChanged(countSelected());
						}
					}
				}
			});
			// The checkbox is restored from the map on each bind; a player with no entry keeps
			// whatever state the view already had.
			if(player instanceof Player && selectedPlayers.containsKey(player.getID())) {
				Boolean selected = selectedPlayers.get(player.getID());
				row.getCheckBox().setChecked(selected);
			}
		} else if(tag instanceof InstructionHolder) {
			// When editing, the instruction names what the zone is playing; when creating, it
			// shows the create-group text.
			if(zone != null) {
				String instruction = null;
				String name = null;
				boolean useDefault = false;
				// The same now-playing rule as in the device list applies: the playlist must
				// exist, have a current item, belong to this controller and have an index of 0 or
				// more.
				if(zone.getPlaylist() != null && zone.getPlaylist().getCurrentItem() != null && zone.getPlaylist().isMine() && zone.getPlaylist().getIndexPlaying() >= 0) { //not nothing playing
					name = zone.getPlaylist().getCurrentItem().getChannel(); 
					// An empty or null channel falls back to the title, with the artist added when
					// present; an empty title gives the default edit instructions.
					if (name == null || name.length() == 0) {
						name = zone.getPlaylist().getCurrentItem().getTitle();
						if (name != null && name.length() > 0) {
							String artist = zone.getPlaylist().getCurrentItem().getArtist();
							if (artist != null && artist.length() > 0) {
								name += " - " + artist;
							}
						} else {
							useDefault = true;
						}
					}
				} else {
					useDefault = true;
				}
				if (useDefault) {
					((InstructionHolder)tag).getInstructionView().setText(context.getString(R.string.allplay_edit_group_instructions));
				} else {				
					instruction = context.getString(R.string.allplay_please_select_from_allplay, name);
					((InstructionHolder)tag).getInstructionView().setText(instruction);
				}
			} else {
				((InstructionHolder)tag).getInstructionView().setText(context.getString(R.string.allplay_create_group_instructions));
			}
		}
		return convertView;
	}
}
