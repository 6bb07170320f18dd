/*
 * Shows a paged feed of friends' baby records with pull-to-refresh and load-more, and lets the
 * user comment on, reply to, delete comments on and forward those records. getData posts the
 * current page and size to the server, and onLoadSuccess either replaces or appends to records,
 * which is the same list the adapter draws. onLoadSuccess also writes each page to a local cache
 * table, and that cache fills the list before the first page arrives. The page and mIsRefresh
 * fields steer refresh against load-more, and stopListStatus resets them after every response. A
 * header menu slides in and out, and touches outside it or above the bottom edit box close them.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.CacheBabyFriendRecordsTable;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.Comment;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.net.HtReqUtils;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.adapter.BabyRecordsAdapter;
import com.lornedor.aibaby.ui.view.SecondView;
import com.lornedor.aibaby.utils.BottomEditManager;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.anim.menu.MenuManager;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.PromptUtils;
import fwork.view.listview.LVUDRefresh;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 亲友宝贝
 */
public class BabysFriendActivity extends MyBaseActivity implements LVUDRefresh.IXListViewListener {

	private SecondView mView;
	private BabyRecordsAdapter adapter;
	private View spinner;
	private CacheBabyFriendRecordsTable babyFriendRecordsTable;
	/**
	 * One-based page number sent as pageNo; onLoadMore raises it before requesting and a failed
	 * load-more lowers it again.
	 */
	private int page = 1;
	private int size = 15;
	/**
	 * When true, the next successful response replaces records instead of appending;
	 * stopListStatus clears it after each response.
	 */
	private boolean mIsRefresh = true;
	/**
	 * This exact list is handed to the adapter in setListener, so it is only mutated in place and
	 * followed by notifyDataSetChanged.
	 */
	private List<BabyRecord> records = new ArrayList<BabyRecord>();
	private BottomEditManager bottomEditManager;
	public static final int REQ_REC_DETAILS = 2002, REQ_REC_MSG_CENTER = 2003;
	private SimpleDateFormat dateFormat;

	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new SecondView(mAct);
		setContentView(mView.view);

		topManager.init("亲友宝贝", R.drawable.btn_arrow_green_down);
		firstShowHelpTip(R.id.iv_help_tip, R.drawable.help_);

		spinner = inflate(R.layout.layout_head_spinner_records);
		spinner.findViewById(R.id.btnS1).setOnClickListener(this);

		mView.rlList.addView(spinner, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// INVISIBLE marks the closed state: clickRightBtn toggles on it and dispatchTouchEvent
		// only checks the menu when VISIBLE.
		spinner.setVisibility(View.INVISIBLE);

		bottomEditManager = new BottomEditManager(mAct);
		babyFriendRecordsTable = new CacheBabyFriendRecordsTable(mAct);
		dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		initMoreButtons();
	}

	private void initMoreButtons() {
		new MenuManager(BabysFriendActivity.this, null);
	}

	/**
	 * Needs adapter and babyFriendRecordsTable, so it only works after initView and setListener
	 * have run. Without baby info it only switches mView's visibility; otherwise it loads only
	 * while records is empty.
	 */
	private void fillViewData() {
		if (Config.userInfo.babyInfo == null) {
			mView.setVisibility(View.VISIBLE);
		} else {
			mView.setVisibility(View.GONE);
			if (records.size() == 0) {
				// 加载第一页数据
				mIsRefresh = true;
				getData(true);

				// 网络数据返回前先显示缓存数据
				List<BabyRecord> tempRecords = babyFriendRecordsTable.find();
				// The network request is already started, so records is checked again here: cached
				// rows are added only if the response has not filled the list yet.
				if (tempRecords != null && records.size() == 0) {
					records.addAll(tempRecords);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the screen reloads only when the list is still empty; existing records are
		// kept as they are.
		fillViewData();
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.ibtnMore, R.id.btnComplete, R.id.rlVisitors, R.id.rlSupport, R.id.rlComment, R.id.rlPartner);
		adapter = new BabyRecordsAdapter(mAct, records, 1);
		mView.list.setAdapter(adapter);
		mView.list.setOnItemClickListener(new MyOnItemClicker());
		// Load-more stays off until onRefresh turns it on, or until a short page turns it off
		// again.
		mView.list.setPullLoadEnable(false);
		mView.list.setXListViewListener(this);
		mView.list.setRefreshStatus();

		fillViewData();
	}

	private void getData(boolean show) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/children-growing-space-item!friendsBaby.action");
		params.put("pageNo", page + "");
		params.put("pageSize", size + "");
		params.put("lastTime", "");

		// Request id 1 is the only id the success handler acts on.
		request(1, false, params, BabyRecordsBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				if (reqId == 1) {
					BabyRecordsBean bean = (BabyRecordsBean) res;
					JSON.toJSONString(bean);
					onLoadSuccess(bean);
				}
			}

			@Override
			public void onReqFail(int reqId, HtResp res) {
				// Undoes the increment from onLoadMore so the same page is asked for again; e.g.
				// page 3 fails, page becomes 2, and the next load-more requests 3 again.
				if (!mIsRefresh && page > 1) {
					page--;
				}
				stopListStatus();
			}
		});
	}

	private void onLoadSuccess(final BabyRecordsBean bean) {
		final List<BabyRecord> data = bean.getData();
		// 长度比较
		if (bean.msg.equals("没有数据")) {
			mView.list.setPullLoadEnable(false);
		} else if (data == null || data.size() == 0) {
			mView.list.setPullLoadEnable(false);
		}
		// 添加数据
		if (data != null) {
			// Refresh swaps in the first page; load-more appends, so page 2 follows page 1's 15
			// rows.
			if (mIsRefresh)
				records.clear();
			records.addAll(data);
			adapter.notifyDataSetChanged();

			// 缓存数据
			new Thread() {

				@Override
				public void run() {
					babyFriendRecordsTable.addAllData(data);
				}

			}.start();
		}
		// 页面状态
		stopListStatus();
	}

	private void stopListStatus() {
		mIsRefresh = false;
		mView.list.stopRefresh();
		mView.list.stopLoadMore();
		// The list's "last refreshed" label shows the local time in HH:mm form, for example 14:05.
		mView.list.setRefreshTime(dateFormat.format(System.currentTimeMillis()));
	}

	/**
	 * 点击评论：他人的评论则回复，自己的评论则删除
	 */
	public void onClick(final int itemPosition, final int commentPosition, BabyRecord value, UserInfo userInfo) {
		if (userInfo != null) {
			if (!TextUtils.isEmpty(userInfo.getDisplayName())) {
				if (!userInfo.getDisplayName().equals("我")) {
					replay(value, userInfo);
				} else {
					deleteComment(itemPosition, commentPosition, false);
				}
			} else {
				replay(value, userInfo);
			}
		} else {
			deleteComment(itemPosition, commentPosition, false);
		}
	}

	/**
	 * Holds the record being edited so the dialog and the later server callback both reach the
	 * same object.
	 */
	BabyRecord babyRecord;

	/**
	 * Asks for confirmation, then posts a delete for the comment at commentPosition. On code "100"
	 * it removes the item locally, rewrites the cached row and redraws the list. With isPraise it
	 * removes the first praise whose author shows as "我" instead of the comment at
	 * commentPosition.
	 */
	public void deleteComment(final int itemPosition, final int commentPosition, final boolean isPraise) {
		babyRecord = records.get(itemPosition);
		new AlertDialog.Builder(mAct).setTitle("提示").setMessage("确定删除该条评论吗？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("url_action", "/space/children-growing-space-comment!delete.action");
				params.put("commentIds", babyRecord.getComments().get(commentPosition).getId());// 评论ID列表
				HtReq mHtReq = new HtReq();
				mHtReq.params = params;
				mHtReq.reqId = 10000;
				HtReqPostThread mHtReqPostThread = new HtReqPostThread(mAct, mHtReq, ResultBean.class, new HtCallBack() {
					@Override
					public void onSuccess(HtResp resp, int reqId) {
						// The request dialog is dismissed before the result code is checked, so it
						// also closes when the server rejects the delete.
						PromptUtils.disReqDlog();
						if ("100".equals(((ResultBean) resp.bean).getCode())) {
							if (isPraise)
								toast("取消赞成功");
							else
								toast("评论已删除");
							if (isPraise) {
								ArrayList<Comment> tempPrises = babyRecord.getPraises();
								int index = -1;
								for (int i = 0; i < tempPrises.size(); i++) {
									Comment comment = tempPrises.get(i);
									if (comment.getUser().getDisplayName().equals("我")) {
										index = i;
										break;
									}
								}
								if (index != -1) {
									tempPrises.remove(index);
								}
								babyRecord.setPraises(tempPrises);
							} else {
								ArrayList<Comment> tempPrises = babyRecord.getComments();
								tempPrises.remove(commentPosition);
								babyRecord.setComments(tempPrises);
							}
							// 更新数据库
							babyFriendRecordsTable.updateRecord(babyRecord);
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFail(HtResp resp, int reqId) {
						super.onFail(resp, reqId);
					}
				});
				mHtReqPostThread.start();
			}
		}).show();
	}

	private void replay(final BabyRecord value, final UserInfo userInfo) {
		bottomEditManager.show(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mComment = bottomEditManager.etCon.getText().toString().trim();
				// A blank or all-space entry only shows a toast and leaves the edit box open.
				if (isNull(mComment)) {
					toast("评论内容不能空");
				} else {
					bottomEditManager.hide();
					// A reply passes the target user's id and the emoji-encoded text; the adapter
					// sends it.
					adapter.dealActionPraise(value, false, userInfo.getUserId(), EmojiParseUtils.sendToServer(mComment, mAct));
				}
			}
		}, "回复" + userInfo.getDisplayName());
	}

	public void onClick(View v, final BabyRecord value) {
		switch (v.getId()) {
		case R.id.btnGo:// 转发
			transRecord(value);
			break;
		case R.id.btnComment:// 评论
			bottomComment(value);
		default:
			break;
		}
	}

	private void bottomComment(final BabyRecord value) {
		bottomEditManager.show(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mComment = bottomEditManager.etCon.getText().toString().trim();
				if (isNull(mComment)) {
					toast("评论内容不能空");
				} else {
					bottomEditManager.hide();
					// A top-level comment passes an empty user id and the trimmed text as typed,
					// without the emoji encoding used in the other comment paths.
					adapter.dealActionPraise(value, false, "", mComment);
				}
			}
		}, "评论");
	}

	private void transRecord(BabyRecord value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/class-space-item!share.action");
		params.put("itemId", value.getItemId());
		// Uses the current user's child id, so this needs Config.userInfo.babyInfo to be set.
		params.put("childId", Config.userInfo.babyInfo.getId()); // 当前用户孩子id

		HtReq htReq = new HtReq();
		htReq.params = params;
		HtReqUtils.req(mAct, htReq, ResultBean.class, new HtCallBack() {

			@Override
			public void onSuccess(HtResp resp, int reqId) {
				// "100" is the success code that this file also checks when deleting a comment.
				if ("100".equals((((ResultBean) resp.bean).code))) {
					toast("转发成功");
				} else {
					PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
				}
			}

			@Override
			public void onFail(HtResp resp, int reqId) {
				PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
				super.onFail(resp, reqId);
			}
		});

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnComplete:
			jump(BabyDetailInfoEditActivity.class);// 添加宝贝
			// The feed closes after opening the add-baby screen, so the user does not come back to
			// an empty feed.
			finish();
			break;
		case R.id.ibtnRight:
			clickRightBtn();
			break;
		case R.id.btnS1:// 消息中心
			// Only whether unread comments exist is passed on, as a boolean, not their count.
			int unRead = Config.userInfo.babyInfo.friendsBabySpaceComment;
			Intent intent = new Intent(mAct, MessageCenterActivity.class);
			intent.putExtra("msg_type", 2);
			intent.putExtra("BASE_INTENT_DATA", unRead > 0);
			jumpResult(intent, REQ_REC_MSG_CENTER);
			// Launching the message center also toggles the header menu closed.
			clickRightBtn();
			break;

		default:
			break;
		}
	}

	public void onClick(final BabyRecord value) {// 评论
		bottomEditManager.show(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mComment = bottomEditManager.etCon.getText().toString().trim();
				if (isNull(mComment)) {
					toast("评论内容不能空");
				} else {
					bottomEditManager.hide();
					String sendMsg = EmojiParseUtils.sendToServer(mComment, mAct);
					adapter.dealActionPraise(value, false, "", sendMsg);
				}
			}
		}, "评论");
	}

	private void clickRightBtn() {
		if (spinner.getVisibility() == View.INVISIBLE) {
			spinner.setVisibility(View.VISIBLE);
			// Opening slides the menu down from one own-height above (-1) to its place (0) over
			// 200 ms; closing runs the reverse.
			TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
					Animation.RELATIVE_TO_SELF, 0);
			animation.setDuration(200);
			spinner.startAnimation(animation);
		} else {
			spinner.setVisibility(View.INVISIBLE);
			TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1);
			animation.setDuration(200);
			spinner.startAnimation(animation);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A returned detail record replaces the entry with the same itemId at the same position;
		// if no entry matches, the list is left as it is.
		switch (requestCode) {
		case REQ_REC_DETAILS:
			if (resultCode == 200) {
				BabyRecord babyRecord = (BabyRecord) data.getSerializableExtra("res_2_rec_list");
				int itemPosition = -1;
				for (int j = 0; j < records.size(); j++) {
					if (records.get(j).getItemId().equals(babyRecord.getItemId())) {
						itemPosition = j;
						break;
					}
				}
				if (itemPosition != -1) {
					records.remove(itemPosition);
					records.add(itemPosition, babyRecord);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case REQ_REC_MSG_CENTER:
			if (resultCode == 200) {
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean flag = false;
		// On ACTION_DOWN, a touch outside the open menu's vertical span closes it, and a touch
		// above the bottom edit box hides that box. Either case consumes the event, so the list
		// underneath does not also react.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (spinner.getVisibility() == View.VISIBLE) {
				int[] location = new int[2];
				spinner.getLocationOnScreen(location);
				float rawY = ev.getRawY();
				int top = spinner.getTop() + location[1];
				int bottom = spinner.getBottom() + location[1];
				if (rawY < top || rawY > bottom) {
					flag = true;
					clickRightBtn();
				}
			}

			if (bottomEditManager.isShow()) {
				int[] location = new int[2];
				bottomEditManager.llMod.getLocationOnScreen(location);
				float rawY = ev.getRawY();
				int top = location[1];
				if (rawY < top) {
					flag = true;
					bottomEditManager.hide();
				}
			}
			if (flag)
				return flag;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onRefresh() {
		// Refresh always restarts from page 1 and turns load-more back on.
		page = 1;
		mIsRefresh = true;
		mView.list.setPullLoadEnable(true);
		getData(false);
	}

	@Override
	public void onLoadMore() {
		page++;
		mIsRefresh = false;
		getData(false);
	}

	private class MyOnItemClicker implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List positions are one ahead of records: tapping position 2 opens records.get(1),
			// and positions 0 and 1 open nothing.
			if (position > 1) {
				Intent intent = new Intent(mAct, BabyRecordDetailActivity.class);
				intent.putExtra("BASE_INTENT_DATA", (Serializable) records.get(position - 1));
				intent.putExtra("act_type", 2);
				jump(intent);
			}
		}

	}

}
