/*
 * Robolectric checks on the app's drawables. They cover the cross-fade's alpha split and how it
 * passes level and bounds to its children, and the state-driven colour and centring of
 * CenteredTextDrawable. They also cover canvas restoring in RingProgressDrawable, frame scheduling
 * of AnimatedStripDrawable through its Drawable.Callback, and the accent tint of
 * HighlightViewHolder. The canvas helper gives a fresh 200 by 400 bitmap canvas for each draw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DrawablesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Canvas canvas() {
        return new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void crossFadeSplitsAlphaByProgressAndPassesLevelAndBounds() {
        Drawable first = new ShapeDrawable();
        CrossFadeDrawable fade = new CrossFadeDrawable(first, new LayerDrawable(
                new Drawable[] {new ShapeDrawable(), new ShapeDrawable()}));
        // mutate() gave the layer drawable copies of its layers
        Drawable shown = ((LayerDrawable) fade.second).getDrawable(0);
        Drawable hidden = ((LayerDrawable) fade.second).getDrawable(1);
        // The hidden layer gets its own alpha, so the later assertion shows that the fade leaves
        // invisible layers untouched.
        hidden.setVisible(false, false);
        hidden.setAlpha(5);
        fade.setBounds(0, 0, 40, 30);
        fade.setLevel(7);
        assertEquals(new Rect(0, 0, 40, 30), first.getBounds());
        assertEquals(7, first.getLevel());

        fade.setProgress(0.1f);
        fade.draw(canvas());
        // At progress 0.1 the first drawable gets 179 and the visible layer gets 77, about 70% and
        // 30% of 255 (178.5 and 76.5), both rounded up; the invisible layer keeps 5.
        assertEquals(179, first.getAlpha());
        assertEquals(77, shown.getAlpha());
        assertEquals(5, hidden.getAlpha());
        assertEquals(new Rect(0, 0, 40, 30), shown.getBounds());

        fade.setProgress(0.5f);
        fade.draw(canvas());
        // By progress 0.5 the fade is already complete: the first drawable is fully transparent
        // and the second fully opaque.
        assertEquals(0, first.getAlpha());
        assertEquals(255, shown.getAlpha());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void centeredTextFollowsStateAndBounds() {
        CenteredTextDrawable text = new CenteredTextDrawable(context,
                R.dimen.abc_text_size_body_1_material, R.color.abc_primary_text_material_dark);
        assertTrue(text.isStateful());
        // setState returns true when the resolved text colour changes, and the enabled colour is
        // opaque.
        assertTrue(text.setState(new int[] {android.R.attr.state_enabled}));
        assertEquals(PixelFormat.OPAQUE, text.getOpacity());
        // An extra state that resolves to the same colour reports no change.
        assertFalse(text.setState(new int[] {android.R.attr.state_enabled, 1}));
        assertTrue(text.setState(new int[0]));
        assertEquals(PixelFormat.TRANSLUCENT, text.getOpacity());
        text.setAlpha(0);
        assertEquals(PixelFormat.TRANSPARENT, text.getOpacity());

        // The canvas subclass below records the drawText position and the paint's alpha instead of
        // drawing.
        final float[] at = new float[3];
        text.setState(new int[] {android.R.attr.state_enabled});
        text.setAlpha(128);
        text.setText("Ag");
        text.setBounds(10, 20, 110, 60);
        text.draw(new Canvas() {
            @Override
            public void drawText(CharSequence s, int start, int end, float x, float y, Paint p) {
                at[0] = x;
                at[1] = y;
                at[2] = p.getAlpha();
            }
        });
        // The text is centred: x is the middle of 10..110, and the baseline lies below 40, the
        // vertical centre of 20..60.
        assertEquals(60f, at[0], 0f);
        assertTrue(at[1] > 40f);
        // the drawable's alpha on the opaque enabled colour
        assertEquals(128f, at[2], 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ringLeavesTheCanvasUnrotated() {
        RingProgressDrawable ring = new RingProgressDrawable();
        ring.setBounds(0, 0, 50, 50);
        ring.setLevel(25);
        Canvas canvas = canvas();
        ring.draw(canvas);
        // An identity matrix shows that any rotation applied while drawing was undone before draw
        // returned.
        assertTrue(canvas.getMatrix().isIdentity());
    }

    private Drawable.Callback callback;

    @Test
    public void stripSchedulesFramesOnlyWhileShownOrStarted() {
        final List<String> calls = new ArrayList<>();
        AnimatedStripDrawable strip = new AnimatedStripDrawable(context, 50);
        // a field: the drawable holds its callback only weakly
        callback = new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) {
                calls.add("invalidate");
            }

            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                calls.add("schedule");
            }

            public void unscheduleDrawable(Drawable who, Runnable what) {
                calls.add("unschedule");
            }
        };
        strip.setCallback(callback);
        strip.setBounds(0, 0, 200, 400);
        strip.draw(canvas());
        strip.setVisible(false, false);
        strip.setVisible(true, false);
        // The only schedule comes last, so setVisible(true) made it; setBounds, draw and hiding
        // scheduled nothing.
        assertEquals("[invalidate, unschedule, invalidate, unschedule, schedule]",
                calls.toString());
        calls.clear();
        strip.start();
        strip.start();
        assertTrue(strip.isRunning());
        strip.run();
        strip.stop();
        assertFalse(strip.isRunning());
        // The list shows one unschedule and schedule pair for starting, so the second start added
        // nothing. The frame from run then invalidates and reschedules, and stop ends with an
        // unschedule.
        assertEquals("[unschedule, schedule, invalidate, unschedule, schedule, unschedule]",
                calls.toString());
    }

    @Test
    public void highlightTintsWithTheAccentAndClearRestores() {
        View row = new View(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light));
        Drawable background = new ColorDrawable(Color.WHITE);
        row.setBackground(background);
        HighlightViewHolder holder = new HighlightViewHolder(row);
        holder.highlight();
        int accent = context.getResources().getColor(R.color.accent_material_light);
        // The tint is the theme's accent with alpha 0.10 of 255, which is 25.5 rounded to 26.
        assertEquals(ColorTools.adjustAlpha(accent, 0.10f),
                ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(26, Color.alpha(((ColorDrawable) row.getBackground()).getColor()));
        holder.clearHighlight();
        // clearHighlight puts back the very drawable the row had before.
        assertSame(background, row.getBackground());
    }
}
