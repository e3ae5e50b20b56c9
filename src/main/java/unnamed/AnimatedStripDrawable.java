/*
 * Draws an animated strip: a black fill, a horizontally repeating tile band, an arrow image near
 * the top and a second tile band lower down and shifted further sideways. The drawable posts
 * itself as a Runnable. scheduleNextFrame queues run() about every 15 ms, run() invalidates, and
 * draw() advances the scroll by the number of frame intervals since the last draw. setVisible
 * resets timing and scheduling when shown and cancels them when hidden. draw reads the bounds
 * cached in onBoundsChange, and setOffset moves every piece vertically.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;

/**
 * Implements Drawable.Callback so that invalidations and schedules from child drawables are
 * forwarded as this drawable's own, and Runnable so that it can schedule itself as its frame tick.
 */
public class AnimatedStripDrawable extends Drawable implements Drawable.Callback, Runnable, Animatable {
	/**
	 * time per frame in ms
	 */
    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
	private final static long FRAMETIME = 15L; 

	/**
	 * Multiplied by the bounds width in draw to get the base horizontal shift of both tile bands.
	 */
	private int level = -1;
	private Drawable arrowDrawable = null;
	private Drawable tileDrawable = null;
	/**
	 * Vertical shift in pixels of the top band and the arrow; the lower band uses arrowMaxOffset
	 * and shifts sideways by arrowOffsetStepBase more.
	 */
	private int arrowOffsetStep = -1;
	private int arrowMaxOffset = -1;
	private int arrowOffsetStepBase = -1;

	private int offset = 0;
	private Rect bounds = new Rect();
	private boolean running;
	/**
	 * Pixel scroll of the tile pattern, advanced one pixel per elapsed frame.
	 */
	private int scrollOffset = 0;
	/**
	 * Uptime of the previous draw; 0 makes the next draw restart the scroll at 0.
	 */
	private long lastFrameTime = 0;

	private Rect drawRect = new Rect();
	
	public AnimatedStripDrawable(Context context, int levelPercent) {
		super();
		
		this.level = levelPercent;

		Resources res = context.getResources();
		
		this.tileDrawable = res.getDrawable(R.drawable.beige);
		((BitmapDrawable)this.tileDrawable).setTileModeX(Shader.TileMode.REPEAT);
		this.arrowDrawable = res.getDrawable(R.drawable.arrow);
		((BitmapDrawable) this.arrowDrawable).setGravity(Gravity.CENTER_HORIZONTAL);
		float dp = res.getDisplayMetrics().density; 
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 15 dp is 22.5,
		// plus 0.5 gives 23.
		this.arrowOffsetStep = (int)(dp * 15 + 0.5f); 
		this.arrowMaxOffset = (int)(dp * 150.0f + 0.5f);
		this.arrowOffsetStepBase = (int)(dp * 100.0f + 0.5f);
	}

	@Override
	public void draw(Canvas canvas) {
		if (this.lastFrameTime == 0 ) {
			this.scrollOffset = 0;
		} else {
			float timeDiff = SystemClock.uptimeMillis() - this.lastFrameTime; 
			// At least one step even when redrawn quickly; 40 ms elapsed gives 40/15 = 2.67, which
			// rounds to 3.
			int stepCount = Math.max(1, Math.round(timeDiff / FRAMETIME));
			this.scrollOffset += stepCount;
			// The tile repeats every intrinsic width, so going back to 0 keeps the loop seamless.
			if (this.scrollOffset > tileDrawable.getIntrinsicWidth()) {
				this.scrollOffset = 0;
			}
		}
		this.lastFrameTime = SystemClock.uptimeMillis();
		
		this.drawRect.set(this.bounds);
		int currOffset = (this.drawRect.right - this.drawRect.left) * this.level + this.scrollOffset; 

		canvas.drawARGB(0xFF, 0x00,0x00,0x00);
		
		int vOffset = this.offset + this.arrowOffsetStep; 
		// The rect widens by the shift and the canvas moves left by the same amount, so the band
		// still covers the visible width with its pattern shifted. The bottom shrinks by vOffset
		// so that after the downward translate the band ends at the original bottom.
		this.drawRect.right += currOffset;
		this.drawRect.bottom -= vOffset;
		canvas.save();
		canvas.translate(-currOffset, vOffset);
		this.tileDrawable.setBounds(this.drawRect);
		this.tileDrawable.draw(canvas);
		canvas.restore();

		this.drawRect.set(this.bounds);
		// Full width but only the arrow's height; the CENTER_HORIZONTAL gravity set in the
		// constructor centres it.
		this.drawRect.bottom = this.drawRect.top + this.arrowDrawable.getIntrinsicHeight();
		canvas.save();
		canvas.translate(0, this.offset + this.arrowOffsetStep);
		this.arrowDrawable.setBounds(this.drawRect);
		this.arrowDrawable.draw(canvas);
		canvas.restore();
		
		currOffset += this.arrowOffsetStepBase;
		vOffset = this.offset + this.arrowMaxOffset;
		this.drawRect.set(this.bounds);
		this.drawRect.right += currOffset;
		this.drawRect.bottom -= vOffset;
		canvas.save();
		canvas.translate(-currOffset, vOffset);
		this.tileDrawable.setBounds(this.drawRect);
		this.tileDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public int getOpacity() {
		return Drawable.resolveOpacity(
				this.tileDrawable.getOpacity(),
                this.arrowDrawable.getOpacity());
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		Callback callback = getCallback();
		if (callback != null) {
			callback.invalidateDrawable(this);
		}
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		Callback callback = getCallback();
		if (callback != null) {
			callback.scheduleDrawable(this, what, when);
		}
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		Callback callback = getCallback();
		if (callback != null) {
			callback.unscheduleDrawable(this, what);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	public void setOffset(int value) {
		this.offset = value;
		invalidateSelf();
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		this.bounds.set(bounds);
	}
	
	@Override
	public void run() {
		invalidateSelf();
		scheduleNextFrame();
	}

	private void scheduleNextFrame()
	{
		// Removing the pending tick first leaves at most one queued frame.
		unscheduleSelf(this);
		scheduleSelf(this, SystemClock.uptimeMillis() + FRAMETIME);
	}
	
	@Override
	public int getIntrinsicWidth() {
		// Zero intrinsic size makes the drawable take its size entirely from its bounds.
		return 0;
	}

	@Override
	public int getIntrinsicHeight() {
		return 0;
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
	    boolean changed = super.setVisible(visible, restart);
	    if (visible) {
	        // lastFrameTime is reset so that the scroll restarts from 0 when shown again.
	        if (changed || restart) {
	            this.lastFrameTime = 0;
	            scheduleNextFrame();
	        }
	    } else {
	        unscheduleSelf(this);
	    }
	    return changed;
	}

	public boolean isRunning() {
		return this.running;
	}

	public void start() {
	    if (!this.running) {
	        this.running = true;
	        scheduleNextFrame();
	    }
	}

	public void stop() {
		this.running = false;
		unscheduleSelf(this);
	}

}
