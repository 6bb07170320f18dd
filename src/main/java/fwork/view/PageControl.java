/*
 * Draws one indicator per page in a centred row and, registered as a ViewPager listener, moves the
 * active indicator when a page is selected. Sizes come from the drawables' intrinsic sizes, or 8
 * dp when a drawable is missing or has none, with 6 dp gaps.
 */
package fwork.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager的页码圆点：当前页画 activeDrawable，其余画 inactiveDrawable，居中排成一行
 */
public class PageControl extends View implements ViewPager.OnPageChangeListener {
	private int mPageCount;
	private int mCurrentPage;
	private Drawable mActiveDrawable;
	private Drawable mInactiveDrawable;
	/** 点的默认大小和间距 */
	private int mDefSize, mSpacing;

	public PageControl(Context context) {
		this(context, null);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mDefSize = (int) (8 * density);
		mSpacing = (int) (6 * density);
	}

	public void setPageCount(int count) {
		mPageCount = count;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int page) {
		mCurrentPage = page;
		// Only redraws, as selection never changes the size; the count and drawable setters also
		// request layout.
		invalidate();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public void setActiveDrawable(Drawable d) {
		mActiveDrawable = d;
		requestLayout();
		invalidate();
	}

	public void setInactiveDrawable(Drawable d) {
		mInactiveDrawable = d;
		requestLayout();
		invalidate();
	}

	private int width(Drawable d) {
		// A non-positive intrinsic size, as from a colour drawable, falls back to mDefSize.
		return d == null || d.getIntrinsicWidth() <= 0 ? mDefSize : d.getIntrinsicWidth();
	}

	private int height(Drawable d) {
		return d == null || d.getIntrinsicHeight() <= 0 ? mDefSize : d.getIntrinsicHeight();
	}

	/** 每个点占的格子：两种图取大的 */
	private int cellWidth() {
		return Math.max(width(mActiveDrawable), width(mInactiveDrawable));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2, three pages with 16 px cells and 12 px gaps need 48 + 24 = 72 px plus
		// padding; zero pages leave only padding, as max keeps the gap count from going negative.
		int w = mPageCount * cellWidth() + Math.max(0, mPageCount - 1) * mSpacing + getPaddingLeft() + getPaddingRight();
		int h = Math.max(height(mActiveDrawable), height(mInactiveDrawable)) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int cell = cellWidth();
		// Starts so the row is centred in the actual width; each drawable is then centred in its
		// cell and vertically in the view.
		int x = (getWidth() - mPageCount * cell - Math.max(0, mPageCount - 1) * mSpacing) / 2;
		for (int i = 0; i < mPageCount; i++) {
			Drawable d = i == mCurrentPage ? mActiveDrawable : mInactiveDrawable;
			// A missing drawable leaves an empty slot that still takes its cell and gap; a current
			// page outside 0 to count-1 shows no active dot.
			if (d != null) {
				int w = width(d), h = height(d);
				int left = x + (cell - w) / 2, top = (getHeight() - h) / 2;
				d.setBounds(left, top, left + w, top + h);
				d.draw(canvas);
			}
			x += cell + mSpacing;
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentPage(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
