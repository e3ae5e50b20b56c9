package com.doubleTwist.cloudPlayer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import unnamed.BaseFragment;
import unnamed.BasePlayerActivity;
import unnamed.SongsFragment;

/**
 * The launcher: the song library, with a search box, filled by MediaLibraryService once the media
 * permission is granted, and the output chooser.
 */
public class HomeActivity extends BasePlayerActivity {
	private static final int REQ_MEDIA_PERMISSION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.fragmentContainer, new SongsFragment()).commit();
		if (getFragmentManager().findFragmentByTag("routes") == null)
			getFragmentManager().beginTransaction().add(new RouteChooserFragment(), "routes").commit();

		String[] permissions = getMediaPermissions();
		for (String permission : permissions) {
			if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, REQ_MEDIA_PERMISSION);
				return;
			}
		}
		MediaLibraryService.start(this);
	}

	private static String[] getMediaPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO };
		return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQ_MEDIA_PERMISSION || permissions.length == 0)
			return;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				// Without a rationale to show, the user chose "don't ask again".
				showPermissionError(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]), R.string.txt_media_permission);
				return;
			}
		}
		MediaLibraryService.start(this);
	}

	@Override
	public int getTitleResId() {
		return R.string.songs;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return onQueryTextChange(query);
			}

			@Override
			public boolean onQueryTextChange(String text) {
				BaseFragment fragment = (BaseFragment) getCurrentFragment();
				return fragment != null && fragment.setFilter(text);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
}
