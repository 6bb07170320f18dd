/*
 * Creates a roster group from a typed name and from friends picked on another screen, then sends
 * the group's delete and publish permissions to the server. The grid shows the chosen friends plus
 * a trailing add cell. Tapping the add cell opens friend selection for a result, and the returned
 * friends are appended to the list. The right title button validates the name and, on a worker
 * thread, creates the XMPP roster group and adds each friend's entry. Back on the main thread it
 * sends the two switch states with the group name and the child id, and each shown outcome closes
 * the progress dialog.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.base.MyBaseAdapter;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.view.MySlipSwitch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 成长记录发表界面选择可见范围新建分组页面
 */
public class BabyRecPubGroupNewActivity extends MyBaseActivity {
	
	/**
	 * Lets onActivityResult tell the friend-selection result apart from other results.
	 */
	private static final int REQ_GROUP_FRIEND_LIST = 3001;
	private GridView grid;
	private MyAdapter adapter;
	private MySlipSwitch swPublish;
	private MySlipSwitch swDelete;
	private TextView etName;
	/**
	 * Shared by the adapter, the add-cell test in MyItemer and the roster loop, so all three see
	 * the same indices.
	 */
	private ArrayList<Friend> friends = new ArrayList<Friend>();

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_baby_records_pub_group_new);
		topManager.init("新建分组", "确定");
		grid = (GridView) getViewById(R.id.grid);
		swPublish = (MySlipSwitch) getViewById(R.id.swPublish);
		swDelete = (MySlipSwitch) getViewById(R.id.swDelete);
		etName = (TextView) getViewById(R.id.etName);
	}

	@Override
	public void setListener() {
		super.setListener();
		adapter = new MyAdapter(mAct, friends);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new MyItemer());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRight:// 新建分组
			editGroup();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 新建分组
	 */
	private void editGroup() {
		// Trimmed before the check, so leading and trailing spaces never become part of the group
		// name.
		final String name = etName.getText().toString().trim();
		if (isNull(name)) {
			toast("分组名称不能空！");
			return;
		}
		show();
		final XMPPConnection xmppConnection = XmppIMManager.getInstance(mAct).getConnection();
		// Each roster entry waits for the server's reply, so the roster work runs on a worker
		// thread and the permission request follows on the main thread. Any roster failure
		// dismisses the dialog and returns before the server request, so no permissions are sent
		// for a group that was not created.
		new Thread() {
			public void run() {
				try {
					Roster roster = xmppConnection.getRoster();
					// A failure here, such as an existing name, skips every entry. The catch shows
					// the 分组已经存在 toast only when the message contains "alread exists"; any other
					// failure just closes the dialog.
					RosterGroup group = roster.createGroup(name);
					for (int i = 0; i < friends.size(); i++) {
						RosterEntry entry = roster.getEntry(friends.get(i).getJid());
						// Each entry's failure is printed and skipped, so one friend that cannot
						// be added does not stop the rest or undo the group.
						try {
							group.addEntry(entry);
						} catch (XMPPException e) {
							e.printStackTrace();
						}
					}
				} catch(Exception e) {
					if (e.getMessage() != null && e.getMessage().contains("alread exists")) {
						toast("分组已经存在");
					}
					dismiss();
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// The switch states are read here on the main thread, so they reflect the
						// switches at the moment the roster work finishes.
						boolean swDel = swDelete.getSwitchState();
						boolean swPub = swPublish.getSwitchState();
		
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("url_action", "/space/children-growing-space-auth!set.action");
						params.put("childId", Config.userInfo.babyInfo.getId());
						// The server receives the group's name as its id. This matches the scope
						// screen, which uses each roster group's name as GroupInfo.id.
						params.put("rostGroupId", name);
						params.put("model.canDelete", swDel);
						params.put("model.canPublish", swPub);
		
						request(params, ResultBean.class, new OnReqBackListener() {
			
							@Override
							public void onReqSuccess(int reqId, ResultBean res) {
								toast("添加成功");
								dismiss();
							}
			
							@Override
							public void onReqFail(int reqId, HtResp res) {
								dismiss();
							}
						});
					}
				});
			}
		}.start();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_GROUP_FRIEND_LIST:// 选择好友结果
			// Only result code 200 with data is accepted; a cancel or any other code leaves the
			// list unchanged.
			if (data!=null && resultCode==200) {
				Serializable ser = data.getSerializableExtra("v");
				if (ser!=null) {
					@SuppressWarnings("unchecked")
					ArrayList<Friend> arrayList = (ArrayList<Friend>) ser;
					// Appends without checking for duplicates, so picking the same friend twice
					// shows that friend twice.
					friends.addAll(arrayList);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Grid adapter that adds one cell after the friends for the add button.
	 */
	private class MyAdapter extends MyBaseAdapter<Friend> {

		public MyAdapter(Context context, List<Friend> datas) {
			super(context, datas);
		}

		@Override
		public int getCount() {
			return super.getCount() + 1;// 最后一个为“添加人” 图标
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null) {
				holder = new ViewHolder();
				convertView = inflate(R.layout.item_baby_rec_pub_group_person_grid);
				holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
				holder.ivDel = (ImageView) convertView.findViewById(R.id.ivDel);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The cell at index datas.size() is the extra add cell. For example, with two friends
			// getCount is 3, and position 2 shows the add icon without a delete mark.
			if (position==datas.size()) {
				holder.ivDel.setVisibility(View.GONE);
				holder.ivAvatar.setImageResource(R.drawable.icon_btn_add_circle);
			} else {
				holder.ivAvatar.setImageResource(R.drawable.friend_default_avatar);
				holder.ivDel.setVisibility(View.VISIBLE);
				Friend value = datas.get(position);
				holder.tvName.setText(value.getShowName());
			}
			return convertView;
		}
	}
	
	private class MyItemer implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// friends is the adapter's data list, so this index matches the add cell chosen in
			// getView.
			if (position==friends.size()) {
				jumpResult(BabyRecPubFriendListSelActivity.class, REQ_GROUP_FRIEND_LIST);
			}
		}
	}
	
	static class ViewHolder {
		ImageView ivAvatar;
		ImageView ivDel;
		TextView tvName;
	}
}
