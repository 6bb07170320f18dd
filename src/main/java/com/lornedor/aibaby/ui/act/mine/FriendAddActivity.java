/*
 * Lets the user type an account name, looks up its XMPP vCard on a background thread, and opens
 * FriendListActivity with the result. A direct add path puts user2Add into the roster group "好友",
 * creating that group first if it is missing. Both steps need the shared connection from
 * XmppIMManager to be connected and authenticated.
 */
package com.lornedor.aibaby.ui.act.mine;

import android.os.Bundle;
import android.view.View;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.view.FriendAddView;

import fwork.utils.ViewUtils;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class FriendAddActivity extends MyBaseActivity {
	
	private XMPPConnection xmppConnection;
	private FriendAddView mView;
	private String user2Add;

	@Override
	public void initView(Bundle savedInstanceState) {

		mView = new FriendAddView(mAct);
		setContentView(mView.view);

		topManager.init("添加朋友");

		xmppConnection = XmppIMManager.getInstance(mAct).getConnection();
	}

	@Override
	public void setListener() {
		super.setListener();
		
		setClicker(R.id.btnSearch);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btnRight:
				addFriend();
				break;
			case R.id.btnSearch:
				searchFriend();
				break;
		}
	}

	/**
	 * Does nothing when the connection is down or not authenticated. The new entry's jid is the
	 * account name plus "@" and the server's service name, for example "alice@host".
	 */
	private void addFriend() {
		if (isNull(user2Add)) {
			toast("用户信息不存在");
			return;
		} 
		if (xmppConnection.isConnected()&&xmppConnection.isAuthenticated()) {
			Roster roster = xmppConnection.getRoster(); 
			RosterGroup group = roster.getGroup("好友"); 
			// If creating the group fails, the error is only logged and the entry is still created
			// with that group name.
			if(group == null){
				try {
					roster.createGroup("好友");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				String serviceName = xmppConnection.getServiceName();
				roster.addRosterListener(new RosterListener() {
		
					@Override
					public void entriesDeleted(Collection<String> addresses) {
					}
		
					@Override
					public void entriesUpdated(Collection<String> addresses) {
					}
		
					@Override
					public void presenceChanged(Presence presence) {
					}
		
					@Override
					public void entriesAdded(Collection<String> addresses) {
					}
				});
				
				roster.createEntry(user2Add+"@"+serviceName, user2Add,new String[]{"好友"});
				toast("添加成功");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void searchFriend() {
		final String user = mView.etUser.getText().toString().trim();
		// Searches only on a connected, logged-in connection. Otherwise a network error toast is
		// shown. The vCard waits for the server's reply, so it loads on a worker thread and the
		// result page opens on the main thread.
		if (xmppConnection.isConnected()&&xmppConnection.isAuthenticated()) {
			new Thread() {
				public void run() {
					VCard vcard = new VCard();
					try {
						String serviceName = xmppConnection.getServiceName();
						vcard.load(xmppConnection,user+"@"+serviceName);
						// The Friend carries the typed account as phone, which FriendListActivity
						// uses to build the jid it adds.
						final Friend friend = new Friend();
						String nickName = vcard.getNickName();
						friend.setShowName(nickName);
						friend.chatId = vcard.getTo();
						friend.phone = user;
						runOnUiThread(new Runnable() {
							public void run() {
								jumpData(FriendListActivity.class, friend);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// A failed lookup opens no page and shows no message.
						user2Add = "";
					}
				}
			}.start();
		}else{
			toast("网络错误～");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the soft keyboard that the search box may have left open.
		ViewUtils.hideKeyBroad(mAct, mView.etUser);
	}
}
