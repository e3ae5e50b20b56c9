/*
 * Shows a number keyboard and applies a length filter of numChars, four, so digits beyond the
 * fourth are refused; getNumChars gives that same count.
 */
package com.doubleTwist.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A field for a PIN of a fixed number of digits.
 */
public class PinCodeView extends EditText {
	private final int numChars = 4;

	public PinCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER);
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(numChars) });
	}

	public int getNumChars() {
		return numChars;
	}
}
