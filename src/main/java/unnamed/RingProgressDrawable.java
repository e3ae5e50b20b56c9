/*
 * Draws a circular progress indicator: an outline of the oval filling the bounds, plus a filled
 * pie slice whose sweep follows the level. Each bounds change recomputes the rectangles, and draw
 * rotates the canvas so the slice starts at the top.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RingProgressDrawable extends Drawable {
    final float startAngle;
    float sweepAngle;
    Paint paint;
    RectF oval;
    RectF arc;

    public RingProgressDrawable() {
        startAngle = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3.0f);
    }

    /**
     * oval and arc end up as the same RectF, so the inset shrinks both; with stroke width 3 the
     * inset is (int)(1.5 + 0.5) = 2 pixels on each side.
     */
    private void updateRects(Rect rect) {
        RectF rectF = new RectF(rect);
        oval = rectF;
        arc = rectF;
        int strokeCorrect = (int)(paint.getStrokeWidth() / 2 + 0.5f);
        arc.inset(strokeCorrect, strokeCorrect);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // The rectangles are built here when draw runs before any bounds change has set them.
        if (oval == null) {
            updateRects(bounds);
        }

        // Rotating by -90 degrees puts angle 0 at the top, so the sweep starts at twelve o'clock.
        // The rotation is undone at the end, so what the canvas draws next is upright.
        canvas.save();
        canvas.rotate(-90, bounds.centerX(), bounds.centerY());

        // The paint is shared between the outline and the slice, so its style is set before each
        // shape, and a zero stroke width skips the outline.
        if (paint.getStrokeWidth() != 0) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(oval, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(arc, startAngle, sweepAngle, true, paint);
        canvas.restore();
    }


    @Override
    public int getOpacity() {
        // Opacity follows only the paint's alpha.
        switch (paint.getAlpha()) {
            case 0x00:
                return PixelFormat.TRANSPARENT;
            case 0xFF:
                return PixelFormat.OPAQUE;
            default:
                return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateRects(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Level 25 gives 360 * 25 / 100 = 90 degrees of sweep, a quarter ring.
        final float newSweepAngle = startAngle + (360.0f * level / 100.0f);
        // The result is what setLevel returns to its caller, true only when the sweep actually
        // changed.
        final boolean modified = newSweepAngle != sweepAngle;
        sweepAngle = newSweepAngle;
        return modified;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
