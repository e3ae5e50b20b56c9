/*
 * Shows one podcast's episodes under its title and artwork, taking everything from the starting
 * intent. onCreate adds the episode list fragment once, and playVideo hands a video episode to
 * another app.
 */
package com.doubleTwist.cloudPlayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import unnamed.ArtworkCache;
import unnamed.PodcastBaseActivity;
import unnamed.PodcastEpisodesFragment;

/**
 * One podcast's episodes (PodcastEpisodesFragment), opened from the podcast list with the extras
 * PodcastId, PodcastTitle, PodcastArtworkUri (the artwork, shown above the list) and, for a
 * podcast not subscribed to, PodcastDescription (shown over the episodes).
 */
public class PodcastEpisodesActivity extends PodcastBaseActivity {
	private static final String TAG = "PodcastEpisodesActivity";

	@Override
	public int getContentLayout() {
		return R.layout.podcast_episodes_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("PodcastTitle"));
		String artworkUri = intent.getStringExtra("PodcastArtworkUri");
		ImageView artwork = (ImageView) findViewById(R.id.appbar_image);
		// Without an artwork extra, the shared default artwork is shown.
		if (artworkUri != null)
			artwork.setImageURI(Uri.parse(artworkUri));
		else
			artwork.setImageDrawable(ArtworkCache.getInstance().getDefaultArtwork());
		// After recreation the fragment manager restores the fragment, so it is added only on a
		// fresh start; a missing PodcastId is passed as -1.
		if (savedInstanceState == null) {
			PodcastEpisodesFragment episodes = PodcastEpisodesFragment.newInstance(intent.getLongExtra("PodcastId", -1));
			if (intent.hasExtra("PodcastDescription"))
				episodes.setDescription(intent.getStringExtra("PodcastDescription"));
			getFragmentManager().beginTransaction().add(R.id.fragmentContainer, episodes).commit();
		}
	}

	/**
	 * Plays a video episode in a video player: its downloaded file, which the podcast provider
	 * serves, else the enclosure's URL.
	 */
	public void playVideo(Uri episodeUri) {
		Cursor c = getContentResolver().query(episodeUri, new String[] { "Location", "SourceUri", "Type" }, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		// A null Location means there is no downloaded file, so the feed's SourceUri is played;
		// otherwise the episode's own content URI is played, and the read-permission flag lets the
		// player open it.
		Uri uri = c.isNull(0) ? Uri.parse(c.getString(1)) : episodeUri;
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, c.getString(2)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		c.close();
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no player for " + uri);
		}
	}

	/**
	 * The now-playing bar under the list shows the episode as soon as the player has it; there is
	 * no other now-playing screen.
	 */
	public void showNowPlaying() {
	}
}
