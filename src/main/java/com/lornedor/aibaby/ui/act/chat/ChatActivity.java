/*
 * Hosts one chat screen: it reads a Friend from the launching intent, picks a ChatManyFragment or
 * ChatOneFragment for it, and titles the page with the friend's name. A receiver on the XMPP
 * status action toggles the tvPrompt connection banner. It is registered on create and resume, and
 * unregistered on stop and destroy. On resume the activity clears IMXmppService's chat ids and
 * unread count and cancels the friend's notification. onNewIntent reruns initView so the same
 * activity can switch friends, and result and restart events are passed to the current fragment.
 */
package com.lornedor.aibaby.ui.act.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.model.chat.bean.Friend;

import fwork.base.BaseFragActivity;
import fwork.utils.StrUtils;

import org.jivesoftware.smack.XMPPConnection;

public class ChatActivity extends BaseFragActivity 
{
	private Friend friend;
	private BaseChatFragment chatFragment;
	private BaseChatFragment lastchatFragment;
	//连接状态提示
	private View tvPrompt;
	/**
	 * Reset to null after unregistering, so onStop and onDestroy never unregister it twice and
	 * registChatReceiver creates a fresh one.
	 */
	private MyXmppStatusReceiver xmppStatusReceiver;
	// 当前聊天关联的Xmpp连接
	private XMPPConnection xmppConnection;
	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_frag);
		tvPrompt=findViewById(R.id.tvPrompt);
		// With no connection yet, a connect is started and the banner keeps its layout visibility
		// until a status broadcast arrives. Otherwise the banner shows unless the connection is
		// both connected and authenticated.
		xmppConnection = XmppIMManager.getInstance(mAct).getConnection();
		if (xmppConnection == null) {
			XmppIMManager.getInstance(mAct).connectionXmpp();
		}else{
			//判断xmpp连接情况
			if(xmppConnection.isConnected() && xmppConnection.isAuthenticated()){
				tvPrompt.setVisibility(GONE);
			}else{
				tvPrompt.setVisibility(VISIBLE);
			}
		}
		registChatReceiver();
		// Emptied here when the screen opens and again in every onResume.
		IMXmppService.chatIds.clear();
		initView();
	}
	
	/**
	 * 恢复
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("friend", friend);
	} 
	
	/**
	 * 收到新的Intent时刷新界面
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come before initView, which reads the friend from getIntent().
		setIntent(intent);
		initView();
		setListener();
	}
	
	/**
	 * 注册广播
	 */
	private void registChatReceiver(){
		if(xmppStatusReceiver==null){
			xmppStatusReceiver = new MyXmppStatusReceiver();
		}
		IntentFilter filter=new IntentFilter("com.lornedor.aibaby.XMPP_STATUS_ACTION");
		registerReceiver(xmppStatusReceiver, filter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(xmppStatusReceiver!=null){
			unregisterReceiver(xmppStatusReceiver);
			xmppStatusReceiver=null;
		}	
	}
	
	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		if(xmppStatusReceiver!=null){
			unregisterReceiver(xmppStatusReceiver);
			xmppStatusReceiver=null;
		}
		super.onDestroy();
	}
	
	@Override
	public void setListener() {
		super.setListener();
		findViewById(R.id.btnLeft).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		}
	}
	private void initView() {
		// Only a failing cast is caught and logged, which leaves friend as it was.
		try {
			// 获取传递信息
			friend = (Friend) getIntent().getSerializableExtra(DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The old fragment is removed explicitly before replace, so switching friends through
		// onNewIntent leaves only the new fragment in the container.
		lastchatFragment=chatFragment;
		// Item type 2 selects ChatManyFragment, and every other type gets ChatOneFragment.
		if(friend.getItemType()==2){
			chatFragment=new ChatManyFragment();
		}else{
			chatFragment=new ChatOneFragment();
		}
		chatFragment.setFriend(friend);
		//替换Frgment
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		if(lastchatFragment!=null){
			transaction.remove(lastchatFragment);
		}
		transaction.replace(R.id.container, chatFragment);
		transaction.commit();
		((TextView)findViewById(R.id.tvTitle)).setText(StrUtils.getNotNull(friend.getShowName(), friend.getDisplayName()));
	}
	/**
	 * 监听xmpp连接接听器
	 */
	private class MyXmppStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An absent extra reads as 0, which falls to default and shows the banner. Only the
			// values 2 and 8 hide it.
			int error=intent.getIntExtra("xmpp_br_data", 0);
			switch(error){
			case 2 :
				tvPrompt.setVisibility(GONE);
				break;
			case 8 :
				tvPrompt.setVisibility(GONE);
				break;
			default:
				tvPrompt.setVisibility(VISIBLE);
				break;	
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		// Runs before super.onResume so the counters are clear whenever the chat is in front.
		IMXmppService.chatIds.clear();
		IMXmppService.unReadMessage=0;
		registChatReceiver();
		NotificationManager manager = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);
		// Cancels by tag friend.jid and id item type, so it only removes a notification posted
		// with that same pair.
		manager.cancel(friend.jid, friend.getItemType());
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passed to the fragment first, then to the superclass.
		chatFragment.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onRestart() {
		// Lets the fragment react before the activity's own restart.
		chatFragment.onRestart();
		super.onRestart();
	}
	
}
