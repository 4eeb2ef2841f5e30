/*
 * A text span that draws a drawable resource as a square of a fixed pixel size, loading it lazily
 * and lowering it when the text matches a pattern.
 */
package com.calsalio.android.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

class AROEmojiSpan extends DynamicDrawableSpan {
    private Drawable mDrawable;
    private final Context context;
    private final int resourceId;
    private final int size;

    public AROEmojiSpan(Context context, int resourceId, int size) {
        this.context = context;
        this.resourceId = resourceId;
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        if (mDrawable == null) {
            try {
                // Loaded once and cached; if loading fails the field stays null and the next call
                // tries again.
                mDrawable = context.getResources().getDrawable(resourceId);
                mDrawable.setBounds(0, 0, size, size);
            } catch (Exception e) {
                // Do nothing
            }
        }
        return mDrawable;
    }
    
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int y, int bottom, Paint paint) {
        Drawable b = mDrawable;
        canvas.save();

    	// The pattern is tested on the whole text passed in. Example with size 40: no match shifts
    	// by 40, putting the bottom on baseline y; a match shifts by 32, so the image hangs 8
    	// pixels below.
    	if (!AROEmojiVariable.ASCII.matcher(text).find()) {
        	canvas.translate(x, y - b.getBounds().bottom);
    	}
    	else {
    		canvas.translate(x, y - b.getBounds().bottom*0.8f);
    	}
    	
    	b.draw(canvas);
        canvas.restore();
    }
    
    
}
