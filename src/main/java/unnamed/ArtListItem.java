/*
 * Gives artwork list rows a view holder that adds nothing to AnimatedCursorAdapter.ViewHolder.
 */
package unnamed;

import android.view.View;

/**
 * A row of layout list_item_art: artwork, title, subtitle and the overflow icon.
 */
public class ArtListItem {

    public static class ViewHolder extends AnimatedCursorAdapter.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
