/*
 * Each page's ImageView is built on demand and removed when the pager drops it, so the view itself
 * is the page object that isViewFromObject compares. A page's AROPicture is read from its action's
 * value. The bitmap comes through LTBundleMap with a callback keyed by that ImageView's hashCode,
 * so each page's request stays separate. The pictures list is held by reference, so getCount
 * follows the caller's list.
 */
package com.calsalio.locktalk.conversation.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROPicture;
import com.calsalio.locktalk.LTBundleMap;
import com.calsalio.locktalk.service.LTService;

import java.util.ArrayList;

/**
 * Pages of the picture viewer, one per picture message. Each page shows the action's AROPicture
 * through LTBundleMap: from the binder's image cache or, when it is not cached yet, from a request
 * for its first bundle.
 */
public class LTPictureViewerAdapter extends PagerAdapter {

	Context context;
	LTService.LTServiceBinder binder;
	ArrayList<AROConversationAction> pictures;
	LTBundleMap bundleMap;

	public LTPictureViewerAdapter(Context context, LTService.LTServiceBinder binder, ArrayList<AROConversationAction> pictures, LTTouchViewPager viewPager) {
		this.context = context;
		this.binder = binder;
		this.pictures = pictures;
		// The map does not use its activity.
		bundleMap = new LTBundleMap(binder, null);
	}

	@Override
	public int getCount() {
		return pictures.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final ImageView iv_picture = new ImageView(context);
		iv_picture.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// The cast expects every action in the list to hold an AROPicture as its value; any other
		// value throws ClassCastException here.
		final AROPicture pic = (AROPicture) pictures.get(position).value;
		// From the image cache, or else requested; on success the bitmap is cached, as the chat
		// rows do, and shown on this page.
		bundleMap.getBundle(pic, new AROHashedRunnable(iv_picture.hashCode()) {
			@Override
			public void run(Object result) {
				// A result that is not a Bitmap leaves the page empty.
				if (Bitmap.class.isInstance(result)) {
					binder.putImageCache(pic, (Bitmap) result);
					iv_picture.setImageBitmap((Bitmap) result);
				}
			}
		}, iv_picture);

		container.addView(iv_picture);
		return iv_picture;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
