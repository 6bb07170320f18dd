/*
 * Rebuilds the conversation list from both chat tables each time the screen resumes.
 * addConversations reads every conversation id from one table and turns each into a Friend holding
 * its latest message and unread count. loadData then sorts all of them newest first and refreshes
 * the adapter. friends is the same list instance the adapter was given, so it is cleared and
 * refilled in place, never replaced. Tapping a row passes that Friend to ChatActivity.
 */
package com.lornedor.aibaby.ui.act.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.Message;
import com.lornedor.aibaby.model.chat.table.ChatManyTable;
import com.lornedor.aibaby.model.chat.table.ChatOneTable;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.adapter.ChatRecordListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 会话列表：单聊和班级群聊各一行（名称、头像、最后一条消息、时间、未读数），点击进入聊天。
 */
public class ChatListActivity extends MyBaseActivity {

	private ListView list;
	private List<Friend> friends = new ArrayList<Friend>();
	private ChatRecordListAdapter adapter;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_chat_list);
		topManager.init("消息");
		list = getViewById(R.id.list);
	}

	@Override
	public void setListener() {
		super.setListener();
		adapter = new ChatRecordListAdapter(mAct, friends);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes friends directly; this matches the rows because the adapter
				// shares the same list.
				jumpData(ChatActivity.class, friends.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 清除服务记录的未读状态和消息通知
		IMXmppService.chatIds.clear();
		IMXmppService.unReadMessage = 0;
		IMXmppService.cancleMessageNotify(mAct);
		// loadData runs on every resume, not only on creation, so unread counts and last messages
		// include anything stored while another screen was open.
		loadData();
	}

	private void loadData() {
		friends.clear();
		// Type 1 rows come from the one-to-one table and type 2 rows from the group table. The
		// type also decides whether addConversations looks for a sender name.
		addConversations(new ChatOneTable(mAct), 1);
		addConversations(new ChatManyTable(mAct), 2);
		// 最近的会话在前
		Collections.sort(friends, new Comparator<Friend>() {
			@Override
			public int compare(Friend a, Friend b) {
				long ta = a.getLastMsg().getTimeStamp(), tb = b.getLastMsg().getTimeStamp();
				// Sorts descending by timestamp. With ta=5 and tb=9 it returns 1, which puts b
				// first. Explicit comparisons avoid the overflow that subtracting longs and
				// casting to int could cause.
				return ta < tb ? 1 : (ta == tb ? 0 : -1);
			}
		});
		adapter.notifyDataSetChanged();
	}

	/**
	 * 每个会话一行。单聊的名称、头像取自对方发来的消息；
	 * 没有时（群聊，或只有自己发的消息）名称取会话id最后一个"_"之前的部分。
	 */
	private void addConversations(ChatOneTable table, int itemType) {
		for (String mid : table.findMids()) {
			// 最新一页，最后一条是最新的消息
			List<Message> msgs = table.findMsg(mid, 1, 0);
			if (msgs.isEmpty()) {
				continue;
			}
			Friend f = null;
			// Scans from newest to oldest and stops at the first received message (msgtype 2) that
			// has sender info. For groups (itemType 2) the loop condition fails at once, so no
			// sender name is taken.
			for (int i = msgs.size() - 1; itemType == 1 && f == null && i >= 0; i--) {
				UserInfo info = msgs.get(i).getSenderinfo();
				if (msgs.get(i).getMsgtype() == 2 && info != null) {
					f = new Friend(mid, info.getDisplayName(), 1, info.getUserType(), info.getUserId(),
							info.getImgUrl(), info.getImgType(), info.getImgSmallUrl(), info.getSex());
				}
			}
			if (f == null) {
				// For example, mid "abc_12_x" becomes "abc_12". A mid with no "_" is used whole.
				f = new Friend(mid, mid.contains("_") ? mid.substring(0, mid.lastIndexOf("_")) : mid, null, itemType);
			}
			// msgs is oldest first, so its last element is the newest message, which the sort in
			// loadData reads through getLastMsg.
			f.setLastMsg(msgs.get(msgs.size() - 1));
			f.setUnReadCount(table.findUnReadCount(mid));
			friends.add(f);
		}
	}
}
