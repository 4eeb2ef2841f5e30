/*
 * A picture region given by x, y, w, h floats, a message and an ordered list of content bundles,
 * with optional user hints shared by all its bundles. Bundles are added from Java by id and range,
 * or natively from raw bytes, and each bundle hands native handles and hints back for loading.
 * hashCode and equals both cover the bundles in order and the four coordinates, so the class works
 * as a map key, as in AROImageCache.
 */
package com.calsalio.android.object;

import com.calsalio.android.AROUtil;

import java.util.ArrayList;

public class AROPicture {
	
	public float x;
	public float y;
	public float w;
	public float h;
	
	public Object message;
	
	private ArrayList<AROPictureBundle> bundles;
	/**
	 * Created on the first addUserHint; null means no hints, and the bundle getters check for
	 * that.
	 */
	private ArrayList<AROid> userHintArray;
	
	public AROPicture(float x, float y, float w, float h, String message) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.message = message;
		
		this.bundles = new ArrayList<AROPictureBundle>();
	}
	
	/**
	 * Covers the whole area with 0, 0, 1, 1 and fills bundles natively from the bytes.
	 */
	public AROPicture(byte[] objectIdHandle, byte[] imageData) {
		this.x = 0;
		this.y = 0;
		this.w = 1;
		this.h = 1;
		
		this.message = null;
		// Assigned before addBundleFromBytes so bundles is not null during that call.
		this.bundles = new ArrayList<AROPictureBundle>();
		
		this.addBundleFromBytes(imageData, objectIdHandle);
	}
	
	public void addBundle(AROid objectId, AROid contentID, long start, long end) {
		this.bundles.add(new AROPictureBundle(objectId, contentID, start, end));
	}	

	public void clearBundles() {
		this.bundles.clear();
	}
	
	public void addUserHint(AROid userId) {
		if(userHintArray == null)
			userHintArray = new ArrayList<AROid>();
		userHintArray.add(userId);
	}
	
	
	private native void addBundleFromBytes(byte[] imageData, byte[] objectIdHandle);
	
	@Override
	public String toString() {
		String result = "Picture: " + this.x +", "+ this.y +", "+ this.w +", "+ this.h+", ";
		
		// Only the first bundle is printed.
		if (this.bundles == null)
			result += "<null>";
		else 
			result += (bundles.size() > 0 ? this.bundles.get(0) : "<empty>");
				
		return result;
	}
	
	public int getBundleCount() {
		return this.bundles.size();
	}
	
	public AROPictureBundle getBundle(int i) {
		// Indexes past the end give null; a negative index still throws from ArrayList.
		return (i < this.bundles.size() ? this.bundles.get(i) : null);
	}
	
	@Override
	public int hashCode() {
		// Changing bundles or coordinates changes the hash, so a picture must not be mutated while
		// it is a key in a hash map.
		int hash = AROUtil.seed;
		
		for(AROPictureBundle bundle : bundles) {
			hash = AROUtil.hashCombine(hash, bundle.hashCode());
		}
		
		// These use the float overload, which keeps four decimal places by truncation.
		hash = AROUtil.hashCombine(hash, x);
		hash = AROUtil.hashCombine(hash, y);
		hash = AROUtil.hashCombine(hash, w);
		hash = AROUtil.hashCombine(hash, h);
		
		return hash;
	}
	
	@Override
	public boolean equals(Object o) {
		
		if(AROPicture.class.isInstance(o)) {
			AROPicture tmp = (AROPicture) o;
			// Bundle order matters. Floats are compared with ==, so NaN is never equal and 0.0
			// equals -0.0.
			if(tmp.bundles.size() == bundles.size()) {
				for(int i = 0; i < bundles.size(); i++) {
					if(!tmp.bundles.get(i).equals(bundles.get(i))) {
						return false;
					}
				}
				return tmp.x == x && tmp.y == y && tmp.w == w && tmp.h == h;
			}
		}
		return false;
	}
	
	/**
	 * Non-static, so each bundle reads its picture's hint list through AROPicture.this; its
	 * constructors are private, so Java code outside AROPicture cannot create one.
	 */
	public class AROPictureBundle {
		private AROid objectId;
		private AROid contentId;
		
		private long start;
		private long end;
		

		private AROPictureBundle(AROid objectId, AROid contentId, long start, long end) {
			this.objectId = objectId;
			this.contentId = contentId;
			
			this.start = start;
			this.end = end;
		}
		@Override
		public boolean equals(Object o) {
			if(o instanceof AROPictureBundle) {
				AROPictureBundle pic = (AROPictureBundle) o;
				// Compares both ids with equals and the range ends exactly, matching the fields
				// hashCode mixes.
				return (pic.getObjectId().equals(objectId) && pic.contentId.equals(contentId) && pic.start == start && pic.end == end);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			int hash = AROUtil.seed;
			hash = AROUtil.hashCombine(hash, objectId.hashCode());
			hash = AROUtil.hashCombine(hash, contentId.hashCode());
			// start and end are long, and Java converts long to float but not to int implicitly,
			// so the float overload is chosen: each is widened to float and multiplied by 10000
			// before truncation.
			hash = AROUtil.hashCombine(hash, start);
			hash = AROUtil.hashCombine(hash, end);
			return hash; 
		}
		
		@Override
		public String toString() {
			String result = "B(" +this.start +", "+ this.end +" ";
			
			if (this.objectId != null) {
				result += "objectId: " + this.objectId;
			}
			if (this.contentId != null) {
				result += "contentId: " + this.contentId;
			}
			result += ")";
			return result;
		}
		
		/**
		 * Always throws, so the default constructor cannot produce a bundle.
		 */
		@SuppressWarnings("unused")
		private AROPictureBundle() throws Exception {
			throw new Exception("Access to invalid default constructor of AROPicture");
		}
		
		public AROid getObjectId() {
			return this.objectId;
		}
		public AROid getContentId() {
			return this.contentId;
		}
		public long getStart() {
			return this.start;
		}
		public long getEnd() {
			return this.end;
		}
		public byte[] getObjectIdNative() {
			return objectId.getNativeHandle();
		}
		public byte[] getContentIdNative() {
			return contentId.getNativeHandle();
		}
		public int getUserHintSize() {
			// Hint accessors let callers walk the picture's hints by index; getUserHint returns
			// each id as native handle bytes.
			return AROPicture.this.userHintArray == null ? 0 : AROPicture.this.userHintArray.size();
		}
		public byte[] getUserHint(int i) {
			return AROPicture.this.userHintArray == null ? null : AROPicture.this.userHintArray.get(i).getNativeHandle();
		}
		public native void queueOnLoader();
	};
};
