/*
 * Keeps an XMPP chat session alive in the background and turns incoming traffic into stored
 * messages and status-bar notifications. Integer codes sent on the XMPP status action drive
 * connecting, reconnecting and login through XmppStatusReceiver. A successful login fetches and
 * stores offline messages, sends available presence, subscribes to publish-subscribe notice nodes,
 * joins class chat rooms and attaches a one-to-one chat listener. Incoming chat and room messages
 * are not stored where they arrive: each is sent as an ordered broadcast that a lowest-priority
 * receiver registered here stores once and then announces with a notification. Static fields hold
 * the seen-conversation list, the unread counter and the joined-room map.
 */
package com.lornedor.aibaby.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.push.PubSubUtilsFinal;
import com.lornedor.aibaby.engine.push.Task;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.ConstantsValue;
import com.lornedor.aibaby.model.bean.Notice;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.table.ChatManyTable;
import com.lornedor.aibaby.model.chat.table.ChatOneTable;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordDetailActivity;
import com.lornedor.aibaby.ui.act.baby.SafeLeaveAct;
import com.lornedor.aibaby.ui.act.chat.ChatActivity;
import com.lornedor.aibaby.ui.act.chat.ChatListActivity;
import com.lornedor.aibaby.ui.act.chat.ChatMsgUtils;
import com.lornedor.aibaby.ui.act.mine.ClassRecordDetailActivity;
import com.lornedor.aibaby.ui.act.mine.NoticeDetailActivity;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.AcManager;
import fwork.Prefer;
import fwork.net008.NetUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings("deprecation")
public class IMXmppService extends Service {
	/**
	 * Set to the application context in onCreate, so listeners running on background threads can
	 * reach preferences, message tables and the notification manager.
	 */
	private static Context context;

	/**
	 * Assigned only in loginXmpp from the manager. While it is null, onConnectError asks the
	 * manager for a fresh connection instead of reconnecting.
	 */
	private XMPPConnection xmppConnection;

	/**
	 * Registered lazily by registNetReceiver, and only when the network is down; null means not
	 * registered.
	 */
	private BroadcastReceiver netWorkReceiver;
	private BroadcastReceiver statusReceiver;

	private String mNickName;
	/**
	 * Maps each room joined on the current login to the listener attached to it. It is reset to
	 * null after every login, and isRoomJoined scans it to avoid joining a room twice.
	 */
	public static Map<MultiUserChat, PacketListener> multityListener = null;

	/**
	 * Action of the ordered broadcasts that carry one-to-one messages; only receivers holding
	 * PERMISSION_RECEIVER_MSG_BROAD get them.
	 */
	public static final String ACTION_RECEIVER_MSG_ONE = "com.lornedor.ibaby.SERVICE_MESSAGE_ONE";
	private BroadcastReceiver chatOneReceiver;
	public static final String ACTION_RECEIVER_MSG_MANY = "com.lornedor.ibaby.SERVICE_MESSAGE_MANY";
	/**
	 * Sent after offline messages have been stored and available presence has gone out.
	 */
	public static final String ACTION_RECEIVER_MSG_OFF_LINE = "com.lornedor.ibaby.SERVICE_MESSAGE_OFFLINE";
	public static final String PERMISSION_RECEIVER_MSG_BROAD = "com.lornedor.ibaby.IMXmppService.RECEIVER";
	private BroadcastReceiver chatManyReceiver;

	public static final String INTENT_DATA_MSG = "in_data_msg";
	/**
	 * 8000 ms slept on the reconnect worker thread after a failed connect, before onConnectError
	 * decides what to try next.
	 */
	private static final int RECONNECT_DELAY = 8 * 1000;
	/**
	 * Receiving this action makes the service join any class rooms that are not yet joined.
	 */
	public static final String JOIN_GROUP_BROADCAST = "com.lornedor.ibaby.JOIN_GROUP_BROADCAST";
	private BroadcastReceiver joinGroupReceiver;
	/**
	 * Created in onCreate on the main thread; the two chat receivers are dispatched through it.
	 */
	private Handler mHandler;

	/**
	 * Distinct conversation ids seen so far. Its size decides whether tapping a chat notification
	 * opens one chat or the chat list.
	 */
	public static List<String> chatIds = new ArrayList<String>();
	/**
	 * Incremented once per notifyMessage call; nothing in this class resets it.
	 */
	public static int unReadMessage = 0;
	private XmppIMManager xmppIMManager;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		mHandler = new Handler();
		registEveryBroad();
		xmppIMManager = XmppIMManager.getInstance(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void registEveryBroad() {
		// Every receiver registered here requires the sender to hold
		// PERMISSION_RECEIVER_MSG_BROAD.
		statusReceiver = new XmppStatusReceiver();
		IntentFilter intentFilterBroadXmpp = new IntentFilter(
				"com.lornedor.aibaby.XMPP_STATUS_ACTION");
		registerReceiver(statusReceiver, intentFilterBroadXmpp,
				PERMISSION_RECEIVER_MSG_BROAD, null);

		IntentFilter intentFilter = new IntentFilter(ACTION_RECEIVER_MSG_ONE);
		chatOneReceiver = new ChatOneReceiver();
		// Priority -1000 makes this receiver run after any higher-priority receiver of the same
		// ordered broadcast.
		intentFilter.setPriority(-1000);
		registerReceiver(chatOneReceiver, intentFilter,
				PERMISSION_RECEIVER_MSG_BROAD, mHandler);

		IntentFilter intentFilter2 = new IntentFilter(ACTION_RECEIVER_MSG_MANY);
		chatManyReceiver = new ChatManyReceiver();
		intentFilter2.setPriority(-1000);
		registerReceiver(chatManyReceiver, intentFilter2,
				PERMISSION_RECEIVER_MSG_BROAD, mHandler);

		IntentFilter intentFilter3 = new IntentFilter();
		intentFilter3.addAction(JOIN_GROUP_BROADCAST);
		joinGroupReceiver = new JoinGroupBroadCast();
		registerReceiver(joinGroupReceiver, intentFilter3,
				PERMISSION_RECEIVER_MSG_BROAD, null);
	}

	private void unregistEveryBroad() {
		// Each unregister is wrapped separately, so an exception for one receiver, such as one
		// already unregistered, does not stop the others from being removed.
		if (netWorkReceiver != null) {
			try {
				unregisterReceiver(netWorkReceiver);
				netWorkReceiver = null;
			} catch (Exception e) {
			}
		}
		if (statusReceiver != null) {
			try {
				unregisterReceiver(statusReceiver);
				statusReceiver = null;
			} catch (Exception e) {
			}
		}
		if (chatOneReceiver != null) {
			try {
				unregisterReceiver(chatOneReceiver);
				chatOneReceiver = null;
			} catch (Exception e) {
			}
		}
		if (chatManyReceiver != null) {
			try {
				unregisterReceiver(chatManyReceiver);
				chatManyReceiver = null;
			} catch (Exception e) {
			}
		}
	}

	// 登录
	private void loginXmpp() {
		// Takes the connection on the caller's thread, then logs in on a new thread because login
		// is network I/O.
		xmppConnection = xmppIMManager.getConnection();
		new Thread() {
			public void run() {
				login();
			}
		}.start();
	}

	private void login() {
		// Credentials come from stored preferences. If either is empty, nothing happens and no
		// retry is scheduled.
		String username = UserInfoUtils.readPrefers(context,
				"xmpp_username");
		String password = UserInfoUtils.readPrefers(context,
				"xmpp_password");

		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

			// Stays "失败" unless login returns without throwing. A failure is only logged.
			String result = "失败";
			try {
				xmppConnection.login(username, password);
				// Rooms joined on an earlier connection count as not joined on this one.
				multityListener = null;
				result = "成功";
				onLoginSuccess();
			} catch (Exception e) {
				Log.e("login()", e.toString());
			}
			Log.e(String.valueOf(username), "登录结果=" + result);
		}
	}

	public void onConnectError() {
		// Checks run in this order: with no network, wait for a connectivity change; with no
		// connection object, have the manager build one; if disconnected, reconnect on a worker
		// thread; if connected but not authenticated, log in. If the connection is connected and
		// authenticated, nothing happens.
		if (!NetUtils.checkNetwork(context, false)) {
			registNetReceiver();
		} else if (xmppConnection == null) {
			xmppIMManager.connectionXmpp();
		} else if (!xmppConnection.isConnected()) {
			new Thread() {
				public void run() {
					reConnect();
				};
			}.start();
		} else {
			if (!xmppConnection.isAuthenticated()) {
				loginXmpp();
			}
		}
	}

	public void reConnect() {
		// Connects the existing connection when there is one and it is down. Otherwise (null, or
		// already connected) it asks the manager to set up a connection.
		try {
			XMPPConnection connection = XmppIMManager.getInstance(context)
					.getConnection();
			if (connection != null && !connection.isConnected()) {
				connection.connect();
			} else {
				XmppIMManager.getInstance(context).connectionXmpp();
			}
		} catch (Exception e) {
			Log.e("XMPP连接失败!", e.toString());
			// Sleeps on the same worker thread, then re-runs the decision chain. While the network
			// is up and connect keeps failing, this retries about every 8 s, each time on a new
			// thread. Once the network drops, it switches to waiting on the connectivity receiver
			// instead.
			SystemClock.sleep(RECONNECT_DELAY);
			onConnectError();
		}
	}

	public void onLoginSuccess() {
		// Post-login steps run in this order on one worker thread: offline messages and presence
		// first, then notice subscriptions, then room joins, and last the one-to-one chat
		// listener.
		new Thread() {
			public void run() {
				dealOfflineMsg();
				subNotice();
				dealMultiChat();
				ChatManager cManager = ChatManager.getInstanceFor(xmppConnection);
				cManager.addChatListener(ChatManagerListenerSingleInstance.getInstance(new MyMsgListener()));
			};
		}.start();
		// Broadcast immediately, before the worker thread finishes. XmppStatusReceiver has no case
		// for 8, so this does not loop back into login.
		Intent intentDeal = new Intent("com.lornedor.aibaby.XMPP_STATUS_ACTION");
		// 8: 登录成功
		intentDeal.putExtra("xmpp_br_data", 8);
		context.sendBroadcast(intentDeal);
	}

	/**
	 * An exception while fetching or storing is logged and available presence is still sent; an
	 * exception while sending skips the ACTION_RECEIVER_MSG_OFF_LINE broadcast.
	 */
	private void dealOfflineMsg() {
		try {
			// Offline messages are stored straight into the one-to-one table, without per-message
			// notifications.
			List<com.lornedor.aibaby.model.chat.bean.Message> offlinemsg = ChatMsgUtils.offlinemsg(xmppConnection);
			ChatOneTable sss = new ChatOneTable(context);
			sss.addAll(offlinemsg);
		} catch (Exception e) {
			Log.e("dealOfflineMsg", e.toString());
		}
		try {
			// Sent only after the offline messages have been handled. An exception here skips the
			// offline broadcast below.
			Presence presence = new Presence(Presence.Type.available);
			presence.setMode(Presence.Mode.available);
			xmppConnection.sendPacket(presence);
			context.sendBroadcast(new Intent(ACTION_RECEIVER_MSG_OFF_LINE));
		} catch (Exception e) {
		}
	}

	public class JoinGroupBroadCast extends BroadcastReceiver {
		/**
		 * Registered without a handler, so the room joins triggered here run on the main thread.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			dealMultiChat();
		}
	}

	private void dealMultiChat() {
		// Without user info there are no children to read room ids from, so nothing is joined.
		if (null == Config.userInfo)
			return;
		List<UserChild> children = Config.userInfo.getChildren();
		if (children != null) {
			for (UserChild userChild : children) {
				String classRoomIDs = userChild.classRoomID;
				mNickName = userChild.getDisplayName();
				// One-element array, so this loop runs once per child and only skips an empty id.
				String[] rids = { classRoomIDs };
				for (String classRoomID : rids) {
					if (isNull(classRoomID))
						continue;
					String[] split = classRoomID.split(",");
					for (String sst : split) {
						MultiUserChat muc = new MultiUserChat(xmppConnection,
								sst + "@conference."
										+ xmppConnection.getServiceName());
						// A room is joined only if neither this new MultiUserChat nor an entry
						// recorded in multityListener for the same room reports it joined.
						if (!muc.isJoined() && !isRoomJoined(muc.getRoom())) {
							try {
								DiscussionHistory history = getDisHistory();
								// mNickName is overwritten for each child. The nickname is that
								// child's display name plus the current millis, so each join asks
								// for a different nickname.
								String nnick = mNickName
										+ System.currentTimeMillis();
								MultiChatLiser multiChatLiser = new MultiChatLiser();
								// The listener is attached before join, so history stanzas
								// delivered while joining are also caught.
								muc.addMessageListener(multiChatLiser);
								muc.join(nnick, null, history, SmackConfiguration
										.getDefaultPacketReplyTimeout());
								// The map is created on the first successful join, and a room is
								// recorded only after join returns. A join that throws is logged
								// and the loop continues with the next room.
								if (multityListener == null) {
									multityListener = new HashMap<MultiUserChat, PacketListener>();
								}
								multityListener.put(muc, multiChatLiser);
								Log.e("加入聊天室=", sst);
							} catch (Exception e) {
								Log.e("加入聊天室失败", e.toString());
							}
						}
					}
				}
			}
		}
	}

	private DiscussionHistory getDisHistory() {
		// 1000 × 60 × 60 × 48 = 172,800,000 ms, so with nothing stored, history starts 48 hours
		// before now.
		long defaultTime2Day = System.currentTimeMillis()
				- (1000L * 60 * 60 * 48);
		long groupChatHistoryTime = Prefer.getInstense(context).getLong(
				ConstantsValue.GROUP_CHAT_HISTORY_TIME, -1);
		long sTime = 0;
		if (groupChatHistoryTime == -1) {
			sTime = defaultTime2Day;
		} else {
			// The stored value is in seconds; 1,700,000,000 becomes 1,700,000,000,000 ms.
			sTime = groupChatHistoryTime * 1000L;
		}
		
		Log.e("家长版接收离线消息时间戳北京时区", new Date(sTime).toLocaleString());
		Log.e("家长版接收离线消息时间戳伦敦时区", new Date(sTime).toLocaleString());
		DiscussionHistory history = new DiscussionHistory();
		// The server is asked for at most 50 history stanzas, and none older than sTime.
		history.setMaxStanzas(50);
		history.setSince(new Date(sTime));// 从上次记录的时间起加载离线消息，没有记录时加载最近两天
		return history;
	}

	private void subNotice() {
		PubSubUtilsFinal service = PubSubUtilsFinal
				.getInstance(getApplicationContext());

		if (Config.userInfo == null) {
			return;
		}
		
		// Node ids are comma separated, and each non-empty id gets its own listener and task.
		// "a,,b" subscribes a and b only.
		String nodeIds = Config.userInfo.getNodeIds();
		// 订阅 班级消息
		if(!TextUtils.isEmpty(nodeIds)){
			String[] ids = nodeIds.split(",");
			for (String each : ids) {
				if (!TextUtils.isEmpty(each)) {
					MyPushListener myPushListener = new MyPushListener();
					Task task = new Task(each, myPushListener);
					service.subscribe(task);
				}
			}
		}
	}

	private class MyPushListener implements ItemEventListener<Item> {
		@Override
		public void handlePublishedItems(ItemPublishEvent<Item> itemsEvent) {
			// Only the first item of each publish event is read; any further items in the same
			// event are ignored.
			Log.e("通知", itemsEvent.getItems().get(0).toXML().toString());
			// 接收通知
			PayloadItem<?> pubsubItem = (PayloadItem<?>) itemsEvent.getItems()
					.get(0);
			PacketExtension payload = pubsubItem.getPayload();
			String content = payload.toXML().toString();
			// Without a stored class id, the notice is dropped before parsing.
			String userClassId = Prefer.getInstense(context).getString(
					"user_info_class_id", "");
			if (TextUtils.isEmpty(userClassId))
				return;
			XmlPullParser parser = Xml.newPullParser();
			String mutualID = null;
			String title = null;
			String messageId = null;
			try {
				parser.setInput(new StringReader(content));
				int eventType = parser.getEventType();
				String notifyMessageType=null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if ("title".equals(parser.getName())) {
							title = parser.nextText();
						} else if ("messageID".equals(parser.getName())) {
							messageId = parser.nextText();
							System.out.println("推送id====="+messageId);
						} else if ("content".equals(parser.getName())) {
							// The content element's text is passed on as mutualID and is shown as
							// the notification text by every branch except the plain notice
							// branch.
							mutualID = parser.nextText();
						} else if ("notifyMessageType".equals(parser.getName())) {
							 notifyMessageType = parser.nextText();
						}
						break;
					}
					eventType = parser.next();
				}
				// A payload without messageID produces no notification. Parse errors are printed
				// and dropped.
				if (!TextUtils.isEmpty(messageId)) {
					
					notifyNotice(messageId, notifyMessageType, title, mutualID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
private void notifyNotice(String messageId,String notifyMessageType,String title,String mutualID){
	// The branch is chosen by notifyMessageType, and an unrecognised type shows nothing. A null
	// type throws on the first equals, which the caller's catch swallows. Notices and check-in/out
	// use notification id 1, the same id as chat messages, so they replace each other; class and
	// growing space use id 2, and version updates use 3.
	Intent			intent=null;
	String contentTitle ;
	contentTitle = title;
	NotificationManager mNotificationManager = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
	Notification notification = new Notification(R.drawable.ic_launcher,
	        "", 0);
	if(notifyMessageType.equals("notifyMessage")){
		// Here the title becomes the text under a fixed heading, and sound and popup follow the
		// user's push settings.
		contentTitle="新通知";
		String contentText=title;
		intent = new Intent(context, NoticeDetailActivity.class);
		try {
			// A detail screen of the same type that is already showing is finished, so tapping
			// opens it again with the new extras.
			if(AcManager.mCurrentAct instanceof NoticeDetailActivity){
				AcManager.mCurrentAct.finish();
			}
		} catch (Exception e) {
		}
		intent.putExtra("BASE_INTENT_DATA", messageId);// 订阅通知 显示detail需要的参数
		intent.putExtra("b",new Notice(title, mutualID));
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				1, intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(context,
		        contentTitle, contentText, contentIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_SHOW_LIGHTS;
			settingNotifySound(notification,true);
			settingNotifyShow(mNotificationManager, notification, true);
	}else if(notifyMessageType.equals("checkin")||notifyMessageType.equals("checkout")){
		// Check-in and check-out show the title and content, and always play sound and show,
		// ignoring the user's settings.
		intent = new Intent(context, SafeLeaveAct.class );
		try {
			if(AcManager.mCurrentAct instanceof SafeLeaveAct){
				AcManager.mCurrentAct.finish();
			}
		} catch (Exception e) {
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context,
		        1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(context,
		        contentTitle, mutualID, contentIntent);
		notification.flags|=Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;
		settingNotifySound(notification,false);
		settingNotifyShow(mNotificationManager, notification, false);
	}else if(notifyMessageType.equals("classSpaceNew")||notifyMessageType.equals("classSpaceCommentForYou")){
		System.out.println("新班级空间提醒messageID==="+messageId);
		System.out.println("新班级空间提醒title==="+title);
		System.out.println("新班级空间提醒content==="+mutualID);
		try {
			// Both record detail screens are finished, whichever space type arrived.
			if(AcManager.mCurrentAct instanceof ClassRecordDetailActivity||AcManager.mCurrentAct instanceof BabyRecordDetailActivity){
				AcManager.mCurrentAct.finish();
			}
		} catch (Exception e) {
		}
		intent=new Intent(context, ClassRecordDetailActivity.class);
		intent.putExtra("BASE_INTENT_DATA", messageId);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		notification.flags|=Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;
		notification.setLatestEventInfo(context,
		        contentTitle, mutualID, contentIntent);
		settingNotifySound(notification,false);
		settingNotifyShow(mNotificationManager, notification, false,2);
	}else if(notifyMessageType.equals("growingSpaceNew")||notifyMessageType.equals("growingSpaceComment")){
		System.out.println("成长空间messageID==="+messageId);
		System.out.println("成长空间title==="+title);
		System.out.println("成长空间content==="+mutualID);
		try {
			if(AcManager.mCurrentAct instanceof ClassRecordDetailActivity||AcManager.mCurrentAct instanceof BabyRecordDetailActivity){
				AcManager.mCurrentAct.finish();
			}
		} catch (Exception e) {
		}
		intent=new Intent(context, BabyRecordDetailActivity.class);
		intent.putExtra("BASE_INTENT_DATA", messageId);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		notification.flags|=Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;
		notification.setLatestEventInfo(context,
		        contentTitle, mutualID, contentIntent);
		settingNotifySound(notification,false);
		settingNotifyShow(mNotificationManager, notification, false,2);
	}else if(notifyMessageType.equals("versionUpdate")){
		System.out.println("版本升级提醒messageID==="+messageId);
		System.out.println("版本升级提醒title==="+title);
		System.out.println("版本升级提醒content==="+mutualID);
		try {
			// Every tracked activity is closed, and the tap restarts MainActivity in a cleared
			// task.
			AcManager.clearAndFinsh();
		} catch (Exception e) {
		}
		intent=new Intent(context, MainActivity.class);
		intent.putExtra("BASE_INTENT_DATA", messageId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		notification.flags|=Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;
		notification.setLatestEventInfo(context,
		        contentTitle, mutualID, contentIntent);
		settingNotifySound(notification,false);
		settingNotifyShow(mNotificationManager, notification, false,3);
	}
}

	private boolean shouldStoreMessage(Message message) {
		// Returns true for chat messages that carry a receipt request, for error messages that
		// carry an AMP extension, and for any type not listed, such as normal. For example, a chat
		// with a request element in urn:xmpp:receipts gives true, while the same chat without it
		// gives false.
		boolean chatMsg = true;
		boolean receiptReq = false;
		switch (message.getType()) {
		case groupchat:
		case headline:
			Log.e("groupchat====headline",message.toXML().toString());
			chatMsg = false;
			break;
		case chat:
			chatMsg = false;
			Collection<PacketExtension> extensions = message.getExtensions();
			for (PacketExtension extension : extensions) {
				Log.e("extension.getNamespace()",extension.getNamespace());
				Log.e("extension.getElementName()",extension.getElementName());
				// The scan stops at the first receipt request.
				if (extension.getNamespace().equals("urn:xmpp:receipts")
						&& extension.getElementName()
								.equals("request")) {
					receiptReq = true;
					break;
				}
			}
			break;
		case error:
			PacketExtension extension2 = message.getExtension("amp",
					"http://jabber.org/protocol/amp");
			if (extension2 != null) {
				Log.e("error====",message.toXML().toString());
			} else {
				chatMsg = false;
			}
			break;
		}
		return receiptReq || chatMsg;
	}

	public class MyMsgListener implements MessageListener {
		public void processMessage(Chat chat, Message msss) {
			// Error stanzas are dropped before any receipt is sent.
			if (msss.getError() != null) {
				return;
			}
			String body = msss.getBody();
			// 处理回执
			if (msss.getBody() != null) {
				// A receipt is sent only when the message has a body and asks for one. The reply
				// swaps sender and recipient, gets a fresh UUID id and references the original
				// packet id.
				if (msss.getExtension("request", "urn:xmpp:receipts") != null) {
					if (shouldStoreMessage(msss)) {
						Message response = new Message();
						response.setType(msss.getType());
						response.setFrom(msss.getTo());
						response.setPacketID(UUID.randomUUID().toString());
						response.setTo(msss.getFrom());
						DeliveryReceipt deliveryReceipt = new DeliveryReceipt(
								msss.getPacketID());
						response.addExtension(deliveryReceipt);
						try {
							chat.sendMessage(response);
						} catch (SmackException.NotConnectedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Messages with an empty body, such as receipt-only messages, end here after any
			// receipt has been sent.
			if (TextUtils.isEmpty(body)) {
				return;
			}
			String from = msss.getFrom();
			int lastIndexOf;
			try {
				// Keeps the part before the last @: "alice@host/res" gives "alice". With no @, the
				// index becomes 0 and from becomes "". A null sender throws, the exception is
				// ignored and from stays null.
				lastIndexOf = from.lastIndexOf("@");
				if (lastIndexOf == -1) {
					lastIndexOf = 0;
				}
				from = from.substring(0, lastIndexOf);
			} catch (Exception e) {
			}
			
			com.lornedor.aibaby.model.chat.bean.Message mm = ChatMsgUtils.getMsgOneBean(msss);
			ChatOneTable ss = new ChatOneTable(context);
			if (mm == null) {
				return;
			}
			// A message already in the one-to-one table is not broadcast again.
			if (ss.findMsg(mm)) {
			} else {
				mm.setMid(from);
				UserInfo senderinfo = mm.getSenderinfo();
				Friend f = null;
				if (senderinfo != null) {
					f = new Friend(senderinfo.getUsername(),
							senderinfo.getDisplayName(), 1,
							senderinfo.getUserType(), senderinfo.getUserId(),
							senderinfo.getImgUrl(), senderinfo.getImgType(),
							senderinfo.getImgSmallUrl(), senderinfo.getSex());
				}
				if (f != null && !chatIds.contains(f.getJid())) {
					chatIds.add(f.getJid());
				}
				// Type 2 marks the message as one-to-one, so ChatManyReceiver skips it and
				// ChatOneReceiver stores it.
				mm.msg_type = 2;
				Intent intent = new Intent(ACTION_RECEIVER_MSG_ONE);
				intent.putExtra(INTENT_DATA_MSG, mm);
				IMXmppService.this.sendOrderedBroadcast(intent,
						PERMISSION_RECEIVER_MSG_BROAD);
			}
		}
	}

	private class MultiChatLiser implements PacketListener {
		/**
		 * Room messages get no receipt handling. Errors are dropped, known messages are skipped,
		 * and new ones are tagged type 1 and broadcast for ChatManyReceiver to store.
		 */
		public void processPacket(Packet packet) {
			if (packet instanceof org.jivesoftware.smack.packet.Message) {
				org.jivesoftware.smack.packet.Message messg = (org.jivesoftware.smack.packet.Message) packet;
				if (messg.getError() != null) {
					return;
				}
				ChatManyTable sss = new ChatManyTable(context);
				com.lornedor.aibaby.model.chat.bean.Message mm = ChatMsgUtils.getMessageBean(messg);
				if (mm == null) {
					return;
				}
				if (sss.findMsg(mm)) {
				} else {
					if(!chatIds.contains(mm.getMid())){
						chatIds.add(mm.getMid());
					}
					mm.msg_type = 1;
					Intent intent = new Intent(ACTION_RECEIVER_MSG_MANY);
					intent.putExtra(INTENT_DATA_MSG, mm);
					IMXmppService.this.sendOrderedBroadcast(intent,
							PERMISSION_RECEIVER_MSG_BROAD);
				}
			}
		}
	}

	private boolean isNull(String s) {
		return TextUtils.isEmpty(s);
	}

	private boolean isRoomJoined(String room) {
		// A recorded room counts only while it still reports joined, so a room that was left is
		// joined again.
		if (multityListener == null) {
			return false;
		}
		for (MultiUserChat joined : multityListener.keySet()) {
			if (room.equals(joined.getRoom()) && joined.isJoined()) {
				return true;
			}
		}
		return false;
	}

	private class XmppStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Codes: 1 runs connection recovery; 2 logs in, or re-runs the post-login steps when
			// already authenticated; 3 runs recovery only if a username is stored; 4 is only
			// logged. Any other code, including a missing extra (0), is ignored.
			int intExtra = intent.getIntExtra(
					"xmpp_br_data", 0);
			switch (intExtra) {
			case 1:
				onConnectError();
				break;
			case 2:
				// Reads the connection from the manager rather than the field, so it works before
				// loginXmpp has set the field.
				XMPPConnection conn = xmppIMManager.getConnection();
				if (!conn.isAuthenticated()) {
					loginXmpp();
				} else {
					onLoginSuccess();
				}
				break;
			case 4://其他地方登录
				Log.e("XmppStatusReceiver", "其他地方登录");
				if(xmppConnection!=null){
					if(xmppConnection.isConnected()){
						if(xmppConnection.isAuthenticated()){
						}
					}
				}
				break;
			case 3:
				if (!TextUtils.isEmpty(Prefer.getInstense(context)
						.getString("xmpp_username", ""))) {
					onConnectError();
				}
				break;
			}
		}
	}

	public static class ChatManyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				com.lornedor.aibaby.model.chat.bean.Message msg = (com.lornedor.aibaby.model.chat.bean.Message) intent
						.getSerializableExtra(IMXmppService.INTENT_DATA_MSG);
				Friend f = null;
				if (msg != null) {
					f = new Friend(msg.getMid(), msg.getShowName(),msg.getHeadPic(), 2);
				}
				ChatManyTable ss = new ChatManyTable(context);
				if (msg != null) {
					if (msg.msg_type != 2) {
						if (!ss.findMsg(msg)) {
							ss.addMsg(msg);
							notifyMessage(context, msg, f);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class ChatOneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				com.lornedor.aibaby.model.chat.bean.Message msg = (com.lornedor.aibaby.model.chat.bean.Message) intent.getSerializableExtra(INTENT_DATA_MSG);
				Friend f = null;
				UserInfo senderinfo = msg.getSenderinfo();
				if (senderinfo == null) {
					f = new Friend(msg.getMid(), msg.getSender(), 1, 0, null, null, null, null, 0);
				} else if (msg != null) {
					f = new Friend(senderinfo.getUsername(),senderinfo.getDisplayName(),
									1, senderinfo.getUserType(),
									senderinfo.getUserId(),senderinfo.getImgUrl(), 
									senderinfo.getImgType(),senderinfo.getImgSmallUrl(), 
									senderinfo.getSex());
				}
				ChatOneTable ss = new ChatOneTable(context);
				if (msg != null) {
					if (msg.msg_type != 1) {
						if (!ss.findMsg(msg)) {
							ss.addMsg(msg);
							notifyMessage(context, msg, f);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Every call raises unReadMessage, and each distinct conversation (mid) is added to chatIds. With one id
	 * the tap opens ChatActivity; with more it opens ChatListActivity with a summary. For example,
	 * 3 ids and 5 unread give "有3个联系人发来5条未读消息". genre "1" shows the text, any other non-empty
	 * genre shows "图片", and an empty genre shows the content.
	 */
	public static void notifyMessage(Context context, com.lornedor.aibaby.model.chat.bean.Message mm, Friend friend) {
		unReadMessage++;
		boolean contains = false;
		// Usually a no-op for live messages, because both listeners add the mid to chatIds before
		// broadcasting.
		for (String sid : chatIds) {
			if(sid.equals(mm.getMid())){
				contains=true;
			}
		}
		if(!contains){
			chatIds.add(mm.getMid());
		}
		String contentText;
		String contentTitle;
		if(!TextUtils.isEmpty(mm.genre)){
			if(mm.genre.equals("1")){
				contentText = mm.getContent();
				contentTitle = mm.getSender()
		        + "发来"+unReadMessage+"条未读消息";
			}else{
				contentText ="图片";
				contentTitle = mm.getSender()
						+ "发来"+unReadMessage+"条未读消息";
			}
		}else{
			contentTitle = mm.getSender()
			+ "发来"+unReadMessage+"条未读消息";
			contentText = mm.getContent();
		}
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		Notification notification = new Notification(R.drawable.ic_launcher,
				"", 0);
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;
		settingNotifySound(notification,true);
		//更新的Activity
		if(chatIds!=null&&chatIds.size()<=1){
			Intent notificationIntent = new Intent(context, ChatActivity.class);
			notificationIntent.putExtra("BASE_INTENT_DATA",friend);
			notificationIntent.putExtra(INTENT_DATA_MSG, mm);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Notification id 1 and request code 1 with FLAG_UPDATE_CURRENT mean only one chat
			// notification shows at a time, and it carries the extras of the latest message.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
			notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
			settingNotifyShow(mNotificationManager, notification, true);
		}else{
			Intent notificationIntent = new Intent(context, ChatListActivity.class);
			notificationIntent.putExtra("BASE_INTENT_DATA",friend);
			notificationIntent.putExtra(INTENT_DATA_MSG, mm);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
			notification.setLatestEventInfo(context, contentTitle, "有"+chatIds.size()+"个联系人发来"+unReadMessage+"条未读消息",contentIntent);
			settingNotifyShow(mNotificationManager, notification, true);
		}
	}
	

	public static void settingNotifySound(Notification notification,boolean isGuanLian) {
		// Config.userInfo must be non-null here. Sound and default lights are added unless the
		// notification is settings-bound and pushSound parses to 0. A missing or unparseable
		// pushSound counts as 1.
		if(Config.userInfo.setting!=null){
			int pushSound = 1;
			try {
				pushSound = Integer.parseInt(Config.userInfo.setting.pushSound);
			} catch (Exception e) {
			}
			if(isGuanLian){
				if(pushSound!=0){
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
			}else{
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		}else{
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
	}

	public static void settingNotifyShow(NotificationManager mNotificationManager,Notification notification,boolean isGuanlian) {
		// Settings-bound notifications are suppressed when pushPopup is "0". Unlike pushSound, a
		// non-numeric pushPopup throws NumberFormatException. Cancelling before notify makes a
		// replacing notification alert again.
		int pushPopup=1;
		if(isGuanlian){
			if(Config.userInfo.setting!=null){
				pushPopup = Integer.parseInt(Config.userInfo.setting.pushPopup);
			}
			if(pushPopup!=0){
				mNotificationManager.cancel(1);
				mNotificationManager.notify(1, notification);
			}
		}else{
			mNotificationManager.cancel(1);
			mNotificationManager.notify(1, notification);
		}
	}
	public static void settingNotifyShow(NotificationManager mNotificationManager,Notification notification,boolean isGuanlian,int id) {
		// Same rules as the id-1 overload, but cancels and posts under the given id.
		int pushPopup=1;
		if(isGuanlian){
			if(Config.userInfo.setting!=null){
				pushPopup = Integer.parseInt(Config.userInfo.setting.pushPopup);
			}
			if(pushPopup!=0){
				mNotificationManager.cancel(id);
				mNotificationManager.notify(id, notification);
			}
		}else{
			mNotificationManager.cancel(id);
			mNotificationManager.notify(id, notification);
		}
	}

	public static void cancleMessageNotify(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		// Also removes notice and check-in notifications, since they share id 1.
		mNotificationManager.cancel(1);
	}

	private void registNetReceiver() {
		// Registered at most once and left registered until onDestroy. On every connectivity
		// change, it asks the manager to connect when the field is null or disconnected.
		if (netWorkReceiver == null) {
			netWorkReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (xmppConnection == null
							|| !xmppConnection.isConnected()) {
						XmppIMManager.getInstance(context).connectionXmpp();
					}
					if (NetUtils.checkNetwork(context, false) && !(xmppConnection == null)) {
						xmppConnection.isConnected();
					}
				}
			};
			IntentFilter intnf = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(netWorkReceiver, intnf);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Receivers are unregistered before the manager logs out, so no status broadcast can
		// restart login during teardown.
		unregistEveryBroad();
		xmppIMManager.logout();
	}
}
