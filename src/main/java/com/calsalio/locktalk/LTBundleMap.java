/*
 * Loads pictures for views through the service binder, keeping at most one pending bundle request
 * per runnable. Each loader first cancels the request already stored for the runnable when it
 * still has a target, then asks the binder's cache for the bitmap. On a hit the bitmap is shown at
 * once and its hash code stored as the view tag; on a miss a request for the picture's first
 * bundle is recorded under the runnable and issued. Chat pictures and profile thumbnails read from
 * separate caches.
 */
package com.calsalio.locktalk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.calsalio.android.object.AROBundleRequest;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROPicture;
import com.calsalio.locktalk.service.LTService;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class LTBundleMap {
	
	Activity activity;
	
	/**
	 * Weak keys let an entry go once nothing else holds its runnable; the synchronized wrapper
	 * guards each single map call.
	 */
	public Map<AROHashedRunnable, AROBundleRequest> viewReuseMap = Collections.synchronizedMap(new WeakHashMap<AROHashedRunnable, AROBundleRequest>());
	LTService.LTServiceBinder binder;
	
	public LTBundleMap(LTService.LTServiceBinder bind, Activity act) {
		activity = act;
		
		binder = bind;
	}
	
	public void getBundle(AROPicture pic, AROHashedRunnable runnable, ImageView pictureIV) {
		// A reused runnable may still have an outstanding request, which is cancelled so it cannot
		// deliver to a view that now shows another picture.
		AROBundleRequest oldReq = viewReuseMap.get(runnable);
        if (oldReq != null && oldReq.target != null) {
            binder.cancelBundleRequest(oldReq);
        }
        
		Bitmap bmp = binder.getImageCache(pic);
		
		if (bmp == null) {
			// Only bundle 0 of the picture is fetched; the new request replaces the old one under
			// the same runnable.
			AROBundleRequest bundleReq = new AROBundleRequest(pic.getBundle(0), runnable);
	    	viewReuseMap.put(runnable, bundleReq);
	    	binder.issueBundleRequest(bundleReq);				
		} else {
			pictureIV.setImageBitmap(bmp);
			// On a hit the old map entry is left in place; the tag records which bitmap the view
			// shows.
			pictureIV.setTag(bmp.hashCode());
		}
	}
	
	public void getBundleMaskedImageView(AROPicture pic, AROHashedRunnable runnable, LTMaskedImageView pictureIV, boolean myself, boolean haveNext) {
		AROBundleRequest oldReq = viewReuseMap.get(runnable);
        if (oldReq != null && oldReq.target != null) {
            binder.cancelBundleRequest(oldReq);
        }
        
		Bitmap bmp = binder.getImageCache(pic);
		
		if (bmp == null) {
			if (!myself) {
				// A bubble placeholder matching the sender is shown until the requested picture
				// arrives.
				pictureIV.setImageResource(R.drawable.background_vertical_white_chat);
			} else {
				pictureIV.setImageResource(R.drawable.background_vertical_grey_chat);
			}
			AROBundleRequest bundleReq = new AROBundleRequest(pic.getBundle(0), runnable);
	    	viewReuseMap.put(runnable, bundleReq);
	    	binder.issueBundleRequest(bundleReq);				
		} else {
			pictureIV.setOriginalImage(bmp, myself, haveNext);
			pictureIV.setTag(bmp.hashCode());
		}
	}
	
	public void getProfileThumbnailBundle(AROPicture pic, AROHashedRunnable runnable, ImageView pictureIV) {
		AROBundleRequest oldReq = viewReuseMap.get(runnable);
        if (oldReq != null && oldReq.target != null) {
            binder.cancelBundleRequest(oldReq);
        }
        
		// Thumbnails use the profile thumbnail cache instead of the image cache.
		Bitmap bmp = binder.getProfileThumbnailCache(pic);
		
		if (bmp == null) {
			AROBundleRequest bundleReq = new AROBundleRequest(pic.getBundle(0), runnable);
	    	viewReuseMap.put(runnable, bundleReq);
	    	binder.issueBundleRequest(bundleReq);				
		} else {
			pictureIV.setImageBitmap(bmp);
			pictureIV.setTag(bmp.hashCode());
			// The view is made visible only on a cache hit; on a miss its visibility is left
			// unchanged.
			pictureIV.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns the cached thumbnail, or null after issuing a request, for callers that place the
	 * bitmap themselves.
	 */
	public Bitmap returnProfileThumbnailBundle(AROPicture pic, AROHashedRunnable runnable) {
		AROBundleRequest oldReq = viewReuseMap.get(runnable);
        if (oldReq != null && oldReq.target != null) {
            binder.cancelBundleRequest(oldReq);
        }
        
		Bitmap bmp = binder.getProfileThumbnailCache(pic);
		
		if (bmp == null) {
			AROBundleRequest bundleReq = new AROBundleRequest(pic.getBundle(0), runnable);
	    	viewReuseMap.put(runnable, bundleReq);
	    	binder.issueBundleRequest(bundleReq);				
		}
		
		return bmp;
	}
	
	/**
	 * Exposes the request stored for a runnable, or null when none is recorded or its key was
	 * collected.
	 */
	public AROBundleRequest get(AROHashedRunnable run) {
		return viewReuseMap.get(run);
	}
}
