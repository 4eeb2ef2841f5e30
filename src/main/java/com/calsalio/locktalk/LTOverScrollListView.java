/*
 * The 60 dp limit is turned into pixels once, at construction, and every overScrollBy call uses it
 * in place of the vertical over-scroll limit. The horizontal limit passes through unchanged.
 */
package com.calsalio.locktalk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that lets the list be pulled a short way past either end, springing back on release.
 */
public class LTOverScrollListView extends ListView {

	private static final int MAX_OVERSCROLL_DP = 60;
	private int maxOverScroll;

	public LTOverScrollListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public LTOverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// For example, at density 2.0 the limit is 120 px, and the cast drops any fraction.
		maxOverScroll = (int) (MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
		// ALWAYS allows over-scroll even when the list content is shorter than the view.
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
				maxOverScroll, isTouchEvent);
	}
}
