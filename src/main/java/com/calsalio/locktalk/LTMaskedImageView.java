/*
 * ImageView that shows a bitmap cropped to fill a chat-bubble shape. onMeasure records the
 * measured size, and setOriginalImage uses it to cap the output at the smaller of view and mask
 * size. The bitmap is scaled to cover that area, centered, and cut by a mask chosen by sender and
 * orientation, unless another item follows. The result is shown unscaled.
 */
package com.calsalio.locktalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LTMaskedImageView extends ImageView{
	
	/**
	 * Last measured size; 0 before the first measure, so earlier images take the mask's size.
	 */
	int height;
	int width;
	
	public LTMaskedImageView(Context context) {
		super(context);
	}

	public LTMaskedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LTMaskedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOriginalImage(Bitmap bitmap, boolean myself, boolean haveNext) {
		Bitmap mCacheBitmap = null;
		Bitmap mask = null;
		if (myself) {
			// Portrait pictures use a vertical mask and all others, including square ones, a
			// horizontal one.
			if (bitmap.getWidth() < bitmap.getHeight()) {
				mask = BitmapFactory.decodeResource(getResources(), R.drawable.background_vertical_grey_chat);
			} else {
				mask = BitmapFactory.decodeResource(getResources(), R.drawable.background_horizontal_grey_chat);
			}
		} else {
			if (bitmap.getWidth() < bitmap.getHeight()) {
				mask = BitmapFactory.decodeResource(getResources(), R.drawable.background_vertical_white_chat);
			} else {
				mask = BitmapFactory.decodeResource(getResources(), R.drawable.background_horizontal_white_chat);
			}
		}
		
		// A measured size only shrinks the output: mask 400 wide and view 300 gives 300, view 500
		// gives 400.
		int w = (width > 0 && width < mask.getWidth()) ? width : mask.getWidth();
		int h = (height > 0 && height < mask.getHeight()) ? height : mask.getHeight();
		
		
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps drawn picture pixels only where the mask is opaque, cutting the picture to
		// the bubble shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		mCacheBitmap = getResizedBitmap(bitmap, w, h);
		mask = Bitmap.createScaledBitmap(mask, w, h, true);
		
		// Negative offsets center the overflow: a 300x450 picture in a 300x300 result is drawn at
		// y = -75.
		mCanvas.drawBitmap(mCacheBitmap, getOffset(mCacheBitmap.getWidth(), w), getOffset(mCacheBitmap.getHeight(), h), null);
		// With a following item the picture is drawn unmasked, keeping its rectangular edges.
		if (!haveNext) {
			mCanvas.drawBitmap(mask, 0, 0, paint);
		}
		paint.setXfermode(null);
		setImageBitmap(result);
		// CENTER shows the result without further scaling, since it already matches the target
		// size.
		setScaleType(ScaleType.CENTER);
	}
	
	private long getOffset(int longer, int shorter) {
		// Integer division makes an odd overflow round toward zero: 451 against 300 gives -75.
		return longer > shorter ? -(longer - shorter)/2 : 0;
	}
	
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		if (scaleHeight > scaleWidth) {
			matrix.postScale(scaleHeight, scaleHeight);
		} else {
			matrix.postScale(scaleWidth, scaleWidth);
		}

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Saves the measured size for the next setOriginalImage call; an image set earlier keeps
		// its size.
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		setMeasuredDimension(width, height);
	}
}
