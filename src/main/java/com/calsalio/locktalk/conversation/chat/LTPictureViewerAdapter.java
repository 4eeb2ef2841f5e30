package com.calsalio.locktalk.conversation.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calsalio.android.object.AROBundleRequest;
import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROPicture;
import com.calsalio.locktalk.service.LTService;

import java.util.ArrayList;

/**
 * Pages of the picture viewer, one per picture message. Each page shows the action's AROPicture
 * from the binder's image cache or, when it is not cached yet, from a request for its first bundle.
 */
public class LTPictureViewerAdapter extends PagerAdapter {

	Context context;
	LTService.LTServiceBinder binder;
	ArrayList<AROConversationAction> pictures;

	public LTPictureViewerAdapter(Context context, LTService.LTServiceBinder binder, ArrayList<AROConversationAction> pictures, LTTouchViewPager viewPager) {
		this.context = context;
		this.binder = binder;
		this.pictures = pictures;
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

		final AROPicture pic = (AROPicture) pictures.get(position).value;
		Bitmap bmp = binder.getImageCache(pic);

		if (bmp == null) {
			// On success the bitmap is cached, as the chat rows do, and shown on this page.
			AROHashedRunnable hashedRunnable = new AROHashedRunnable(iv_picture.hashCode()) {
				@Override
				public void run(Object x) {
					if (Bitmap.class.isInstance(x)) {
						binder.putImageCache(pic, (Bitmap) x);
						iv_picture.setImageBitmap((Bitmap) x);
					}
				}
			};
			binder.issueBundleRequest(new AROBundleRequest(pic.getBundle(0), hashedRunnable));
		} else {
			iv_picture.setImageBitmap(bmp);
		}

		container.addView(iv_picture);
		return iv_picture;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
