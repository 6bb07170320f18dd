/*
 * Shows a notice's vote questions one per ViewPager page, loads them from the server, and posts
 * each answer. The intent string under BASE_INTENT_DATA is split on "-": part 0 is the per-user
 * notify id and part 1 is the message id, and each request needs both parts. An unanswered notice
 * is locked on resume and unlocked on stop. Submitting a page replaces its options with the
 * server's results and marks it finished. Once every question is finished, the notice's response
 * status is updated, and finish() reports 200 or 400 to the caller.
 */
package com.lornedor.aibaby.ui.act.mine;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.Item;
import com.lornedor.aibaby.model.bean.NoticeBean;
import com.lornedor.aibaby.model.bean.NoticeVoteBean;
import com.lornedor.aibaby.model.bean.NoticeVoteInfo;
import com.lornedor.aibaby.model.bean.StringBean;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.adapter.NoticeVoteAdapter;
import com.lornedor.aibaby.ui.adapter.NoticeVoteAnswerAdapter;
import com.lornedor.aibaby.view.EmojiParseUtils;
import com.lornedor.aibaby.view.ListViewForScrollView;

import fwork.Prefer;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.ViewUtils;
import fwork.view.PageControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @category 公告界面的投票问卷，题目间用Viewpager切换
 */
public class NoticeVoteActivity extends MyBaseActivity {

	/**
	 * Questions in page order, so a pager position is also an index here; getData appends to it
	 * and submit changes entries in place.
	 */
	private LinkedList<NoticeVoteInfo> votes = new LinkedList<NoticeVoteInfo>();
	/**
	 * Page views cached by creation order; instantiateItem appends only when the position is past
	 * the end and otherwise rebinds the cached view.
	 */
	private List<View> mPagerViews = new ArrayList<>();
	private ViewPager viewPager;
	private MyVoteAdapter adapter;
	private PageControl vpIndicator;
	/**
	 * Set once a lock or unlock request is sent; onStop reads it to decide whether to send the
	 * unlock.
	 */
	private boolean mHasLock;
	private NoticeBean.NoticeInfo mNoticeInfo;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_viewpager);
		topManager.init("投票");
		// onResume and setNoticeFeedback read this extra without a null check, so the "n" extra
		// must be supplied.
		mNoticeInfo = (NoticeBean.NoticeInfo) getIntent().getSerializableExtra("n");
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnSubmit);
		adapter = new MyVoteAdapter();
		// The adapter must exist before getData runs, because its success callback notifies it;
		// viewPager comes from find().
		viewPager.setAdapter(adapter);
		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An isResponse of 0 means not yet answered, and type 1 picks the locking endpoint.
		if (mNoticeInfo.getIsResponse() == 0) {// 未提交过的则锁定
			setLockStatus(1);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mHasLock) {
			setLockStatus(2);
			// Cleared so a later stop with no new lock sends nothing.
			mHasLock = false;
		}
	}

	/**
	 * @category 设置锁定/解锁
	 */
	private void setLockStatus(int type) {
		// For example, "15-42" gives ids[0] = "15", the notify record that is locked or unlocked.
		String[] ids = getIntent().getStringExtra("BASE_INTENT_DATA").split("-");
		if (ids.length < 2) {
			toast("数据有误，请返回重试！");
		}
		else {
			Map<String, Object> params = new HashMap<>();
			switch (type) {
			case 1:
				params.put("url_action", "/message/message-notify-to-user!locking.action");
				break;
			case 2:
				params.put("url_action", "/message/message-notify-to-user!unlocking.action");
				break;
			}
			params.put("id", ids[0]);
			// The request is not tracked: no result class and no listener.
			request(0, false, false, params, null, null);
			mHasLock = true;
		}
	}

	private void sortVotes() {
	}

	private void getData() {
		String[] data = getIntent().getStringExtra("BASE_INTENT_DATA").split("-");
		if (data.length < 2) {
			toast("数据有误，请稍后重试！");
		}
		else {
			Map<String, Object> params = new HashMap<>();
			params.put("url_action", "/message/message-notify-vote-library!find.action");
			// For "15-42", messageId is "42" and messageNotifyToUserId is "15".
			params.put("messageId", data[1]);
			params.put("responseStatId", Config.tmp);
			params.put("messageNotifyToUserId", data[0] /* id */);
			// The class id comes from stored preferences and is empty when none is saved.
			String cid = Prefer.getInstense(mAct).getString("user_info_class_id", "");
			params.put("classId", cid);

			HtReq mHtReq = new HtReq();
			mHtReq.reqId = 8;
			mHtReq.params = params;
			// The progress dialog is dismissed in both callbacks.
			show();
			new HtReqPostThread(mAct, mHtReq, NoticeVoteBean.class, new HtCallBack() {

				@Override
				public void onFail(HtResp resp, int reqId) {
					super.onFail(resp, reqId);
					dismiss();
					toast("请求失败，请稍后重试");
				}

				@Override
				public void onSuccess(HtResp resp, int reqId) {
					dismiss();
					ResultBean res = (ResultBean) resp.bean;
					// Code "100" means success, any other non-null result shows the server
					// message, and a null result only dismisses the dialog.
					if (res != null && "100".equals(res.code)) {
						NoticeVoteBean bean = (NoticeVoteBean) res;
						List<NoticeVoteInfo> info = bean.getBean();
						if (info != null) {
							votes.addAll(info);
						}
						sortVotes();
						adapter.notifyDataSetChanged();
						// The page indicator is only set up when there is more than one question.
						if (votes.size() > 1) {
							vpIndicator.setVisibility(View.VISIBLE);
							vpIndicator.setPageCount(votes.size());
							vpIndicator.setCurrentPage(0);
							vpIndicator.setInactiveDrawable(getResources().getDrawable(R.drawable.icon_vpager_unnow));
							vpIndicator.setActiveDrawable(getResources().getDrawable(R.drawable.icon_vpager_now));
						}
					}
					else if (res != null) {
						toast("" + res.msg);
					}
				}
			}).start();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		}
	}

	private void submit(final View v, final int position) {
		// The position is the pager page, which matches the index in votes.
		NoticeVoteInfo info = votes.get(position);
		String id = "", iids = "", icons = "";
		List<Item> items = info.getMessageNotifyVoteLibraryItems();
		String divider = "`";
		// Example: options 3 and 7 are selected, titled A and C; id becomes "`3`7" and iids
		// becomes "`A`C", and after stripping the first character they read "3`7" and "A`C".
		for (Item item : items) {
			if (item.selected) {
				id += divider + item.getId();
				iids += divider + item.itemTitle;
			}
		}
		// Longer than one character means something followed the leading divider, i.e. at least
		// one option was selected.
		if (id.length() > 1) {
			id = id.substring(1);
			iids = iids.substring(1);

			String[] ids = getIntent().getStringExtra("BASE_INTENT_DATA").split("-");
			if (ids.length < 2) {
				toast("数据有误，请稍后重试！");
			}
			else {
				String eid = ids[0];
				String iid = ids[1];

				Map<String, Object> params = new HashMap<>();
				params.put("url_action", "/message/message-notify-to-user-vote-response!save.action");
				// Reads the loaded user's baby info, so Config.userInfo must be populated before
				// submitting.
				params.put("gradeId", Config.userInfo.babyInfo.getGradeId());
				params.put("classId", Config.userInfo.babyInfo.getClassId());
				params.put("orgId", Config.userInfo.babyInfo.getOrgId());
				params.put("responseStatId", Config.tmp);
				params.put("voteId", info.getId());
				// The same joined ids go out as both responseItemId and responseItemIds, and
				// responseText carries the joined titles.
				params.put("responseItemId", id);
				params.put("messageId", iid);
				params.put("voteType", info.voteType);
				params.put("messageNotifyToUserId", eid);
				params.put("responseText", iids);
				int voteType = info.voteType;
				params.put("responseItemIds", id);
				request(params, StringBean.class, new OnReqBackListener() {
					@Override
					public void onReqSuccess(int reqId, ResultBean res) {
						// Hides the submit button that was clicked.
						v.setVisibility(View.GONE);
						StringBean bean = (StringBean) res;
						String datas = bean.getBean();
						// The response bean is a JSON array of items with their results, which
						// replaces this question's options for the answer view.
						List<Item> items = JSON.parseObject(datas, new TypeReference<List<Item>>() {
						});
						// With isFinish at 1, the page rebuilt by notifyDataSetChanged shows
						// results instead of choices.
						votes.get(position).setIsFinish(1);
						votes.get(position).setMessageNotifyVoteLibraryItems(items);
						toast("提交成功");
						// The participant count is bumped locally instead of being fetched again.
						votes.get(position).setVotecount(votes.get(position).getVotecount() + 1);
						adapter.notifyDataSetChanged();
						// 检查是否当前通知所有投票已完成
						checkFeedCount();
					}
				});
			}
		}
		else {
			toast("请选择题目");
		}
	}

	/**
	 * @category 检查是否当前通知所有投票已完成
	 */
	protected void checkFeedCount() {
		boolean isAllVoted = true;
		// Stops at the first question with isFinish 0.
		for (NoticeVoteInfo info : votes) {
			if (info.getIsFinish() == 0) {
				isAllVoted = false;
				break;
			}
		}

		if (isAllVoted) {
			setNoticeFeedback();
		}
	}

	/**
	 * @category 所有投票完成后，向服务器更新通知的回执状态
	 */
	private void setNoticeFeedback() {
		Map<String, Object> params = new HashMap<>();
		params.put("url_action", "/message/message-notify-to-user!changeResponse.action");
		// Uses the notice's own id, not the values from the split intent string.
		params.put("id", mNoticeInfo.getId());// 通知id
		request(0, false, false, params, ResultBean.class, new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
			}
		});
	}

	@Override
	public void find() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		vpIndicator = (PageControl) findViewById(R.id.vpIndicator);
		// Keeps the indicator dot in step with the visible page.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				vpIndicator.setCurrentPage(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void finish() {
		// Gives 200 when no question has isFinish 0 (which includes an empty list) and 400
		// otherwise, set before super.finish().
		boolean flag = true;
		for (NoticeVoteInfo info : votes) {
			if (info.getIsFinish() == 0) {
				flag = false;
			}
		}
		if (flag) {
			setResult(200);
		}
		else {
			setResult(400);
		}
		super.finish();
	}

	/**
	 * One page per question in votes; pages rebind cached views instead of inflating new ones.
	 */
	private class MyVoteAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return votes.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so the key is compared by identity.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view;
			ItemView itemView;
			if (position < mPagerViews.size()) {
				view = mPagerViews.get(position);
				itemView = (ItemView) view.getTag();
			}
			else {
				itemView = new ItemView();
				view = inflate(R.layout.item_notice_vote_problem);
				itemView.list = (ListViewForScrollView) view.findViewById(R.id.list);
				itemView.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				itemView.tvCount = (TextView) view.findViewById(R.id.tvCount);
				itemView.TvDecs = (TextView) view.findViewById(R.id.TvDecs);
				itemView.TvType = (TextView) view.findViewById(R.id.TvType);
				itemView.btnSubmit = (TextView) view.findViewById(R.id.btnSubmit);
				view.setTag(itemView);
				mPagerViews.add(view);
			}
			NoticeVoteInfo info = votes.get(position);
			// Numbers titles from 1: position 0 with title "Lunch" shows "1. Lunch", after emoji
			// parsing.
			itemView.tvTitle.setText(EmojiParseUtils.parseServer((position + 1) + ". " + info.voteTitle));
			itemView.tvCount.setText(info.getVotecount() + "人参与");
			// isFinish 0 shows selectable options and the submit bar, and 1 shows results with the
			// bar hidden.
			switch (info.getIsFinish()) {
			case 0:// 未完成

				// voteType 1 is labelled single choice; any other value is labelled multiple
				// choice.
				itemView.TvType.setText(info.voteType == 1 ? "单选" : "多选");
				itemView.TvDecs.setText("本次投票共" + votes.size() + "个题目，本题为第" + (position + 1) + "题");

				NoticeVoteAdapter adapter = new NoticeVoteAdapter(mAct, votes.get(position).getMessageNotifyVoteLibraryItems(),
						info.voteType);
				itemView.list.setAdapter(adapter);
				itemView.btnSubmit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The final position ties this button to its own question.
						submit(v, position);
					}
				});
				view.findViewById(R.id.llBot).setVisibility(View.VISIBLE);
				break;
			case 1:// 完成

				NoticeVoteAnswerAdapter answerAdapter = new NoticeVoteAnswerAdapter(mAct, info);
				itemView.list.setAdapter(answerAdapter);
				view.findViewById(R.id.llBot).setVisibility(View.GONE);
				break;
			}
			// Resizes the list to the full height of its rows so it shows completely inside the
			// page.
			ViewUtils.setListViewHeightBasedOnChildren(itemView.list);
			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the cached view but keeps it in mPagerViews for reuse.
			container.removeView(mPagerViews.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes each notifyDataSetChanged destroy and re-instantiate every page,
			// which rebinds the views with current data.
			return POSITION_NONE;
		}

		/**
		 * View holder kept as the page view's tag so cached pages skip the findViewById lookups.
		 */
		class ItemView {
			ListViewForScrollView list;
			TextView tvTitle, tvCount, TvDecs, TvType, btnSubmit;
		}
	}
}
