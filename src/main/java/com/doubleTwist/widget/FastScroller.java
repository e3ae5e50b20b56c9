/*
 * Draws a thumb whose top follows the attached RecyclerView's scroll offset, redrawn on each
 * scroll. A touch that begins on the right-hand 24dp strip starts a drag. Each event of the drag
 * maps its Y to an adapter position, jumps the list there and fetches the section label, which
 * onDraw shows beside the thumb until the finger lifts. Nothing is drawn or taken before
 * attachRecyclerView is called, or while the list fits.
 */
package com.doubleTwist.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A thumb along the right edge of a RecyclerView that shows where the list is and can be dragged
 * through it. While dragging, the section of the row reached is shown beside the thumb when the
 * adapter is an indexed SectionAdapter.
 */
public class FastScroller extends View {
	public interface SectionAdapter {
		String getSectionName(int position);

		boolean isIndexed();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private RecyclerView recyclerView = null;
	private String section = null;
	private boolean dragging = false;

	public FastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		paint.setTextSize(32 * density);
	}

	public void attachRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				invalidate();
			}
		});
	}

	/**
	 * Zero before attaching or when everything fits; onDraw and onTouchEvent stop on zero, which
	 * also keeps onDraw from dividing by zero.
	 */
	private int scrollRange() {
		return recyclerView == null ? 0 : recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int range = scrollRange();
		if (range <= 0)
			return;
		float thumbHeight = 48 * density;
		// The offset is mapped onto the track left below the thumb: a 1000px view with a 96px
		// thumb (48dp at density 2) scrolled halfway gives top = 904 * 0.5 = 452.
		float top = (getHeight() - thumbHeight) * recyclerView.computeVerticalScrollOffset() / range;
		paint.setColor(0x80808080);
		canvas.drawRect(getWidth() - 8 * density, top, getWidth(), top + thumbHeight, paint);
		if (dragging && section != null) {
			paint.setColor(0xff808080);
			canvas.drawRect(getWidth() - 96 * density, top, getWidth() - 24 * density, top + thumbHeight, paint);
			paint.setColor(0xffffffff);
			canvas.drawText(section, getWidth() - 80 * density, top + 36 * density, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// only touches on the thumb's strip are taken; the rest go to the list below
			if (scrollRange() <= 0 || event.getX() < getWidth() - 24 * density)
				return false;
			// Later events of this gesture are taken wherever they land, until UP or CANCEL.
			dragging = true;
		} else if (!dragging) {
			return false;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		int count = adapter == null ? 0 : adapter.getItemCount();
		if (count > 0) {
			// Share of the height times the item count, clamped: Y 500 of 1000 with 40 items gives
			// 20, and Y 1000 gives 40, clamped to 39.
			int position = (int) Math.max(0, Math.min(count - 1, event.getY() / getHeight() * count));
			recyclerView.scrollToPosition(position);
			SectionAdapter sections = adapter instanceof SectionAdapter ? (SectionAdapter) adapter : null;
			section = sections != null && sections.isIndexed() ? sections.getSectionName(position) : null;
		}
		// The UP event still scrolls first; clearing dragging then makes the final redraw hide the
		// label.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			dragging = false;
		invalidate();
		return true;
	}
}
