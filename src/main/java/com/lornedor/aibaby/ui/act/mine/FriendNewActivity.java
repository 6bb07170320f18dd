/*
 * Shows the signed-in user's friend-request history and lets them act on each row. setListener
 * binds the adapter to the shared datas list and starts the first fetch, and each pull-to-refresh
 * fetches again. getAddFriData replaces datas with the server's list. onClick reads a row's status
 * code and sends either a new add request (makeFriend) or an accept (dealFrieReq). On success,
 * either one edits the row in place and redraws instead of refetching.
 */
package com.lornedor.aibaby.ui.act.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Dic;
import com.lornedor.aibaby.model.chat.bean.FriendAddBean;
import com.lornedor.aibaby.model.chat.bean.FriendAddBean.AddStatus;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.adapter.MineFriendNewAdapter;

import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendNewActivity extends MyBaseActivity {

	private MineFriendNewAdapter adapter;
	/**
	 * Shared with the adapter, so it is filled in place and never reassigned.
	 */
	private List<AddStatus> datas = new ArrayList<AddStatus>();
	private PullToRefreshListView list;
	
	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_friend_new);
		topManager.init("好友");
		
		list = (PullToRefreshListView) getViewById(R.id.list);
	}

	@Override
	public void setListener() {
		super.setListener();
		
		// Created here and not in initView, because the fetch started below needs it when the
		// response arrives.
		adapter = new MineFriendNewAdapter(mAct,datas);
		list.setAdapter(adapter);
		
		list.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getAddFriData();
			}
		});
		list.setRefreshing(true);
		getAddFriData();
	}
	
	/**
	 * Passed to request() only on the first fetch and cleared after it, so later refreshes pass
	 * false.
	 */
	boolean isInit = true;
	private void getAddFriData() {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/openfire/roster-history!requestList.action");
		
		request(isInit, params, FriendAddBean.class,new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				list.onRefreshComplete();
				
				FriendAddBean bean = (FriendAddBean) res;
				List<AddStatus> data = bean.getData();
				if (data!=null) {
					// Cleared only when rows came back, so an empty response leaves the old list
					// on screen.
					if (data.size() > 0) {
						datas.clear();
					}
					datas.addAll(data);
				}
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onReqFail(int reqId, HtResp res) {
				list.onRefreshComplete();
				super.onReqFail(reqId, res);
			}
		});
		
		isInit = false;
	}
	
	/**
	 * A row with no status counts as code "0". A non-numeric code makes parseInt throw. Example:
	 * code "2" with type 1 sends a manage request with status 3, while code "2" with any other
	 * type does nothing.
	 */
	public void onClick(View v, int position) {
		
		final AddStatus value = datas.get(position);
		String code = "0";
		Dic status = value.getStatus();
		if (status != null) {
			code = status.getCode();
		}
		
		int c = Integer.parseInt(code);
		
		switch (c) {
		case 0:
		case 1:
			makeFriend(value, "");
			break;
		case 2:
			if (value.getType()==1) {
				dealFrieReq(value,3,"");
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * On success the row is marked code "2" with type 0, so tapping it again falls into case 2 and
	 * sends nothing.
	 */
	private void makeFriend(final AddStatus value, String reason) {
		String addUserId  = value.getId();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/openfire/roster-history!create.action");
		params.put("model.id", addUserId);
		params.put("model.addReason", reason);
		
		request(params, ResultBean.class,new OnReqBackListener() {
			
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				toast("已发送请求");
				
				if (value.getStatus() == null) {
					value.setStatus(new Dic());
				}
				value.getStatus().setCode("2");
				value.setType(0);
				adapter.notifyDataSetChanged();
			}
		});
	}

	
	/**
	 * Reached only from case 2, which needs a non-null status, so getStatus() in the callback has
	 * a status to update.
	 */
	private void dealFrieReq(final AddStatus value, final int status, String reason) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/openfire/roster-history!manage.action");
		params.put("model.id", value.getId());
		params.put("model.status", ""+status);
		params.put("model.rejectReason", reason);
		
		request(params, ResultBean.class,new OnReqBackListener() {
			
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				toast("处理成功");
				
				value.getStatus().setCode(""+status);
				adapter.notifyDataSetChanged();
			}
		});
	}

}
