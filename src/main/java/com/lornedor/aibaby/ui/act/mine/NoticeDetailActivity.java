/*
 * Shows one class notice and lets the parent answer it. The notice comes either as a serialized
 * NoticeInfo in extra "b" or, failing that, is fetched by the id in "BASE_INTENT_DATA", then
 * cached in CacheNoticeTable and marked read. The notice is rendered into NoticeDetailsView, and
 * the feedback count is loaded. The bottom button acts on messageType: 1 sends an acknowledgement,
 * 2 checks the vote lock before opening NoticeVoteActivity, and 3 opens vote details. finish()
 * reports the feedback and read flags back to the caller with result code 200.
 */
package com.lornedor.aibaby.ui.act.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.CacheNoticeTable;
import com.lornedor.aibaby.model.CheckState;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.Notice;
import com.lornedor.aibaby.model.bean.NoticeBean;
import com.lornedor.aibaby.model.bean.NoticeBean.NoticeInfo;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.StringBean;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.chat.ChatActivity;
import com.lornedor.aibaby.ui.view.NoticeDetailsView;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.Prefer;
import fwork.image.load11.AsyncImageTask;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.DensityUtil;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class NoticeDetailActivity extends MyBaseActivity {

	/**
	 * Drives iKnow(). It is taken from the notice type in dealBeanData2 and forced to 3 when the
	 * notice is unlocked and already answered.
	 */
	private int messageType;
	/**
	 * 是否已经反馈
	 */
	private boolean mHasFeed = false;
	private NoticeBean.NoticeInfo mNoticeInfo;
	private NoticeDetailsView mView;
	/**
	 * Request code that onActivityResult matches to recognise the vote screen's return.
	 */
	private static final int REQ_ANSWER_VOTE = 2001;
	/**
	 * Result extra key holding 1 or 0 for whether feedback was sent, written in finish().
	 */
	public static final String RES_FEEDBACK = "feedback";
	public static final String RES_READ = "res_read";
	/**
	 * Stays 0 until setRead succeeds, then reported to the caller under RES_READ.
	 */
	private int mHasRead = 0;
	/**
	 * Id of the per-user NoticeInfo record, used as the cache key and as the first half of the
	 * vote screen's "notifyId-messageNotifyId" data.
	 */
	private String notifyId;
	/**
	 * Id of the underlying notice, sent with the stats, read, lock-check and cache response
	 * updates.
	 */
	private String messageNotifyId;
	private CacheNoticeTable noticeTable;

	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new NoticeDetailsView(mAct);
		setContentView(mView.view);
		topManager.init("通知", "进入群聊");
		// Moving focus onto the top bar keeps it off the content views when the screen opens.
		View inTop = findViewById(R.id.inTop);
		inTop.setFocusable(true);
		inTop.setFocusableInTouchMode(true);
		inTop.requestFocus();
		noticeTable = new CacheNoticeTable(mAct);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The view is rebuilt before setIntent and setListener so that setListener reads the new
		// intent's extras into a fresh layout.
		initView(null);
		setIntent(intent);
		setListener();
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnKnow);
		// If extra "b" is missing, getId throws on null and the check below fetches by id. If the
		// failure comes after mNoticeInfo is set, the catch fetches instead, so only one fetch
		// happens.
		try {
			mNoticeInfo = (NoticeInfo) getIntent().getSerializableExtra("b");
			notifyId = mNoticeInfo.getId();
			messageNotifyId = mNoticeInfo.getMessageNotify().getId();
			dealBeanData(mNoticeInfo);
			getFeedCount();
		} catch (Exception e) {
			if (mNoticeInfo != null) {
				mApp.flag = true;
				getData();
			}
		}
		if (mNoticeInfo == null) {
			mApp.flag = true;
			getData();
		}
	}

	/**
	 * Reads responseCount from the first object of the JSON array in the response data, e.g.
	 * [{"responseCount":"5"}] shows "5名宝宝已反馈". Any parse error is swallowed and leaves the text as
	 * it was.
	 */
	private void getFeedCount() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action","/message/message-notify!getMessageStat.action");
		params.put("messageId", messageNotifyId);
		String cid = Prefer.getInstense(mAct).getString("user_info_class_id",
				"");
		params.put("classId", cid);
		request(false, params, StringBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean result) {
				StringBean bean = (StringBean) result;
				try {
					String responseCount = new JSONArray(bean.getData())
							.getJSONObject(0).getString("responseCount");
					ViewUtils
							.setText(
									mView.tvFeedCount,
									"" + responseCount + "名宝宝已反馈",
									NoticeDetailActivity.this);
					// The "needs vote" hint is hidden once answered and shown only for vote
					// notices (type 2).
					if (mNoticeInfo.getIsResponse() == 1) {
						mView.tvNeedVote.setVisibility(View.GONE);
					} else {
						if (mNoticeInfo.getMessageNotify().getMessageType() == 2) {
							mView.tvNeedVote.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The server is told the notice with this id is read. The local cache update uses notifyId,
	 * not the id passed in.
	 */
	public void setRead(String id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action",
				"/message/message-notify-to-user!changeRead4Push.action");
		params.put("messageId", id);
		params.put("isRead", "1");
		request(false, params, ResultBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				mHasRead = 1;
				noticeTable.updateRead(notifyId);
			}
		});
	}

	/**
	 * Takes the first item of the response as the notice, caches it and marks it read locally. It
	 * calls setRead on the server only when the notice was unread.
	 */
	private void getData() {
		try {
			notifyId = getIntent().getStringExtra("BASE_INTENT_DATA");
		} catch (Exception e) {
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/message/message-notify!find.action");
		params.put("id", notifyId);
		String cid = Prefer.getInstense(mAct).getString("user_info_class_id",
				"");
		String bid = Prefer.getInstense(mAct).getString("user_info_baby_id",
				"");
		params.put("classId", cid);
		params.put("bbId", bid);
		request(params, NoticeBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean result) {
				NoticeBean bean = (NoticeBean) result;
				List<NoticeInfo> ns = bean.getBean();
				if (ns != null && ns.size() > 0) {
					NoticeInfo info = ns.get(0);
					if (info != null) {
						mNoticeInfo = info;
						noticeTable.addData(mNoticeInfo);
						List<NoticeInfo> infos = new ArrayList<NoticeBean.NoticeInfo>();
						infos.add(mNoticeInfo);
						noticeTable.addAllData(infos);
						noticeTable.updateRead(mNoticeInfo.getId());
						messageNotifyId = mNoticeInfo.getMessageNotify().getId();
						dealBeanData(info);
						if (info.getIsRead() == 0) {
							setRead(info.getMessageNotify().getId());
						}
					}
				}
				// Runs even when the response list is empty; the feed-count callback then swallows
				// the resulting error.
				getFeedCount();
			}
		});
	}

	/**
	 * Sets the first button visibility and the time and sender lines. dealBeanData2 runs last and
	 * can override that visibility.
	 */
	protected void dealBeanData(NoticeInfo info) {
		if (info != null) {
			Notice notice = info.getMessageNotify();
			if (info.getIsResponse() == 1) {
				if (notice.getMessageType() == 1) {
					mView.btnKnow.setVisibility(View.GONE);
					mView.btnKnow.setVisibility(View.GONE);
				}
			} else {
				mView.btnKnow.setVisibility(View.VISIBLE);
			}
			ViewUtils.setText(mView.tvTime, info.getShowTime(), this);
			ViewUtils.setText(mView.tv_fromuser,
					"发送老师:" + info.getMessageNotify().fromUserName, this);
			dealBeanData2(info);
		}
	}

	/**
	 * Later visibility rules override earlier ones, and the isfeedback extra decides last. For
	 * example, isFinish=1, isLock=0, isResponse=0 and isfeedback=0 hide the button, then show it,
	 * then show it again.
	 */
	protected void dealBeanData2(NoticeInfo info) {
		Notice result = info.getMessageNotify();
		if (result != null) {
			mView.tvTitle.setText(EmojiParseUtils.parseServer(result
					.getMessageName()));
			ViewUtils.setText(mView.tvName, "" + result.getOrgId(), this);
			mView.tvContent.setText(EmojiParseUtils.parseServer(result
					.getContent()));
			mView.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
			// The label defaults to "我知道了" for any type other than 2. An answered notice becomes
			// "查看结果", and an unlocked, answered one becomes "查看详情" further down.
			String btn = "我知道了";
			messageType = result.getMessageType();
			switch (messageType) {
			case 1:
				btn = "我知道了";
				break;
			case 2:
				btn = "投票";
				break;
			}
			if (info.getIsResponse() == 1) {
				btn = "查看结果";
			}
			ViewUtils.setText(mView.btnKnow, btn, this);
			if (result.getIsFinish() == 1) {
				mView.btnKnow.setVisibility(View.GONE);
			}
			ArrayList<Picture> datas = new ArrayList<Picture>();
			List<Picture> userPicFiles = result.getUserPicFiles();
			if (userPicFiles != null) {
				datas.addAll(userPicFiles);
				initPicture(datas);
			}
			if (result.isLock == 0) {
				if (result.isResponse == 0) {
					mView.btnKnow.setVisibility(View.VISIBLE);
				} else {
					messageType = 3;
					mView.btnKnow.setVisibility(View.VISIBLE);
					mView.btnKnow.setText("查看详情");
				}
			} else {
				mView.btnKnow.setVisibility(View.GONE);
			}
			// A missing "isfeedback" key reads as 0, which makes the button visible.
			int isfeedback = getIntent().getExtras().getInt("isfeedback");
			if (isfeedback == 0) {
				mView.btnKnow.setVisibility(View.VISIBLE);
			} else {
				if (result.getMessageType() == 1) {
					mView.btnKnow.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Rebuilds one row per picture. A tap opens ImagesActivity with the whole list at that index.
	 * A loaded image is scaled to screen width keeping its aspect ratio: with sWidth 1080, a
	 * 540x300 bitmap gets height 1080/540*300 = 600.
	 */
	private void initPicture(final ArrayList<Picture> datas) {
		mView.llListPic.removeAllViews();
		for (int i = 0; i < datas.size(); i++) {
			Picture picture = datas.get(i);
			View view = inflate(R.layout.item_notice_detail_picture);
			ImageView ivPic = (ImageView) view.findViewById(R.id.ivPic);
			final int position = i;
			ivPic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mAct, ImagesActivity.class);
					intent.putExtra("img_type", 2);
					intent.putExtra("img_data", datas);
					intent.putExtra(
							"img_position",
							position);
					jump(intent);
				}
			});
			ViewUtils.setImage(ivPic, picture, 2,
					new AsyncImageTask.OnLoadFinishListener() {
						@Override
						public void onLoadFinish(View iv, Bitmap bitmap,
								String path) {
							if (bitmap != null) {
								int bitmapWidth = bitmap.getWidth();
								int bitmapHeight = bitmap.getHeight();
								ViewGroup.LayoutParams params = iv.getLayoutParams();
								params.width = DensityUtil.sWidth;
								params.height = (int) ((float) DensityUtil.sWidth
										/ bitmapWidth * bitmapHeight);
								iv.setLayoutParams(params);
							}
						}
					});
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT for the row.
			mView.llListPic.addView(view, i, new ViewGroup.LayoutParams(-1, -2));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// btnRight is the top bar's right button, labelled "进入群聊" in initView.
		case R.id.btnRight:
			goGroupChat();
			break;
		case R.id.btnKnow:
			iKnow();
			break;
		}
	}

	/**
	 * Opens the class chat room. Its jid is the baby's class room, and its display name is the
	 * text before the last underscore, e.g. "class12_x" gives "class12".
	 */
	private void goGroupChat() {
		String classRoom = Config.userInfo.babyInfo.getClassRoom();
		Friend f = new Friend();
		f.setJid(classRoom);
		f.setShowName(classRoom.substring(0,classRoom
						.lastIndexOf("_")));
		f.setItemType(2);
		Intent intent = new Intent(mAct, ChatActivity.class);
		intent.putExtra("BASE_INTENT_DATA", f);
		jump(intent);
	}

	private void iKnow() {
		switch (messageType) {
		case 1:
			setNoticeFeedback();
			break;
		case 2:// 投票
			checkStatus();
			break;
		case 3:// 查看详情
			// Passes the same "notifyId-messageNotifyId" pair as the vote path, plus the notice
			// itself under "n".
			jump(new Intent(mAct, NoticeVoteActivity.class).putExtra(DATA, mNoticeInfo.getId()+"-"+mNoticeInfo.getMessageNotify().getId()).putExtra("n", mNoticeInfo));
			break;
		}
	}
	
	/**
	 * Asks the server whether the vote is locked by another family member. Only code "100" with
	 * status "0" opens the vote screen for a result. Config.tmp receives the response stat id just
	 * before the screen starts.
	 */
	private void checkStatus(){
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("url_action", "/message/message-notify-to-user!checkStatus.action");
		params.put("messageId", messageNotifyId);
		params.put("statusName", "isLock");
		params.put("bbId", Config.userInfo.getBbId());
		HtReq mHtReq = new HtReq();
		mHtReq.reqId = 8;
		mHtReq.params = params;
		show();
		HtReqPostThread post = new HtReqPostThread(mAct, mHtReq,
				CheckState.class,
				new HtCallBack()
				  {

					@Override
					public void onSuccess(HtResp resp, int reqId) {
						dismiss();
						CheckState res = (CheckState) resp.bean;
						if (res!=null && "100".equals(res.code)) {
							if (!TextUtils.isEmpty(res.data.get(0).status)) {
								if (res.data.get(0).status.equals("0")) {//0该任务未锁住,1该任务已锁住
									Intent intent = new Intent(mAct, NoticeVoteActivity.class);
									intent.putExtra("BASE_INTENT_DATA", notifyId+"-"+messageNotifyId);
									intent.putExtra("n", mNoticeInfo);
									Config.tmp = mNoticeInfo.getResponseStatId();
									startActivityForResult(intent, REQ_ANSWER_VOTE);
								} else {
									toast("当前您有家人正在投票，请稍后");
								}
							} else {
								toast("服务器未返回枷锁信息");
							}
						}else if (res != null) {
							toast(res.msg);
						}
					}

					@Override
					public void onFail(HtResp resp, int reqId) {
						super.onFail(resp, reqId);
					}  
		});
		post.start();
	}

	/**
	 * 我知道了
	 */
	private void setNoticeFeedback() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action","/message/message-notify-to-user!changeResponse.action");
		params.put("id", mNoticeInfo.getId());
		params.put("isRead", "1");
		// Disabling the button stops a second tap from sending another request. On success the
		// screen closes with mHasFeed set, so finish() reports the feedback.
		mView.btnKnow.setEnabled(false);
		request(0,false,false,params, ResultBean.class,
				new OnReqBackListener() {

					@Override
					public void onReqSuccess(int reqId, ResultBean res) {
						mHasFeed = true;
						finish();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A vote screen returning 200 marks feedback and relabels the button. If the notice was
		// still unanswered, the acknowledgement is sent, and its success closes this screen.
		case REQ_ANSWER_VOTE: {// 投票
			if (resultCode == 200) {
				mHasFeed = true;
				TextView tv = (TextView) findViewById(R.id.btnKnow);
				tv.setText("查看结果");
				if (mNoticeInfo.getIsResponse() == 0) {
					setNoticeFeedback();
					// Set right away because the request above is asynchronous, so a second vote
					// return will not resend it.
					mNoticeInfo.setIsResponse(1);
				}
			}
			break;
		}
		}
	}

	/**
	 * Reports the feedback and read flags and the notice id, then updates the cache. The try lets
	 * the screen still close when mNoticeInfo is null, skipping the report.
	 */
	@Override
	public void finish() {
		try {
			Intent data = new Intent();
			data.putExtra(RES_FEEDBACK, mHasFeed ? 1 : 0).putExtra(RES_READ, mHasRead);
			String id = mNoticeInfo.getId();
			data.putExtra("id", id);
			setResult(200, data);
			noticeTable.updateRead(id);
			if (mHasFeed) noticeTable.updateResponse(mNoticeInfo.getMessageNotify().getId());
		} catch (Exception e) {
		}
		super.finish();
	}

	static class ViewHolder {
		ImageView imageView;
	}
}
