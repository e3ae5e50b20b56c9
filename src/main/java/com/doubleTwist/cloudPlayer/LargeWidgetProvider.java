/*
 * A widget provider whose only difference is the large layout.
 */
package com.doubleTwist.cloudPlayer;

import unnamed.BaseWidgetProvider;

public class LargeWidgetProvider extends BaseWidgetProvider {
	@Override
	protected int getLayoutResId() {
		return R.layout.large_widget;
	}
}
