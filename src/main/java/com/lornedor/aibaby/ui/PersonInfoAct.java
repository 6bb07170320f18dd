/*
 * Shows a friend's profile card. The Friend passed in the intent sets the avatar and which
 * sections are visible. Setting listeners starts a request for the parent's info by userId, and
 * its first record fills the text fields and the children grid. Clicks place a call, open a chat
 * or open the remark editor. A returned remark is written into the cached info and the view is
 * filled again.
 */
package com.lornedor.aibaby.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.LoginBean;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.act.chat.ChatActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyMsgEditAvtivity;

import fwork.Prefer;
import fwork.base.MyBaseAdapter;
import fwork.image.rad.MyRadImageView;
import fwork.net008.bean.ResultBean;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**个人名片 */
public class PersonInfoAct extends MyBaseActivity {
	/**
	 * Matches the literal 3001 passed with the remark editor intent in onClick.
	 */
	private static final int REQ_MODIFY_INFO = 3001;
	
	private TextView tv_remark, tv_nickname, tvNick, tv_tel, tv_qianming, tv_sendinfo, tv_area, tv_age, tv_aihao, tv_phone, tv_displayname;
	private MyRadImageView ivAvatar;
	private LinearLayout llNick, ll_area, ll_aihao, ll_phone, ll_age, ll_baobao;
	private RelativeLayout llAvatar;
	private LinearLayout llName;
	private List<UserChild> children;
	private GridView grid;
	MyAdapter adapter;
	Friend friend;
	private ImageView iv_editremark;
	
	/**
	 * First UserInfo from the last successful request; null until then, and onActivityResult
	 * ignores edits while it is null.
	 */
	UserInfo info;
	
	@Override public void find() {
		super.find();
		grid = (GridView) getViewById(R.id.grid);
		iv_editremark = (ImageView) findViewById(R.id.iv_editremark);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		tv_displayname = (TextView) findViewById(R.id.tv_displayname);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_area = (TextView) findViewById(R.id.tv_area);
		llNick = (LinearLayout) findViewById(R.id.llNick);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tvNick = (TextView) findViewById(R.id.tvNick);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		tv_qianming = (TextView) findViewById(R.id.tv_qianming);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_aihao = (TextView) findViewById(R.id.tv_aihao);
		tv_sendinfo = (TextView) findViewById(R.id.tv_sendinfo);
		llName = (LinearLayout) findViewById(R.id.llName);
		llAvatar = (RelativeLayout) findViewById(R.id.llAvatar);
		ll_age = (LinearLayout) findViewById(R.id.ll_age);
		ivAvatar = (MyRadImageView) findViewById(R.id.ivAvatar);
		ll_area = (LinearLayout) findViewById(R.id.ll_area);
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		ll_aihao = (LinearLayout) findViewById(R.id.ll_aihao);
		ll_baobao = (LinearLayout) findViewById(R.id.ll_baobao);
	}

	@Override public void initView(Bundle mSavInsDat) {
		setContentView(R.layout.personinfoact);
		find();
		// topManager was created during setContentView through initTop.
		topManager.init("个人名片");
		friend = (Friend) getIntent().getSerializableExtra("BASE_INTENT_DATA");
		
		if(friend != null) {
			// Only user type 1 shows the nickname line and the children section.
			if(friend.getUserType() != 1){
				tv_nickname.setVisibility(View.GONE);
				ll_baobao.setVisibility(View.GONE);
			}
		}
		// The avatar uses the small URL or else the full URL; when both are empty it falls back by
		// sex: 1 dad icon, 2 mum icon, otherwise the default.
		if(!StrUtils.isNull(StrUtils.getNotNull(friend.getImgSmallUrl(), friend.getImgUrl()))) {
			ViewUtils.setImage(ivAvatar, friend.getImgSmallUrl(), friend.getImgUrl(), friend.getImgType());
		} else {
			if(friend.getSex() == 1) {
				ivAvatar.setImageResource(R.drawable.icon_avatar_dad_pic);
			} else if(friend.getSex() == 2) {
				ivAvatar.setImageResource(R.drawable.icon_avatar_mammy_pic);
			} else {
				ivAvatar.setImageResource(R.drawable.friend_default_avatar);
			}
		}
	}
	
	@Override public void setListener() {
		super.setListener();
		tv_sendinfo.setOnClickListener(this);
		tv_tel.setOnClickListener(this);
		iv_editremark.setOnClickListener(this);
		// The profile request starts when listeners are set, so friend must already be read from
		// the intent.
		getData();
	}
	
	private void fillData(UserInfo o) {
		// Empty fields still show their label, e.g. "昵称：" with nothing after.
		tv_nickname.setText("昵称：" + (TextUtils.isEmpty(o.getNicky()) ? "" : o.getNicky()));
		tv_displayname.setText("身份：" + (TextUtils.isEmpty(o.getDisplayName()) ? "" : o.getDisplayName()));
		tv_remark.setText("备注：" + (TextUtils.isEmpty(o.remark) ? "" : o.remark));
		
		children = o.getChildren();
		
		// A new adapter is built on each fill, so the grid is rebuilt after a remark edit too.
		adapter = new MyAdapter(mAct, children);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new MyItemer());
		
		tv_qianming.setText(TextUtils.isEmpty(o.getSignature()) ? "" : o.getSignature());
		tv_aihao.setText(TextUtils.isEmpty(o.getFaviorites()) ? "" : o.getFaviorites());
		tv_age.setText(TextUtils.isEmpty(o.getAge()) ? "" : o.getAge());
		// Phone preference is defaultPhone, then phone, then mobilephone; if all are empty the
		// previous text stays.
		if (!TextUtils.isEmpty(o.defaultPhone)) {
			tv_phone.setText(o.defaultPhone);
		} else if (!TextUtils.isEmpty(o.phone)) {
			tv_phone.setText(o.phone);
		} else if (!TextUtils.isEmpty(o.mobilephone)) {
			tv_phone.setText(o.mobilephone);
		}
		try {
			// A masked number containing "*" makes tv_phone non-clickable.
			if (tv_phone.getText().toString().contains("*")) {
				tv_phone.setClickable(false);
			}
		} catch (Exception e) {
		}
	}
	
	private void getData() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The "url_action" entry carries the endpoint path, as in HtReqUtils.
		params.put("url_action", "/space/space!parentInfo.action");
		params.put("userId", friend.getUserId());
		request(params, LoginBean.class, new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				LoginBean bean = (LoginBean) res;
				info = null;
				try {
					// Only the first record is used; a null or empty list throws, is swallowed,
					// and leaves info null and the fields unfilled.
					info = bean.getData().get(0);
					fillData(info);
				} catch (Exception e) {
				}
			}
		});
	}
	
	@Override public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_tel:
			Intent intent2 = new Intent();
			// ACTION_CALL dials the shown number directly, which Android allows only with the
			// CALL_PHONE permission.
			intent2.setAction("android.intent.action.CALL");
			intent2.setData(Uri.parse("tel:" + tv_phone.getText().toString()));
			mAct.startActivity(intent2);
			break;
		case R.id.tv_sendinfo:
			Intent intent1 = new Intent(mAct, ChatActivity.class);
			intent1.putExtra("BASE_INTENT_DATA", friend);
			mAct.startActivity(intent1);
			break;
		case R.id.iv_editremark:
			Bundle b = new Bundle();
			// "t" = 7 marks a remark edit; the editor returns "t", and onActivityResult updates
			// the remark for 7.
			b.putInt("t", 7);
			b.putSerializable("BASE_INTENT_DATA", info);
			Intent intent3 = new Intent(mAct, MoreMyMsgEditAvtivity.class);
			intent3.putExtra("BASE_INTENT_DATA", b);
			intent3.putExtra("friend", friend);
			startActivityForResult(intent3, 3001);
			break;
		}
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_MODIFY_INFO:
			// Only result code 200 with loaded info applies the edit.
			if (resultCode == 200 && info != null) {
				String value = data.getStringExtra("v");
				// A missing "t" defaults to 1, which changes no field but still refills the view.
				int type = data.getIntExtra("t", 1);
				switch (type) {
				case 7: // 备注
					info.remark = value;
					break;
				default:
					break;
				}
				fillData(info);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void saveNewInfo(UserInfo info) {
		// Stores the info as JSON under the "user_info" key in Prefer.
		Prefer.getInstense(mAct).putString("user_info", JSON.toJSONString(info));
	}
	
	private class MyItemer implements AdapterView.OnItemClickListener {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		}
	}
	
	private class MyAdapter extends MyBaseAdapter<UserChild> {
		
		public MyAdapter(Context context, List<UserChild> datas) {
			super(context, datas);
		}
		
		/**
		 * Rows are recycled through a ViewHolder tag; the name label is hidden once, when the row
		 * is first inflated.
		 */
		@Override public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflate(R.layout.item_baby_rec_pub_group_person_grid);
				
				holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				
				holder.tvName.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UserChild value = children.get(position);
			
			holder.ivAvatar.setVisibility(View.VISIBLE);
			// With no small image URL the avatar falls back by sex: 1 boy icon, any other value
			// girl icon.
			if (TextUtils.isEmpty(value.getImgSmallUrl())) {
				if (value.getSex() == 1) {
					holder.ivAvatar.setImageResource(R.drawable.icon_avatar_boy_pic);
				} else {
					holder.ivAvatar.setImageResource(R.drawable.icon_avatar_girl_pic);
				}
			} else {
				ViewUtils.setImage(holder.ivAvatar, value.getImgSmallUrl(), value.getImgUrl(), value.getImgType());
			}
			return convertView;
		}
		
		@Override public int getCount() {
			// A null children list shows an empty grid rather than failing.
			return children == null ? 0 : children.size();
		}
	}
	
	static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
	}

	
}
