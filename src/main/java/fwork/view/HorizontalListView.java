/*
 * Creates a view for every adapter item at once during measure, lays them side by side and scrolls
 * them with a GestureDetector fed from dispatchTouchEvent. mContentWidth, set in onLayout, bounds
 * every scrollTo; a data change removes all item views so the next measure rebuilds them.
 */
package fwork.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表：adapter 的每一项从左到右排成一行，左右拖动滚动，点击项回调 OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/** 所有项的总宽度 */
	private int mContentWidth;
	private GestureDetector mGesture;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true makes dispatchTouchEvent report the down as handled, so the rest
				// of the gesture comes here.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so scroll grows and content
				// moves left.
				scrollTo(getScrollX() + (int) distanceX, 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adding the scroll turns the touch into content coordinates; child index equals
				// adapter position because items are added in order.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistering keeps a replaced adapter from resetting this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		reset();
	}

	/** 数据变了：丢掉旧的项，下次测量时重新取 */
	private void reset() {
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** 滚动到第 position 项 */
	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			scrollTo(getChildAt(position).getLeft(), 0);
		}
	}

	/** 只能横向滚动，范围限制在内容之内 */
	@Override
	public void scrollTo(int x, int y) {
		// Width 300 and content 800 allow 0 to 500; narrower content pins at 0.
		super.scrollTo(Math.max(0, Math.min(x, mContentWidth - getWidth())), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getView gets no convertView, so each rebuild creates every item view.
		if (getChildCount() == 0 && mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				addViewInLayout(child, -1, lp == null ? generateDefaultLayoutParams() : lp, true);
			}
		}
		// 项的宽度不受限制（可横向滚动），高度按项自己的 LayoutParams 或本控件的高度
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// A positive layout width is used exactly; otherwise the item takes its natural width,
			// since the row may run past the view.
			child.measure(lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Height is the tallest item plus padding, limited by the parent's spec.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mContentWidth = x + getPaddingRight();
		// Re-clamps because content may have shrunk below the current scroll.
		scrollTo(getScrollX(), 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before the children; either one handling it keeps the
		// gesture coming here.
		boolean handled = mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}
}
