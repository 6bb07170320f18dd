/*
 * Shows the current child's space messages as a paged list from /space/space!myMessages.action, 15
 * per page, with pull-to-refresh and load-more from LVUDRefresh. The fields page and mIsRefresh
 * tie these together. A refresh resets to page 1 and replaces the list. Load-more advances the
 * page and appends, and a failed load-more steps the page back. A non-empty response clears
 * Config.userInfo.spaceCommentCount, saves spaceLastTime and sets result 200. Tapping a message of
 * item type 1 or 2 opens the matching record detail.
 */
package com.lornedor.aibaby.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.MessageCenterBean;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordDetailActivity;
import com.lornedor.aibaby.ui.act.mine.ClassRecordDetailActivity;
import com.lornedor.aibaby.ui.view.SecondView;
import com.lornedor.aibaby.utils.UserInfoUtils;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.base.MyBaseAdapter;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.utils.DateUtils;
import fwork.utils.ViewUtils;
import fwork.view.listview.LVUDRefresh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**消息中心
 * 
 */

public class MessageCenterActivity extends MyBaseActivity implements LVUDRefresh.IXListViewListener {
	/**
	 * Intent key read into mMessageType in initView, defaulting to 1.
	 */
	public static final String MSG_TYPE = "msg_type";
	public static final String FRIENDS_BABY_SPACE_COMMENT_IDS = "friendsBabySpaceCommentIds";
	public static final String GROWING_SPACE_COMMENT_IDS = "growingSpaceCommentIds";
	public static final String CLASS_SPACE_COMMENTIDS = "classSpaceCommentIds";
	private SecondView mView;
	private MyAdapter myAdapter;
	private int mMessageType;
	/**
	 * Starts true so the first load replaces rather than appends; stopListStatus turns it off
	 * after every response.
	 */
	private boolean mIsRefresh = true;
	private int page = 1;
	private int size = 15;
	private List<MessageCenterBean.Message> datas = new ArrayList<MessageCenterBean.Message>();

	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new SecondView(mAct);
		setContentView(mView.view);
		topManager.init("消息中心");
		mMessageType = getIntent().getIntExtra(MSG_TYPE, 1);
	}

	@Override
	public void setListener() {
		super.setListener();
		// Load-more stays off until a full page arrives.
		mView.list.setPullLoadEnable(false);
		mView.list.setXListViewListener(this);
		mView.list.setRefreshStatus();
		myAdapter = new MyAdapter(mAct, datas);
		mView.list.setAdapter(myAdapter);
		mView.list.setOnItemClickListener(new MyItemer());
		getData();
	}

	private void getData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/space!myMessages.action");
		params.put("pageNo", page);
		params.put("pageSize", size);
		// Requires Config.userInfo and its babyInfo to be set before this screen loads.
		params.put("childId", Config.userInfo.babyInfo.getId());
		params.put("messageType", 4);
		// 加为班级空间的参数
		params.put("classId", Config.userInfo.babyInfo.getClassId());
		params.put("childId", Config.userInfo.babyInfo.getId());
		request(false, params, MessageCenterBean.class, new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				try {
					mView.list.setRefreshTime(DateUtils.getListRefreshTime());
					MessageCenterBean bean = (MessageCenterBean) res;
					// The unread comment count is cleared on every successful response, even one
					// with no messages.
					Config.userInfo.spaceCommentCount = 0;
					dealReqSuccess(bean);
					stopListStatus();
				} catch (Exception e) {
				}
			}

			@Override
			public void onReqFail(int reqId, HtResp res) {
				// Only load-more failures roll back: a failed request for page 3 returns page to
				// 2, so the next load-more asks for 3 again.
				if (!mIsRefresh && page > 1) {
					page--;
				}
				stopListStatus();
				super.onReqFail(reqId, res);
			}
		});
	}

	private void dealReqSuccess(MessageCenterBean bean) {
		List<MessageCenterBean.Message> data = bean.getData();
		// An empty page returns before clearing, so a refresh that finds nothing keeps the old
		// items and skips the preference save and setResult.
		if (data == null || data.size() <= 0) {
			mView.list.setPullLoadEnable(false);
			return;
		}
		if (mIsRefresh) {
			datas.clear();
		}
		datas.addAll(data);
		myAdapter.notifyDataSetChanged();
		// A full page suggests more may follow: 15 items enable load-more, while 9 disable it.
		if (data.size() < size) {
			mView.list.setPullLoadEnable(false);
		} else {
			mView.list.setPullLoadEnable(true);
		}
		UserInfoUtils.savePrefer(mAct, "spaceLastTime", Config.userInfo.spaceLastTime);
		setResult(200);
	}

	protected void stopListStatus() {
		// Resetting to false makes later loads append unless onRefresh sets it back to true.
		mIsRefresh = false;
		mView.list.stopRefresh();
		mView.list.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		page = 1;
		mIsRefresh = true;
		getData();
	}

	@Override
	public void onLoadMore() {
		page++;
		getData();
	}

	private class MyItemer implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List positions run one ahead of datas, so position 0 and any position past the data
			// are ignored.
			int pos = position - 1;
			if (pos >= 0 && datas.size() > pos) {
				MessageCenterBean.Message msg = datas.get(pos);
				Intent intent = new Intent();
				// Type 1 opens a baby record detail and type 2 a class record detail; any other
				// type returns without opening anything.
				switch (msg.getItemType()) {
				case 1:
					intent.setClass(mAct, BabyRecordDetailActivity.class);
					break;
				case 2:
					intent.setClass(mAct, ClassRecordDetailActivity.class);
					break;
				default:
					return;
				}
				intent.putExtra("BASE_INTENT_DATA", msg);
				intent.putExtra("t", false);
				startActivity(intent);
			}
		}

	}

	private static class MyAdapter extends MyBaseAdapter<MessageCenterBean.Message> {

		public MyAdapter(Context context, List<MessageCenterBean.Message> datas) {
			super(context, datas);
		}

		private static class ViewHolder {
			ImageView ivAvatar, ivPic;
			TextView tvTitle, tvContent, tvMessage, tvTime;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up once per inflated row and cached in the tag, so recycled
			// rows reuse them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflate(R.layout.item_message_center_list_item);
				holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
				holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MessageCenterBean.Message value = datas.get(position);
			UserInfo createUser = value.getUser();
			// Avatar preference is the small image, then the full image, then the default drawable
			// when the user or both URLs are missing.
			if (createUser != null) {
				if (!TextUtils.isEmpty(createUser.getImgSmallUrl())) {
					ViewUtils.setImage(holder.ivAvatar, createUser.getImgSmallUrl(), createUser.getImgType());
				} else if (!TextUtils.isEmpty(createUser.getImgUrl())) {
					ViewUtils.setImage(holder.ivAvatar, createUser.getImgUrl(), createUser.getImgType());
				} else {
					holder.ivAvatar.setImageResource(R.drawable.friend_default_avatar);
				}
			} else {
				holder.ivAvatar.setImageResource(R.drawable.friend_default_avatar);
			}
			// A praise message always shows the fixed text instead of its content.
			String msg = "点赞";
			if (!value.isPraise()) {
				msg = value.getContent();
			}
			holder.tvMessage.setText(EmojiParseUtils.parseServer(msg));
			ViewUtils.setText(holder.tvTime, value.getShowTime(), mContext);
			if (value.getUser() != null) {
				holder.tvTitle.setText(EmojiParseUtils.parseServer(value.getUser().getDisplayName()));
			}
			// Without an item picture the item text is shown; with one the text is cleared and the
			// picture is shown instead.
			if (isNull(value.getItemPicUrl())) {
				holder.ivPic.setVisibility(View.GONE);
				holder.tvContent.setText(EmojiParseUtils.parseServer(value.getItemContet()));
			} else {
				ViewUtils.setText(holder.tvContent, "", mContext);
				holder.ivPic.setVisibility(View.VISIBLE);
				ViewUtils.setImage(holder.ivPic, value.getItemPicUrl(), value.getItemPicType());
			}
			return convertView;
		}

		private static boolean isNull(String str) {
			return TextUtils.isEmpty(str);
		}

	}

}
