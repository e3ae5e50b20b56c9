/*
 * Gives the shared widget provider base the small_widget layout.
 */
package com.doubleTwist.cloudPlayer;

import unnamed.BaseWidgetProvider;

public class SmallWidgetProvider extends BaseWidgetProvider {
	@Override
	protected int getLayoutResId() {
		return R.layout.small_widget;
	}
}
