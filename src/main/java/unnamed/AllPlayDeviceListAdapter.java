/*
 * Builds the rows of a list for picking where playback goes: one instruction row, an optional row
 * for this device, then one row per zone from AllPlayManager. setItems lays out that order.
 * getView binds each row type to a recycled view holder and marks the current session zone as
 * selected. Clicking a playable row runs ApplyZoneTask, which activates the zone in the background
 * while a progress dialog shows, then calls the RefreshListener. Player and zone callbacks rebuild
 * the zone list through the inherited refreshItems.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.List;

class AllPlayDeviceListAdapter extends DeviceListAdapter {
	
	private final ZoneClickListener zoneClickListener;
	private final RefreshListener refreshListener;
	private static String TAG = "AllPlayDeviceListAdapter";
	/**
	 * Java runs field initializers after super(context), so getColumnCount can read context here;
	 * the column count (1 or 2) becomes the item's kind, which setIcon later compares with 2 to
	 * pick a tablet or phone icon.
	 */
	private final DeviceItem thisDeviceItem = new DeviceItem(getColumnCount());
	interface RefreshListener {
		void onRefresh();
	}
	interface ZoneClickListener {
		void onZoneClicked(Zone zone);
	}
	public AllPlayDeviceListAdapter(Context context, ZoneClickListener zoneClickListener, RefreshListener refreshListener) {
		super(context);
		List<Object> items = new ArrayList<Object>();
		items.addAll(AllPlayManager.getInstance().getZones());
		setItems(items);
		this.zoneClickListener = zoneClickListener;
		this.refreshListener = refreshListener;
	}
	@SuppressLint("NewApi")
	private void executeTask(AsyncTask<Void, Void, Void> task) {
		// An AsyncTask can only be run once, so only a task still in the PENDING state is started;
		// a task that already ran is ignored.
		if (task != null && task.getStatus() == AsyncTask.Status.PENDING) {
			// From Honeycomb on, the thread pool executor is named explicitly so apply tasks run
			// in parallel rather than queuing on the serial default executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			} else {
				task.execute();
			}
		}
	}
	private void refreshList() {
		List<Object> items = new ArrayList<Object>();
		items.addAll(AllPlayManager.getInstance().getZones());
		refreshItems(items);
	}
	private int getColumnCount() {
		// The size bits of screenLayout are masked out and compared with the large and xlarge
		// constants.
		boolean isXLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean isLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		// For example, a large-screen tablet gets 2, so thisDeviceItem shows the tablet icon, and
		// a normal phone screen gets 1.
		return isXLarge || isLarge ? 2 : 1;
	}

	/**
	 * Holder for a zone with more than one player; the view it builds has an edit button but no
	 * external-source view, so externalSourceView stays null for group rows.
	 */
	class GroupViewHolder extends RowHolder {
		protected ImageButton editButton;
		public GroupViewHolder(View view) {
			super();
			nameView = (CheckedTextView)view.findViewById(R.id.allplay_device_name);
			iconView = (ImageView)view.findViewById(R.id.allplay_device_icon);
			layoutView = (LinearLayout)view.findViewById(R.id.allplay_device_layout);
			editButton = (ImageButton)view.findViewById(R.id.allplay_edit_group_button);
			view.setTag(this);
		}
		public ImageButton getEditButton() {
			return editButton;
		}
	}
	class DeviceHolder extends RowHolder {
		public DeviceHolder(View view) {
			super();
			nameView = (CheckedTextView)view.findViewById(R.id.allplay_device_name);
			iconView = (ImageView)view.findViewById(R.id.allplay_device_icon);
			externalSourceView = (TextView)view.findViewById(R.id.allplay_external_source);
			layoutView = (LinearLayout)view.findViewById(R.id.allplay_device_layout);
			view.setTag(this);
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
	 * Base holder shared by group and device rows, so getView can set the selection and the name
	 * colour without knowing the row type.
	 */
	class RowHolder {
		protected CheckedTextView nameView;
		protected ImageView iconView;
		protected TextView externalSourceView;
		protected LinearLayout layoutView;
		public void setSelected(boolean selected) {
			nameView.setChecked(selected);
			// The selected row gets a checked name and a blue background; all other rows are reset
			// to white because views are recycled.
			layoutView.setBackgroundColor(selected ? nameView.getResources().getColor(R.color.allplay_blue) : nameView.getResources().getColor(R.color.allplay_white));
		}
		public TextView getExternalSourceView() {
			return externalSourceView;
		}
		public ImageView getIconView() {
			return iconView;
		}
		public CheckedTextView getNameView() {
			return nameView;
		}
	}
	/**
	 * Makes one zone active on a worker thread. A null zone stands for the this-device row.
	 */
	class ApplyZoneTask extends AsyncTask<Void, Void, Void> {
		Zone zone = null;
		ApplyZoneTask(Zone zone) {
			this.zone = zone;
		}
		private ProgressDialog dialog;
		private long startTime;
		protected Void applyZone(Void... params) {
			AllPlayManager.getInstance().setZoneActive(zone, true);
			// The check uses the startTime taken in onPreExecute. If activation took under a
			// second, the thread sleeps a full 1000 ms rather than only the remainder; for
			// example, 200 ms of work gives about 1200 ms in all.
			if (System.currentTimeMillis() - startTime < 1000) {
				//keep the progress spinner visible for at least one second
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.e(TAG, "onPostExecute - " + e);
				}
			}
			return null;
		}
		protected void finishApply(Void result) {
			try {
				// Dismissal errors, such as a dialog whose window is gone, are logged so that the
				// refresh below still runs.
				dialog.dismiss();
			} catch (Exception ex) {
				Log.e(TAG, "[onPostExecute] " + ex.toString());
			}
			// refreshListener is non-null here because the row click only starts this task when
			// the listener is set.
			refreshListener.onRefresh();
		}
		@Override
		protected Void doInBackground(Void... params) {
			return applyZone(params);
		}
		@Override
		protected void onPostExecute(Void result) {
			finishApply(result);
        }
        protected void onPreExecute() {
			//show progress spinner
			try {
		    	// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses
		    	// it.
		    	dialog = new ProgressDialog(context); 
				dialog.setCancelable(false);
				dialog.setMessage(context.getString(R.string.allplay_please_wait));
				dialog.show();
			} catch (Exception ex) {
				Log.e(TAG, "[onPreExecute] " + ex.toString());
			}
			// startTime is set even if the dialog failed to show, so the minimum-time check in
			// applyZone still works.
			startTime = System.currentTimeMillis();
		}         
	}
	@Override
	public void volumeStateChanged(Player p) {
		
	}
	/**
	 * Input, interruptible, zone and playback changes all reload the zone list so that names,
	 * colours and selection stay current; the volume callbacks do nothing.
	 */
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
	void setIcon(Object item, ImageView iconView) {
		// Zones get a TV or speaker icon depending on video support. Any other item is treated as
		// a DeviceItem, so this must not be called with the null instruction item.
		if(item instanceof Zone) {
			if(((Zone)item).isVideoSupported()) {
				iconView.setImageResource(R.drawable.icon_allplay_tv);
			} else {
				iconView.setImageResource(R.drawable.icon_allplay_speaker);
			}
		} else {
			if (((DeviceItem)item).getKind() == 2) {
				iconView.setImageResource(R.drawable.icon_allplay_android_tablet);
			} else {
				iconView.setImageResource(R.drawable.icon_allplay_android_phone);
			}
		}
	}
	
	@Override
	protected void setItems(List<Object> items) {
		List<Object> newItems = new ArrayList<Object>();
		// Position 0 is always null, and getView draws the instruction row for it.
		newItems.add(null);  //first element is always dummy (instructions)
		// The this-device row is added only while the internal controller is enabled, so zone
		// positions shift by one depending on that state.
		if (AllPlayControllerInternal.getInstance().isEnabled()) {
			newItems.add(thisDeviceItem);
		}
		newItems.addAll(items);
		this.items = newItems;
	}
	@Override
	public void volumeEnabledChanged(Player p, boolean isVolumeEnabled) {		
	}
	@Override
	public void playbackStarted() {
		refreshList();
	}
	@Override
	public void partyModeChanged(Player p, boolean isPartyMode) {
		refreshList();
	}
	/**
	 * Uses the zone list passed in by the callback instead of asking AllPlayManager again.
	 */
	@Override
	public void zonesUpdated(List<Zone> newZones) {
		List<Object> items = new ArrayList<Object>();
		items.addAll(newZones);
		refreshItems(items);
	}
	@Override
	public void playbackRefreshed() {
		refreshList();
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row type follows from the item: null is the instruction row, a zone with more than one
		// player is a group row, and any other zone or the DeviceItem is a device row.
		Object item = items.get(position);
		boolean isInstructionRow = item == null;
		boolean isGroup = false;
		Zone zone = null;
		List<Player> players = null;
		if(item instanceof Zone) {
			zone = (Zone)item;
			players = zone.getPlayers();
		}
		if(players != null && players.size() > 1) {
			isGroup = true;
		}
		// The session's current zone drives both the selection highlight and the now-playing text
		// of the instruction row.
		Zone defaultZone = session.getCurrentZone();
		RowHolder row = null;
		if (isGroup) {
			//zone with more than one player: show it as a group row
			if(convertView != null && convertView.getTag() instanceof  GroupViewHolder) {
				// A recycled view is reused only if its tag is a holder of the same type;
				// otherwise a fresh layout is inflated.
				row = (GroupViewHolder)convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.all_play_list_item_group, parent, false);
				row = new GroupViewHolder(convertView);
			}
			convertView.measure(convertView.getWidth(), convertView.getHeight());
			String name = zone.getDisplayName();
			row.getNameView().setText(name);
			// Colour and icon are reset on every bind because a recycled view may still carry the
			// grey or disabled look of a non-interruptible zone.
			row.getNameView().setTextColor(context.getResources().getColor(R.color.allplay_black)); //default color, changed below for non-interruptible zones
			row.getIconView().setImageResource(R.drawable.icon_allplay_speaker_group);
			// The edit button hands this group's zone to zoneClickListener, and does nothing if no
			// listener was given.
			final Zone finalZone = zone;
			((GroupViewHolder)row).getEditButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (zoneClickListener != null) {
						zoneClickListener.onZoneClicked(finalZone);
					}
				}
			});
		} else {
			if(isInstructionRow) {
				//instruction row: tell the user to make a selection
				InstructionHolder instructionHolder = null;
				// The instruction names what is playing only if the current zone's playlist
				// belongs to this controller and has an item playing; any missing piece falls back
				// to the default prompt.
				String instruction;
				if(convertView != null && convertView.getTag() instanceof InstructionHolder) {
					instructionHolder = (InstructionHolder)convertView.getTag();					
				} else {
					convertView = inflater.inflate(R.layout.all_play_list_item_select_instruction, null, false);
					instructionHolder = new InstructionHolder(convertView);
				}
				boolean useDefault = false;
				String name = null;
				if (defaultZone != null) {
					Playlist playlist = defaultZone.getPlaylist();
					if (playlist != null && playlist.isMine() && playlist.getIndexPlaying() >= 0) { //not nothing playing
						MediaItem mediaItem = playlist.getCurrentItem();
						if (mediaItem != null) {
							String channel = mediaItem.getChannel();
							// The channel name wins. Otherwise the title is used, with the artist
							// added when present, for example title "Song" and artist "Band" give
							// "Song - Band". An empty title falls back to the default prompt.
							if (channel != null && channel.length() != 0) {
								name = channel;
							} else {
								String title = mediaItem.getTitle();
								if (title != null && title.length() > 0) {
									name = title;
									String artist = mediaItem.getArtist();
									if (artist != null && artist.length() > 0) {
										name += " - " + artist;
									}
								} else{
									useDefault = true;
								}
							}
						} else {
							useDefault = true;
						}
					}
					else {
						useDefault = true;
					}
				} else {
					useDefault = true;
				}
				if (useDefault) {
					instructionHolder.getInstructionView().setText(context.getString(R.string.allplay_please_select_default));
				} else {
					instruction = context.getString(R.string.allplay_please_select_from_allplay, name);
					instructionHolder.getInstructionView().setText(instruction);
				}
				// The instruction row returns here, so it never gets the selection, the disabled
				// styling or the click handler below.
				return convertView;
            } else {
				if(convertView != null && convertView.getTag() instanceof DeviceHolder) {
					row = (DeviceHolder)convertView.getTag();
				} else {
					convertView = inflater.inflate(R.layout.all_play_list_item_device, null, false);
					row = new DeviceHolder(convertView);
				}
				String name = null;
				if (zone != null) {
					name = zone.getDisplayName();
				} else if (item instanceof DeviceItem) { 
					DeviceItem devItem = (DeviceItem)item;
					name = devItem.getDisplayName();
				}
				row.getNameView().setText(name);
				row.getNameView().setTextColor(context.getResources().getColor(R.color.allplay_black)); //default color, changed below for non-interruptible zones
				// The external source label is hidden by default and is only shown again further
				// down for non-interruptible zones.
				row.getExternalSourceView().setVisibility(View.GONE);
				setIcon(item, row.getIconView());
			}
		}		
		// With no current zone, the this-device row is highlighted. Otherwise the row whose item
		// equals the current zone is highlighted.
		if(defaultZone == null && item instanceof DeviceItem) {
			//this device is selected when there is no zone
			row.setSelected(true);
		} else { 
			row.setSelected(item.equals(defaultZone));
		}
		// A zone that cannot be interrupted is greyed out with a disabled icon, because another
		// source is playing on it.
		if(zone != null && !zone.isInterruptible()) {
			row.getIconView().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_allplay_speaker_disabled));
			// If there is no current stream, the generic content-source string from resources is
			// used.
			MediaItem currentStream = zone.getPlaylist().getCurrentItem();
			String source = context.getString(R.string.allplay_media_content_source);
			if(currentStream != null) {
				source = currentStream.getContentSource();
			}
			// Only device rows have an external source view, so group rows skip the source label.
			if(row instanceof DeviceHolder) {
				row.getExternalSourceView().setVisibility(View.VISIBLE);
				row.getExternalSourceView().setText("[" + AllPlayUtils.getSourceDisplayName(source, context) + "]");
				row.getExternalSourceView().setTextColor(context.getResources().getColor(R.color.allplay_text_disabled));
			}
			row.getNameView().setTextColor(context.getResources().getColor(R.color.allplay_text_disabled));
		}
		final Zone finalZone = zone;
		// The click handler is set on every bind, even for the already selected row, so tapping it
		// applies that zone again.
		convertView.setOnClickListener(new View.OnClickListener() {  //yes even when clicking on blue row...
			@Override
            public void onClick(View v) {
				if (refreshListener != null) {
					// This device (null zone) or an interruptible zone is applied; a
					// non-interruptible zone instead opens an alert naming the source that holds
					// it.
					if(finalZone == null || finalZone.isInterruptible()) {
						executeTask(new ApplyZoneTask(finalZone));
					} else {
						MediaItem currentStream = finalZone.getPlaylist().getCurrentItem();
						String source = context.getString(R.string.allplay_media_content_source);
						if(currentStream != null) {
							source = currentStream.getContentSource();
						}
						AllPlayAlertDialog allplayAlertDialog = new AllPlayAlertDialog(context, context.getString(R.string.dialog_interruptible_title, AllPlayUtils.getSourceDisplayName(source, context)), context.getString(R.string.dialog_interruptible_message, finalZone.getDisplayName(), AllPlayUtils.getSourceDisplayName(source, context)));
						allplayAlertDialog.show();
					}
				}
            }
        });
		return convertView;
	}
}
