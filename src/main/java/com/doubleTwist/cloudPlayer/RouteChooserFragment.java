/*
 * MediaRouter callbacks refresh the route list only while the chooser dialog is open, since update
 * returns early while names is null. onOptionsItemSelected builds the adapter, fills it and shows
 * the dialog. Picking a row selects the route at the same index, and dismissing the dialog drops
 * the adapter again.
 */
package com.doubleTwist.cloudPlayer;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * The output chooser of the action bar. While its activity is started it keeps a discovery
 * request for the routes that take remote playback, so the route providers search. Its menu item
 * lists MediaRouter's routes, this device first, and selects the one picked; while the list shows,
 * the volume keys set the volume of the selected route. (The mediarouter library's own chooser
 * button needs the androidx activity and menu classes, which the app's activities do not use.)
 */
public class RouteChooserFragment extends Fragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
	private final MediaRouteSelector selector = new MediaRouteSelector.Builder()
			.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
	/**
	 * Kept index for index in step with names, so a dialog row's position picks its route.
	 */
	private final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
	private MediaRouter router;
	private ArrayAdapter<String> names = null;

	private final MediaRouter.Callback callback = new MediaRouter.Callback() {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			update();
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			update();
		}

		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			update();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		router = MediaRouter.getInstance(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		// The discovery flag keeps route discovery going while this callback is registered;
		// removing it in onStop ends discovery.
		router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	@Override
	public void onStop() {
		router.removeCallback(callback);
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.routes, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.route_chooser)
			return super.onOptionsItemSelected(item);
		// A new adapter is made for each opening; add and clear on an ArrayAdapter notify the
		// dialog, so route changes appear while it is open.
		names = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice);
		update();
		new AlertDialog.Builder(getActivity()).setTitle(R.string.route_chooser)
				.setSingleChoiceItems(names, routes.indexOf(router.getSelectedRoute()), this)
				.setOnKeyListener(this)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// With names null, later callbacks leave the lists alone.
						names = null;
					}
				}).show();
		return true;
	}

	/**
	 * Lists this device and the enabled remote playback routes.
	 */
	private void update() {
		if (names == null)
			return;
		routes.clear();
		names.clear();
		// This device is always row 0.
		routes.add(router.getDefaultRoute());
		names.add(getString(R.string.route_this_device));
		for (MediaRouter.RouteInfo route : router.getRoutes()) {
			// The default route is already row 0; disabled routes and routes without remote
			// playback are left out.
			if (!route.isDefault() && route.isEnabled() && route.matchesSelector(selector)) {
				routes.add(route);
				names.add(route.getName());
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		routes.get(which).select();
		dialog.dismiss();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		MediaRouter.RouteInfo route = router.getSelectedRoute();
		// When this device is selected, or for any other key, returning false leaves the key to
		// the dialog and the system.
		if (route.isDefault() || (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN))
			return false;
		// Both press and release are consumed, but only the press changes the volume, by one step
		// up or down.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			route.requestUpdateVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
		return true;
	}
}
