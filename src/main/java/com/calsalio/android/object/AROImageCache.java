/*
 * Memory-bounded bitmap cache keyed by AROPicture: put adds each bitmap's byte count to a running
 * total and evicts in least-recently-accessed order until the total fits the limit.
 */
package com.calsalio.android.object;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AROImageCache {
	
	/**
	 * The third argument true gives access order, so get moves an entry to the end.
	 */
	private Map<AROPicture, Bitmap> cache = 
		Collections.synchronizedMap(
				new LinkedHashMap<AROPicture, Bitmap>(10, 1.5f, true));
	private long size = 0;
	private long limit = 1;
	
	public AROImageCache(float allocatedMemory) {
		// Example: maxMemory 256 MB and allocatedMemory 0.5 gives a 32 MB limit.
		this.limit = (long) ((Runtime.getRuntime().maxMemory())/4 * allocatedMemory);
	}
	public void clear() {
		cache.clear();
		size = 0;
	}
	
	public Bitmap get(AROPicture id) {
		try {
			if(!cache.containsKey(id)) return null;
			checkSize();
			return cache.get(id);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public void put(AROPicture id, Bitmap content) {
		try {
			// A replaced bitmap's bytes are taken off first so the total counts each key once.
			if(cache.containsKey(id)) 
				size -= getSizeInBytes(cache.get(id));
			cache.put(id, content);
			size += getSizeInBytes(content);
			checkSize();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	private void checkSize() {
		if(size > limit) {
			Iterator<Map.Entry<AROPicture, Bitmap>> iter = cache.entrySet().iterator(); //least recently accessed item will be the first one iterated
			while(iter.hasNext()) {
				Map.Entry<AROPicture, Bitmap> entry = iter.next();
				size -= getSizeInBytes(entry.getValue());
				iter.remove();
				// Eviction can remove the entry just put when it alone exceeds the limit, since it
				// is iterated last.
				if(size <= limit)
					break;
			}
		}
	}
	
	long getSizeInBytes(Bitmap bmp) {
		if(bmp == null)
			return 0;
		return bmp.getByteCount();
	}
	
};
