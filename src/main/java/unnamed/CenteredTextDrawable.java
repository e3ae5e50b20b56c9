/*
 * Draws one line of text centred in the drawable's bounds, coloured from a colour state list and
 * faded by the drawable's alpha. The constructor loads the text size and colour from resources.
 * setText measures the glyph box so that draw can centre the text vertically. onStateChange picks
 * the colour for each new state, and draw combines that colour's alpha with the drawable's own
 * alpha.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class CenteredTextDrawable extends Drawable {
    private Paint textPaint;
    private ColorStateList colorStateList = null;
    private Rect textBounds = new Rect();
    private int textColor = Color.WHITE;
    private int alpha = 0xFF;
    private CharSequence text = "";
    /**
     * Half a dip in pixels, computed in the constructor and added to the baseline, so the text
     * sits that much lower than exact centre.
     */
    private float offsetY = 0;

    public CenteredTextDrawable(
       Context context,
       int textSizeDimen,
       int textColorRes
    ) {
        final Resources res = context.getResources();
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With CENTER alignment the x passed to drawText is the text's horizontal middle, which is
        // why draw passes bounds.centerX().
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(res.getDimensionPixelSize(textSizeDimen));
        this.offsetY = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0.5f, res.getDisplayMetrics()
        );
        this.colorStateList = ContextCompat.getColorStateList(context, textColorRes);
        // The starting colour matches the drawable's current state and falls back to white when no
        // state in the list matches.
        this.textColor = this.colorStateList.getColorForState(
            this.getState(), Color.WHITE
        );
    }

    /**
     * The measured box is relative to the baseline, so its top is negative for text above the
     * baseline and draw relies on exactCenterY being measured that way.
     */
    private void updateTextBounds() {
        this.textPaint.getTextBounds(
            this.text.toString(),
            0,
            this.text.length(),
            this.textBounds
        );
    }

    public void setText(CharSequence text) {
        if (text == null) {
            text = "";
        }

        // Equal text skips re-measuring and redrawing; null is stored as "", which draws nothing.
        if (!text.equals(this.text)) {
            this.text = text;
            this.updateTextBounds();
            this.invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        this.textPaint.setColor(this.textColor);
        // setColor replaced the paint's alpha with the colour's, so the drawable's alpha is
        // applied on top of it again.
        this.textPaint.setAlpha((this.textColor >>> 24) * this.alpha / 0xFF);
        // Worked baseline: with bounds centerY 50 and a text box from -20 to 0, exactCenterY is
        // -10, so the baseline is 60 plus offsetY and the glyphs' middle lands on the centre.
        canvas.drawText(
            this.text,
            0,
            this.text.length(),
            bounds.centerX(),
            bounds.centerY() + this.offsetY - this.textBounds.exactCenterY(),
            this.textPaint
        );
    }

    @Override
    public int getAlpha() {
        return this.alpha;
    }

    @Override
    public int getOpacity() {
        // A colour filter can change the drawn alpha, so any filter is reported as translucent.
        if (this.textPaint.getColorFilter() != null) {
          return PixelFormat.TRANSLUCENT;
        }

        int alpha = this.alpha;
        // At full drawable alpha, the text colour's own alpha decides. The unsigned shift yields
        // 0..255, e.g. 0x80FFFFFF gives 128.
        if (alpha == 0xFF) {
          alpha = this.textColor >>> 24;
        }
        switch (alpha) {
          case 0:
            return PixelFormat.TRANSPARENT;
          case 255:
            return PixelFormat.OPAQUE;
          default:
            return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    public boolean isStateful() {
        // When the list is not stateful, the colour stays the one chosen in the constructor.
        return this.colorStateList.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        final int newTextColor = this.colorStateList.getColorForState(
            state, Color.WHITE
        );
        // True is what setState returns to its caller, telling it the drawn colour changed; an
        // unchanged colour reports no change.
        if (this.textColor != newTextColor) {
            this.textColor = newTextColor;
            return true;
        }

        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        // Setting the same alpha again does not trigger a redraw.
        if (this.alpha != alpha) {
            this.alpha = alpha;
            this.invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.textPaint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }
}
