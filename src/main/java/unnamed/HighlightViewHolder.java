/*
 * Tints a list row to mark it as highlighted and restores its own background afterwards.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HighlightViewHolder extends RecyclerView.ViewHolder implements Highlightable {
    /**
     * Runs after super sets itemView, keeping the layout's background for clearHighlight.
     */
    protected final Drawable defaultBackground = itemView.getBackground();

    public HighlightViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void highlight() {
        int color = ThemeAttrs.resolveThemeAttr(itemView.getContext(), R.attr.colorAccent, 0);
        // An unresolved accent (0) falls back to black at alpha 32 of 255; otherwise the accent is
        // used at 10% alpha.
        final int backgroundColor = color == 0
                ? Color.argb(32, 0, 0, 0)
                : ColorTools.adjustAlpha(color, 0.10f);
        itemView.setBackgroundColor(backgroundColor);
    }

    @Override
    public void clearHighlight() {
        itemView.setBackground(defaultBackground);
    }
}
