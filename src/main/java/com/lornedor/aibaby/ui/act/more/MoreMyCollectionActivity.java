/*
 * Shows a collection list and a filter popup that opens from the title bar's right button. find
 * binds the list view, and setListener attaches a MoreCollectionAdapter created with a null second
 * argument. The popup is built on the first press and reused after that, so each later press
 * toggles it between shown and dismissed.
 */
package com.lornedor.aibaby.ui.act.more;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.adapter.MoreCollectionAdapter;

public class MoreMyCollectionActivity extends MyBaseActivity {
	private ListView list;
	private MoreCollectionAdapter listAdapter;
	private PopupWindow mPop;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_mine_collection);
		topManager.init("我的收藏", "筛选");
	}

	@Override
	public void setListener() {
		super.setListener();
		// The adapter is created only once, so repeated setListener calls reuse it; list must
		// already be bound by find.
		if (listAdapter == null)
			listAdapter = new MoreCollectionAdapter(mAct, null);
		list.setAdapter(listAdapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRight:
			selSelection();
			break;
		}
	}

	private void selSelection() {
		if (mPop != null) {
			// reuse the existing popup: toggle its visibility
			if (mPop.isShowing()) {
				mPop.dismiss();
			} else {
				// The list view only anchors the popup to this window; Gravity.CENTER with zero
				// offsets places it in the middle of the screen.
				mPop.showAtLocation(list, Gravity.CENTER, 0, 0);
			}
			return;
		}
		View view = inflate(R.layout.dlog_collection_selection);
		mPop = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mPop.setOutsideTouchable(false);
		// Being focusable, the popup takes key input, so the back key can close it; the background
		// drawable is needed for that dismissal on older PopupWindow versions.
		mPop.setFocusable(true);
		mPop.setBackgroundDrawable(new BitmapDrawable());
		mPop.showAtLocation(list, Gravity.CENTER, 0, 0);
	}

	@Override
	public void find() {
		list = (ListView) getViewById(R.id.list);
	}
}
