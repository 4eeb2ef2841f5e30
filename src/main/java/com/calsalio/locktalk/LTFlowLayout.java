/*
 * onMeasure stores each child's top-left corner in its LayoutParams, and onLayout only places
 * children at those stored points, so layout depends on a measure pass having run first. A child's
 * own spacing replaces the container's spacing when it is zero or more. A child with newLine set
 * always starts a new row.
 */
package com.calsalio.locktalk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup that places its children left to right and wraps them onto a new line when the
 * width runs out (attributes: R.styleable.FlowLayout, R.styleable.FlowLayout_LayoutParams).
 */
public class LTFlowLayout extends ViewGroup {

	/**
	 * Default gap in pixels after each child and below each line, 0 when the attribute is absent.
	 */
	private int horizontalSpacing;
	private int verticalSpacing;

	public LTFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
		verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// With an UNSPECIFIED width the size carries no bound, so wrapping is off and lines break
		// only on newLine.
		boolean wrap = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int maxRight = widthSize - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int hSpacing = lp.horizontalSpacing >= 0 ? lp.horizontalSpacing : horizontalSpacing;
			int vSpacing = lp.verticalSpacing >= 0 ? lp.verticalSpacing : verticalSpacing;
			// The x > left-padding test stops a child wider than the row from leaving an empty
			// line, so it sits alone instead. For example, with padding 0, maxRight 100, x 70 and
			// a 40-wide child, 110 > 100, so the child moves to x 0 at y + lineHeight.
			if (lp.newLine || (wrap && x > getPaddingLeft() && x + child.getMeasuredWidth() > maxRight)) {
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			lp.x = x;
			lp.y = y;
			x += child.getMeasuredWidth() + hSpacing;
			// Subtracting hSpacing keeps the trailing gap of a line's last child out of the
			// measured width.
			width = Math.max(width, x - hSpacing);
			// Line height includes the vertical gap, so the gap after the last line also counts in
			// the final height.
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + vSpacing);
		}
		setMeasuredDimension(resolveSize(width + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + lineHeight + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Only width and height carry over, so spacing stays -1 and newLine stays false.
		return new LayoutParams(p.width, p.height);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		int x, y;
		boolean newLine;
		/**
		 * -1 means the container's spacing is used, as the >= 0 tests in onMeasure show.
		 */
		int horizontalSpacing = -1;
		int verticalSpacing = -1;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
			newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
			horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
			verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_verticalSpacing, -1);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
