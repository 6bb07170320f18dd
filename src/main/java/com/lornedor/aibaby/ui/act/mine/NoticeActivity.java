/*
 * Lists the user's notifications for the current baby, 15 per page, with pull-to-refresh and
 * load-more. setListener binds the adapter and fills the list from the local cache table, and
 * onResume then asks the server for page 1. Server pages either replace or extend noticeDatas,
 * depending on mIsRefresh, and are written back to the cache. Tapping a row marks it read on the
 * server, in memory and in the cache, then opens the detail screen. That screen's result updates
 * the same row through mSelectedItem.
 */
package com.lornedor.aibaby.ui.act.mine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.CacheNoticeTable;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.NoticeBean;
import com.lornedor.aibaby.model.bean.NoticeBean.NoticeInfo;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoEditActivity;
import com.lornedor.aibaby.ui.adapter.MineNoticeAdapter;
import com.lornedor.aibaby.ui.view.SecondView;

import fwork.net008.NetUtils;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.utils.DateUtils;
import fwork.view.listview.LVUDRefresh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeActivity extends MyBaseActivity implements LVUDRefresh.IXListViewListener {

	
	/**
	 * Shown instead of the list while the user has no baby info; its btnComplete opens the baby
	 * edit screen.
	 */
	private SecondView mView; 
	
	private List<NoticeInfo> noticeDatas = new ArrayList<NoticeInfo>();
	private MineNoticeAdapter noticeAdapter;
	
	/**
	 * One-based page number. onLoadMore raises it before the request, and it is lowered again when
	 * that request cannot be made or fails.
	 */
	private int page = 1;
	private int size = 15;
	/**
	 * True for a page-1 reload that replaces the list, false for a load-more that appends.
	 */
	private boolean mIsRefresh = true;
	
	private CacheNoticeTable noticeTable;
	
	@Override
	public void initView(Bundle savedInstanceState) {
		
		mView = new SecondView(mAct);
		setContentView(mView.view);
		
		firstShowHelpTip(R.id.iv_help_tip, R.drawable.help_notice_cover);
		topManager.init("通知");
		try {
			findViewById(R.id.composer).setVisibility(View.GONE);
		} catch (Exception e) {
		}
		
		noticeTable = new CacheNoticeTable(mAct);
	}

	/**
	 * Cached rows are read only when the list is empty, capped at size (15) rows.
	 */
	private void fillViewData() {
		if (Config.userInfo.babyInfo == null) {
			mView.setVisibility(View.VISIBLE);
		} else {
			mView.setVisibility(View.GONE);
			
			// 已经添加过孩子
			if (noticeDatas.size() == 0) {
				mIsRefresh = true;
				
				// 从数据库先取缓存的数据
				if (noticeDatas.size() == 0) {
					try {
						List<NoticeInfo> list = noticeTable.findAll(size);
						if (list!=null) {
							noticeDatas.addAll(list);
							noticeAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen reloads page 1 from the server.
		onRefresh();
	}

	@Override
	public void setListener() {
		super.setListener();

		setClicker(R.id.btnComplete);
		
		noticeAdapter = new MineNoticeAdapter(mAct, noticeDatas);
		mView.list.setAdapter(noticeAdapter);
		mView.list.setXListViewListener(this);
		mView.list.setOnItemClickListener(new MyItemClicker());
		mView.list.setRefreshStatus();
		
		
		fillViewData();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnComplete:
			jump(BabyDetailInfoEditActivity.class);
			finish();
			break;

		default:
			break;
		}
	};
	
	/**
	 * The row position is passed as the request id, and the reply is ignored.
	 */
	public void setRead(int position){
		String id = noticeDatas.get(position).getId();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/message/message-notify-to-user!changeRead.action");
		params.put("id",id);
		params.put("isRead","1");
		request(position, false, params,ResultBean.class,new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
			}
		});
	}
	
	private void getListData(boolean showDlog) {
		if (!NetUtils.checkNetwork(mAct, false)) {
			// Undoes onLoadMore's increment, so the next load-more asks for the same page again.
			if (!mIsRefresh) page--;
			stopListState();
		} else {
			String id = "";
			try {
				// With no baby info, the catch leaves bbId as "".
				id = Config.userInfo.babyInfo.getId();
			} catch (Exception e) {
			}
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url_action", "/message/message-notify-to-user!find.action");
			params.put("pageNo", ""+page);
			params.put("pageSize", ""+size);
			params.put("toUserId", ""+Config.userInfo.getId());
			params.put("bbId", id);
			params.put("type", "1");
			request(false, params, NoticeBean.class,new OnReqBackListener() {
				
				@Override
				public void onReqSuccess(int reqId, ResultBean result) {
					stopListState();
					
					NoticeBean bean = (NoticeBean) result;
					
					delaListData(bean);
				}
				
				@Override
				public void onReqFail(int reqId, HtResp res) {
					super.onReqFail(reqId, res);
					if (!mIsRefresh) page--;
					stopListState();
				}
			});
		}
	}
	
	/**
	 * An empty reply changes nothing, even on refresh. Non-empty rows are also written to the
	 * cache on a separate thread, off the UI thread.
	 */
	private void delaListData(NoticeBean bean) {

		if (mIsRefresh) {
			mView.list.setRefreshTime(DateUtils.getListRefreshTime());
		}
		
		final List<NoticeInfo> ns = bean.getBean();
		if (ns != null && ns.size() > 0) {
			if (mIsRefresh) {
				noticeDatas.clear();
			}
			noticeDatas.addAll(ns);
			noticeAdapter.notifyDataSetChanged();
			
			// 子线程写入数据库
			new Thread() {
				public void run() {
					 noticeTable.addAllData(ns);
				};
			}.start();
		}
		
		// Example: totalPage 3 and page 2 keeps load-more on, while page 3 turns it off.
		if (bean.getTotalPage() > page) {
			mView.list.setPullLoadEnable(true);
		} else {
			mView.list.setPullLoadEnable(false);
		}
	}
	
	private void stopListState() {
		mView.list.stopLoadMore();
		mView.list.stopRefresh();
	}
	
	@Override
	public void onRefresh() {
		Log.e("onRefresh", "onRefresh");
		page = 1;
		mIsRefresh = true;
		getListData(false);
	}
	
	@Override
	public void onLoadMore() {
		Log.e("onLoadMore", "onLoadMore");
		page++;
		mIsRefresh = false;
		getListData(false);
	}
	
	/**
	 * 跳转页面的返回值
	 */
	// 详情
	private static final int REQ_TO_DETAILS = 2001;
	/**
	 * A result code of 200 from the detail screen marks the tapped row read, and marks it
	 * responded when the feedback extra is 1.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_TO_DETAILS:
			if (resultCode == 200) {
				int feedback = data.getIntExtra("feedback", 0);
				noticeDatas.get(mSelectedItem).setIsRead(1);
				if (feedback == 1) {
					noticeDatas.get(mSelectedItem).setIsResponse(1);
				}
				noticeAdapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private int mSelectedItem;
	/**
	 * List positions are offset by two from noticeDatas: position 2 is row 0. Smaller positions
	 * fall outside the range check and are ignored.
	 */
	private class MyItemClicker implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position != 1) {
				mSelectedItem = position-2;
				if (mSelectedItem >= 0 &&mSelectedItem < noticeDatas.size()) {
					NoticeInfo noticeInfo = noticeDatas.get(mSelectedItem);
					String iid = noticeInfo.getId();
					if (noticeInfo.getIsRead() == 0) {
						setRead(mSelectedItem);
						noticeDatas.get(mSelectedItem).setIsRead(1);
						noticeAdapter.notifyDataSetChanged();
						noticeTable.updateRead(iid);
					}
					
					Intent intent = new Intent(mAct, NoticeDetailActivity.class);
					intent.putExtra("BASE_INTENT_DATA",noticeInfo.getId());
					intent.putExtra("b", noticeInfo);
					intent.putExtra("isfeedback",noticeInfo.getIsResponse());
					intent.putExtra("iid",iid);
					// Stored in shared Config before the jump, alongside the intent extras.
					Config.tmp = noticeInfo.getResponseStatId();
					jumpResult(intent,REQ_TO_DETAILS);
				}
			}
		}
	}
	
}
