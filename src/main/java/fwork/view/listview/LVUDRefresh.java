/*
 * A ListView with a pull-down header and a load-more footer, both built in code. While the list is
 * at its top, touch moves resize the header's text view; on release the header either snaps shut
 * or, if it reached the refresh height, enters the refreshing state and calls onRefresh. The
 * footer loads when tapped or when scrolling stops on the last row. mRefreshing and mLoading keep
 * the two loads from overlapping, and the caller ends them with stopRefresh and stopLoadMore once
 * its data has arrived.
 */
package fwork.view.listview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 第0行是下拉头（所以数据从位置1开始），最后一行是“加载更多”，点击或滚动到它时加载。
 */
public class LVUDRefresh extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private LinearLayout mHeader;
	private TextView mHeaderText;
	private TextView mFooterText;
	/** 松手即刷新的下拉高度 */
	private int mRefreshHeight;
	/**
	 * -1 means no gesture is under way; onTouchEvent resets it on every up or cancel and takes the
	 * next raw Y it sees.
	 */
	private float mLastY = -1;
	private boolean mEnablePullRefresh = true;
	/**
	 * Off by default, so the footer stays hidden and neither a tap nor a scroll loads until
	 * setPullLoadEnable(true) is called.
	 */
	private boolean mEnablePullLoad;
	private boolean mRefreshing;
	private boolean mLoading;
	private String mPromptMsg = "下拉刷新";
	private String mRefreshTime = "";

	public LVUDRefresh(Context context) {
		super(context);
		init(context);
	}

	public LVUDRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LVUDRefresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 60 dp in pixels; e.g. at density 2 the header must be pulled to 120 px, and the footer,
		// at 3/4 of this, is 90 px tall.
		mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new LinearLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		// The text starts at height 0, so the header row takes no space; its height is the pull
		// distance from then on.
		mHeader.addView(mHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Not selectable, so item clicks on the header row are ignored.
		addHeaderView(mHeader, null, false);

		LinearLayout footer = new LinearLayout(context);
		mFooterText = new TextView(context);
		mFooterText.setGravity(Gravity.CENTER);
		mFooterText.setHeight(mRefreshHeight * 3 / 4);
		mFooterText.setText("加载更多");
		mFooterText.setVisibility(View.GONE);
		mFooterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(mFooterText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
		// The list listens to its own scroll state so that onScrollStateChanged can start loading
		// at the bottom.
		super.setOnScrollListener(this);
		updateHeaderText(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Only collapses the header; a refresh already running stays flagged until stopRefresh.
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
		// Re-enabling clears any load left unfinished and resets the footer text, so it cannot
		// block the next load.
		if (enable) {
			mLoading = false;
			mFooterText.setText("加载更多");
		}
	}

	/** 下拉头平时显示的提示文字 */
	public void setPromptMsg(String msg) {
		mPromptMsg = msg;
		updateHeaderText(false);
	}

	/** 上次刷新时间，显示在下拉头第二行 */
	public void setRefreshTime(String time) {
		mRefreshTime = time;
		updateHeaderText(false);
	}

	/** 显示刷新中（“正在刷新...”），数据由调用者自己去取，stopRefresh 收起 */
	public void setRefreshStatus() {
		// Set before resizing so that setHeaderHeight shows the refreshing text rather than the
		// release prompt.
		mRefreshing = true;
		setHeaderHeight(mRefreshHeight);
		// Scrolls back to the header row so the refreshing header can be seen.
		setSelection(0);
	}

	/** 下拉松手：进入刷新状态并通知监听者刷新 */
	private void startRefresh() {
		setRefreshStatus();
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterText.setText("加载更多");
	}

	private void startLoadMore() {
		// Refuses a second load while one runs and any load during a refresh; after each load,
		// stopLoadMore must be called before another can start.
		if (mEnablePullLoad && !mLoading && !mRefreshing) {
			mLoading = true;
			mFooterText.setText("正在加载...");
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	private int getHeaderHeight() {
		return mHeaderText.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderText.getLayoutParams();
		// Clamped at 0 because upward drags add negative amounts.
		lp.height = Math.max(0, height);
		mHeaderText.setLayoutParams(lp);
		// The release prompt appears only when not refreshing and the header is at least
		// mRefreshHeight tall.
		updateHeaderText(!mRefreshing && lp.height >= mRefreshHeight);
	}

	private void updateHeaderText(boolean release) {
		// Refreshing takes precedence over release, which takes precedence over the normal prompt;
		// a non-empty refresh time is added as a second line.
		String state = mRefreshing ? "正在刷新..." : release ? "松开刷新" : mPromptMsg;
		mHeaderText.setText(TextUtils.isEmpty(mRefreshTime) ? state : state + "\n最后更新：" + mRefreshTime);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers gestures whose down event never reached this view.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 在顶部往下拉时拉出下拉头，阻力减半
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || dy > 0)) {
				// The header grows by half the finger movement: e.g. a 40 px drag adds 20 px, so
				// reaching 120 px takes 240 px of drag. Dragging back up shrinks it while it is
				// still open.
				setHeaderHeight(getHeaderHeight() + (int) (dy / 2));
				// Keeps the header row pinned at the top while it grows.
				setSelection(0);
				// Consumes the move so the list does not also scroll.
				return true;
			}
			break;
		default:
			// Up, cancel and every other action end the gesture.
			mLastY = -1;
			if (!mRefreshing && getHeaderHeight() > 0) {
				// Released at or past the threshold starts a refresh; anything shorter snaps the
				// header shut.
				if (getHeaderHeight() >= mRefreshHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// Moves that did not pull the header, and all other events, go on to ListView for normal
		// scrolling and clicks.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动停在最后一行（加载更多）时自动加载
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
