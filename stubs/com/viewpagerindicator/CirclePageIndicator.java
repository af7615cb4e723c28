/*
 * Stand-in for the page indicator library's circle indicator: one circle per page of the pager's
 * adapter in a centred row, the current page's filled, redrawn when the pager's page changes.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements PageIndicator, ViewPager.f {

	private static final float RADIUS_DP = 4;

	private final float radius;
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = RADIUS_DP * getResources().getDisplayMetrics().density;
		pagePaint.setStyle(Paint.Style.STROKE);
		pagePaint.setStrokeWidth(radius / 3);
		pagePaint.setColor(0xFF9E9E9E);
		currentPaint.setStyle(Paint.Style.FILL);
		currentPaint.setColor(0xFF1976D2);
	}

	@Override
	public void setViewPager(ViewPager pager) {
		// Unlike the library, which throws IllegalStateException for a pager without an adapter,
		// this stub takes one and then draws no circles.
		this.pager = pager;
		pager.setIndicatorListener(this);
		requestLayout();
		invalidate();
	}

	private int pageCount() {
		return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().b();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Circles of diameter 2r, 2r apart.
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + pageCount() * 4 * radius);
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + pagePaint.getStrokeWidth());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = pageCount();
		if (count == 0) {
			return;
		}
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float spacing = 4 * radius;
		float x = left + (getWidth() - left - getPaddingRight() - (count - 1) * spacing) / 2;
		float y = top + (getHeight() - top - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++, x += spacing) {
			canvas.drawCircle(x, y, radius, i == pager.getCurrentItem() ? currentPaint : pagePaint);
		}
	}

	/** Page selected: redraw. */
	@Override
	public void a(int position) {
		invalidate();
	}

	/**
	 * Empty here, so the filled circle jumps only when a page is selected; the library's
	 * indicator, unless set to snap, moves it along with the scroll.
	 */
	@Override
	public void a(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void b(int state) {
	}
}
