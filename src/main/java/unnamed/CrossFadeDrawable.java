/*
 * Cross-fades between two drawables drawn in the same bounds. The first fades out and the second
 * fades in, both over the first third of progress. Both children use this drawable as their
 * callback, so their invalidations and scheduled runnables pass through it, and bounds, level and
 * state are forwarded to both. setProgress only affects the draw that follows it, because draw
 * then sets progress to null. Later draws keep the alphas the children were last given.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class CrossFadeDrawable extends Drawable implements Drawable.Callback {
    /**
     * A Float rather than a float, so that null can mean no progress is pending since the last
     * draw.
     */
    Float progress = 0.0f;
    Drawable first = null;
    Drawable second = null;
    int firstAlpha;
    /**
     * Scratch values shared by both halves of draw: they hold the first child's alpha, then are
     * overwritten with the second child's.
     */
    float firstFraction;

    public CrossFadeDrawable(Resources r, int firstId, Drawable second) {
       this(r.getDrawable(firstId), second);
    }

    public CrossFadeDrawable(Drawable first, Drawable second) {
        // Both children are mutated so the alpha and bounds set here do not change other users of
        // the same drawable resources.
        this.first = first.mutate();
        this.second = second.mutate();
        this.first.setCallback(this);
        this.second.setCallback(this);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Opacity comes from both children combined, because both are drawn.
        return Drawable.resolveOpacity(
            this.first.getOpacity(), this.second.getOpacity()
        );
    }

    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.progress != null) {
            // Worked: progress 0.2 gives 1 - 0.6 = 0.4, so alpha 102; from progress 1/3 onward the
            // first child clamps to 0.
            this.firstFraction = 1.0f - this.progress * 3.0f;
            this.firstFraction = Math.min(1.0f, Math.max(0.0f, this.firstFraction));
            this.firstAlpha = Math.round(this.firstFraction * 0xFF);
            this.first.setAlpha(this.firstAlpha);
        }

        this.first.setBounds(this.getBounds());
        this.first.draw(canvas);

        if (this.progress != null) {
            // The same progress 0.2 gives 0.6, so the second child gets alpha 153; it reaches full
            // alpha from 1/3 onward.
            this.firstFraction = this.progress * 3.0f;
            this.firstFraction = Math.min(1.0f, Math.max(0.0f, this.firstFraction));
            this.firstAlpha = Math.round(this.firstFraction * 0xFF);
        }

        if (this.second.isVisible()) {
            // A LayerDrawable is not drawn as a whole: each visible layer gets the alpha and the
            // full bounds and is drawn itself.
            if (this.second instanceof LayerDrawable) {
                LayerDrawable layer = (LayerDrawable)this.second;
                for (int i = 0; i < layer.getNumberOfLayers(); i += 1) {
                    Drawable subDrawable = layer.getDrawable(i);
                    if (subDrawable.isVisible()) {
                        if (this.progress != null) {
                            subDrawable.setAlpha(this.firstAlpha);
                        }
                        subDrawable.setBounds(this.getBounds());
                        subDrawable.draw(canvas);
                    }
                }
            } else {
                if (this.progress != null) {
                    this.second.setAlpha(this.firstAlpha);
                }
                this.second.setBounds(this.getBounds());
                this.second.draw(canvas);
            }
        }

        // Clearing progress means a redraw without a new setProgress leaves both children's alpha
        // as it is.
        this.progress = null;
    }

    @Override
    public int getIntrinsicHeight() {
        // The intrinsic size comes from the first child only.
        return this.first.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return this.first.getIntrinsicWidth();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        this.invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        this.scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        this.unscheduleSelf(what);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        this.first.setBounds(bounds);
        this.second.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        boolean firstChanged = this.first.setLevel(level);
        boolean secondChanged = this.second.setLevel(level);
        // Both setLevel calls run before the results are combined, so the second child always
        // receives the level even when the first reports a change.
        return firstChanged || secondChanged;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean firstChanged, secondChanged;
        firstChanged = secondChanged = false;

        // Only stateful children are given the new state.
        if (this.first.isStateful()) {
            firstChanged = this.first.setState(state);
        }

        if (this.second.isStateful()) {
            secondChanged = this.second.setState(state);
        }

        return firstChanged || secondChanged;
    }
}
