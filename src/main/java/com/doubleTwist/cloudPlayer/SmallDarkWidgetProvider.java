/*
 * Gives the shared widget provider base the small_dark_widget layout.
 */
package com.doubleTwist.cloudPlayer;

import unnamed.BaseWidgetProvider;

public class SmallDarkWidgetProvider extends BaseWidgetProvider {
	@Override
	protected int getLayoutResId() {
		return R.layout.small_dark_widget;
	}
}
