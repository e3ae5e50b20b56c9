/*
 * Keeps a checked flag and adds state_checked to the drawable state while the flag is set, so a
 * selector drawable shows the two looks.
 */
package com.doubleTwist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image that is checked or not (its drawable shows state_checked). A click toggles it before
 * the click listener runs, so the listener reads the new state.
 */
public class CheckableImageView extends ImageView implements Checkable {
	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
	private boolean checked = false;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Refreshing only on a real change reruns onCreateDrawableState with the new flag.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		toggle();
		// Returns super's result, which is true only when a click listener ran.
		return super.performClick();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_checked, which mergeDrawableStates fills.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
			mergeDrawableStates(state, CHECKED_STATE);
		return state;
	}
}
