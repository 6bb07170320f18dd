/*
 * Shows the single Friend received from the search page through the "BASE_INTENT_DATA" extra and
 * adds it to the XMPP roster when the top bar's "添加" button is pressed. The entry's jid is the
 * friend's phone plus "@" and the service name, it is named with the show name, and it goes into
 * the group "好友". The page closes only if adding succeeds.
 */
package com.lornedor.aibaby.ui.act.mine;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.Prefer;
import fwork.base.MyBaseAdapter;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;

public class FriendListActivity extends MyBaseActivity {

	private ListView list;
	private XMPPConnection xmppConnection;
	private List<Friend> fs = new ArrayList<Friend>();
	private Friend mFriend2Add;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_list_view);
		topManager.init("结果","添加");
		xmppConnection = XmppIMManager.getInstance(mAct).getConnection();
		list = (ListView) getViewById(R.id.list);
	}

	@Override
	public void setListener() {
		super.setListener();
		
		// The list is built from this one extra, so the adapter always holds a single row.
		mFriend2Add = (Friend) getIntent().getSerializableExtra("BASE_INTENT_DATA");
		fs.add(mFriend2Add);
		MyAdapter adapter = new MyAdapter(mAct, fs);
		list.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btnRight:
				addFriend();
				break;
			
			default:
				break;
		}
	}
	
	private void addFriend() {
		if (mFriend2Add==null) {
			toast("用户信息不存在");
			return;
		}
		// With no authenticated connection nothing happens and the page stays open.
		if (xmppConnection.isConnected() && xmppConnection.isAuthenticated()) {
			Roster roster = xmppConnection.getRoster();
			RosterGroup group = roster.getGroup("好友");
			if (group == null) {
				try {
					roster.createGroup("好友");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				String serviceName = xmppConnection.getServiceName();
				roster.createEntry(mFriend2Add.phone + "@" + serviceName, mFriend2Add.getShowName(), new String[] { "好友" });
				toast("添加成功");
				// Closing happens only after createEntry returns without throwing; a failure is
				// only logged.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	
	private class MyAdapter extends MyBaseAdapter<Friend> {

		public MyAdapter(Context context, List<Friend> datas) {
			super(context, datas);
		}

		/**
		 * Recycles rows through ViewHolder tags. The name field is first set to the phone number
		 * and then set again with the show name. The avatar is requested by phone number together
		 * with the stored jsessionId.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflate(R.layout.item_mine_friend_list_item);
				holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Friend value = datas.get(position);

			ViewUtils.setText(holder.tvName, value.phone, FriendListActivity.this);
			ViewUtils.setText(holder.tvName, value.getShowName(), false, FriendListActivity.this);
			ViewUtils.setImage(
					holder.ivAvatar,
					value.phone,
					Prefer.getInstense(FriendListActivity.this.mAct).getString("jsessionId", ""));
			return convertView;
		}

		class ViewHolder {
			TextView tvName;
			ImageView ivAvatar;
		}

	}
}
