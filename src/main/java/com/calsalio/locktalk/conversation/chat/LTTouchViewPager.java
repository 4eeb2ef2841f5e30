/*
 * Behaves exactly like ViewPager and declares only the two-argument constructor used when
 * inflating from XML.
 */
package com.calsalio.locktalk.conversation.chat;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the full-size picture viewer.
 */
public class LTTouchViewPager extends ViewPager {

	public LTTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
