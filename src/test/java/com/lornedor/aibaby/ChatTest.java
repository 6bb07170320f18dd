package com.lornedor.aibaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.lornedor.aibaby.engine.ChatManagerListenerSingleInstance;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.engine.push.PubSubUtilsFinal;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.ConstantsValue;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.table.ChatManyTable;
import com.lornedor.aibaby.model.chat.table.ChatOneTable;
import com.lornedor.aibaby.ui.PersonInfoAct;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoEditActivity;
import com.lornedor.aibaby.ui.act.baby.BabysFriendActivity;
import com.lornedor.aibaby.ui.act.chat.ChatActivity;
import com.lornedor.aibaby.ui.act.chat.ChatListActivity;
import com.lornedor.aibaby.ui.act.mine.FriendActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyMsgDetailActivity;
import com.lornedor.aibaby.ui.act.more.InfoNotifySetting;
import com.lornedor.aibaby.ui.act.more.MoreSettingActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordDetailActivity;
import com.lornedor.aibaby.ui.act.baby.SafeLeaveAct;
import com.lornedor.aibaby.ui.act.mine.ClassRecordDetailActivity;
import com.lornedor.aibaby.ui.act.mine.NoticeDetailActivity;
import com.lornedor.aibaby.utils.UserInfoUtils;

import backend.Backend;
import backend.XmppAdmin;
import fwork.Prefer;

/** Chat: the XMPP session, one-to-one and class chat, pictures, emoji, notifications, rejoin. */
public class ChatTest extends AppTest {
	static final String PHONE3 = "13800000003", PHONE4 = "13800000004";
	static final String ROOM1 = "class1_1";

	ServiceController<IMXmppService> service;
	ActivityController<ChatActivity> screen;

	// ---------------------------------------------------------------- jobs

	/** Home starts the service, which logs in with the stored name; the chat screen shows it up; logout ends it. */
	@Test
	public void sessionComesUpAfterLoginAndEndsWithLogout() throws Exception {
		MainActivity home = session(PHONE);
		XMPPConnection c = connection();
		assertEquals("13800000001_1@localhost/Smack", c.getUser());
		ChatActivity chat = chatWith(home, "4");
		assertEquals(View.GONE, chat.findViewById(R.id.tvPrompt).getVisibility());

		// 设置 → 退出 → 确定: the service is stopped and its session ends
		click(home, R.id.btnSetting);
		click(next(MoreSettingActivity.class), R.id.btnLogout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IMXmppService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		until("disconnected", () -> !c.isConnected());
	}

	/** A text reaches the friend, the receipt turns the bubble to sent; the friend's reply shows and is acknowledged. */
	@Test
	public void oneToOneTextGoesBothWays() throws Exception {
		try (Peer dad = new Peer(PHONE4)) {
			ChatActivity chat = chatWith(session(PHONE), "4");
			String t = "你好" + System.nanoTime();
			type(chat, R.id.etContent, t);
			click(chat, R.id.btnSend);
			assertEquals("", text(chat, R.id.etContent));
			View sent = last(chat);
			assertEquals(t, text(sent));
			assertEquals(View.VISIBLE, sent.findViewById(R.id.pbContent).getVisibility());

			Message got = dad.next();
			JSONObject body = JSONObject.parseObject(got.getBody());
			assertEquals(t, body.getString("b"));
			assertEquals("13800000001_1", body.getJSONObject("u").getString("username"));
			dad.ack(got);
			until("sent", () -> last(chat).findViewById(R.id.pbContent).getVisibility() == View.GONE);
			until("stored as sent", () -> stored(new ChatOneTable(app()), "13800000004_1", t).msg_state == 1);

			String r = "回复" + System.nanoTime();
			String id = dad.send(PHONE, r);
			until("reply shown", () -> r.equals(text(last(chat))));
			assertEquals(View.VISIBLE, last(chat).findViewById(R.id.tvName).getVisibility());
			until("receipt for the reply", () -> dad.receipts.contains(id));
			assertEquals(1, stored(new ChatOneTable(app()), "13800000004_1", r).getIsread());
		}
	}

	/** A text nobody acknowledges turns failed after the timeout; tapping the mark sends it again. */
	@Test
	public void failedTextIsResent() throws Exception {
		ChatActivity chat = chatWith(session(PHONE), "4");
		String t = "重发" + System.nanoTime();
		// the waiting time is a setting (30 s); a shorter one keeps the test short
		ConstantsValue.maxMessageTimedOut = 2;
		try {
			type(chat, R.id.etContent, t);
			click(chat, R.id.btnSend);
			until("failed", () -> last(chat).findViewById(R.id.iv_failed).getVisibility() == View.VISIBLE);
		} finally {
			ConstantsValue.maxMessageTimedOut = 30;
		}
		assertEquals(2, stored(new ChatOneTable(app()), "13800000004_1", t).msg_state);
		try (Peer dad = new Peer(PHONE4)) {
			last(chat).findViewById(R.id.iv_failed).performClick();
			assertEquals(View.VISIBLE, last(chat).findViewById(R.id.pbContent).getVisibility());
			Message again = dad.next(t);
			assertEquals("13800000001_1", JSONObject.parseObject(again.getBody()).getJSONObject("u").getString("username"));
			dad.ack(again);
			until("sent", () -> last(chat).findViewById(R.id.pbContent).getVisibility() == View.GONE
					&& last(chat).findViewById(R.id.iv_failed).getVisibility() == View.GONE);
			until("stored as sent", () -> stored(new ChatOneTable(app()), "13800000004_1", t).msg_state == 1);
		}
	}

	/** What came while logged out is stored in order; the list shows it; pulling loads older. */
	@Test
	public void offlineMessagesArriveAtLoginInOrder() throws Exception {
		String t = "离线" + System.nanoTime() + "-";
		try (Peer dad = new Peer(PHONE4)) {
			for (int i = 0; i < 11; i++)
				dad.send(PHONE, t + i);
		}
		MainActivity home = session(PHONE);
		click(home, R.id.btnChat);
		ChatListActivity list = next(ChatListActivity.class);
		View row = row(list, "13800000004_1");
		assertEquals("测试爸爸4:" + t + 10, ((TextView) row.findViewById(R.id.tvContent)).getText().toString());
		assertEquals("11", ((TextView) row.findViewById(R.id.tvCount)).getText().toString());

		ListView lv = (ListView) list.findViewById(R.id.list);
		lv.performItemClick(row, pos(lv, "13800000004_1"), 0);
		ChatActivity chat = next(ChatActivity.class);
		until("newest page", () -> texts(chat).size() == 10);
		for (int i = 0; i < 10; i++)
			assertEquals(t + (i + 1), texts(chat).get(i));
		pull(chat.findViewById(R.id.list));
		until("older page", () -> texts(chat).size() == 11);
		assertEquals(t + 0, texts(chat).get(0));
	}

	/** The class chat from the pop-out menu: history since the last visit, send (the room's echo marks it sent), receive. */
	@Test
	public void classChatSendsAndReceives() throws Exception {
		try (Peer other = new Peer(PHONE2)) {
			// a message that waits offline for the parent: its time must not hide the room's history
			other.send(PHONE, "离线" + System.nanoTime());
			other.join(ROOM1);
			// the parent was last in the room just before this message
			long lastVisit = System.currentTimeMillis() / 1000 - 1;
			String h = "历史" + System.nanoTime();
			other.say(ROOM1, h);
			other.nextRoom(h);
			ChatActivity chat = classChat(session(PHONE, lastVisit)).get();
			assertEquals("class1", text(chat, R.id.tvTitle));
			until("history", () -> texts(chat).contains(h));

			String t = "大家好" + System.nanoTime();
			type(chat, R.id.etContent, t);
			click(chat, R.id.btnSend);
			assertEquals(t, text(last(chat)));
			Message got = other.nextRoom(t);
			assertEquals(t, JSONObject.parseObject(got.getBody()).getString("b"));
			until("echo marks it sent", () -> last(chat).findViewById(R.id.pbContent).getVisibility() == View.GONE);
			assertEquals(1, stored(new ChatManyTable(app()), ROOM1, t).msg_state);
			// the echo is not shown again as someone else's message
			assertEquals(1, java.util.Collections.frequency(texts(chat), t));

			String r = "收到" + System.nanoTime();
			other.say(ROOM1, r);
			until("reply shown", () -> r.equals(text(last(chat))));
			assertEquals("测试妈妈2", ((TextView) last(chat).findViewById(R.id.tvName)).getText().toString());

			// a text the room never gets (the server sends it to no room) stays unsent when the next member's message comes, then fails
			String lost = "lost" + System.nanoTime();
			connection().addPacketInterceptor(p -> p.setTo("none" + p.getTo()),
					p -> p instanceof Message && String.valueOf(((Message) p).getBody()).contains(lost));
			ConstantsValue.maxMessageTimedOut = 2;
			try {
				Thread.sleep(1000); // past the one-second spacing of sends
				type(chat, R.id.etContent, lost);
				click(chat, R.id.btnSend);
				String s = "又收到" + System.nanoTime();
				other.say(ROOM1, s);
				until("next reply shown", () -> s.equals(text(last(chat))));
				until("failed", () -> stored(new ChatManyTable(app()), ROOM1, lost).msg_state == 2);
			} finally {
				ConstantsValue.maxMessageTimedOut = 30;
			}

			// the parent leaves the screen: the next message is notified, and the notification opens this room
			screen.pause().stop();
			String n = "通知" + System.nanoTime();
			other.say(ROOM1, n);
			Friend room = (Friend) shadowOf(awaitNotification(1, n).contentIntent).getSavedIntent().getSerializableExtra("BASE_INTENT_DATA");
			assertEquals(ROOM1, room.getJid());
			assertEquals(2, room.getItemType());
		}
	}

	/** A picture from the album, cropped, uploaded and sent; the friend's app shows it and opens it in the viewer. */
	@Test
	public void pictureIsUploadedSentShownAndOpened() throws Exception {
		String body;
		try (Peer mum = new Peer(PHONE)) {
			ChatActivity chat = chatWith(session(PHONE4), "1");
			click(chat, R.id.btnImage);
			assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_imagevideo).getVisibility());
			click(chat, R.id.ll_selectedimage);
			Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
			ProfileTest.crop(chat, ProfileTest.picture("chat.jpg"));
			Message got = mum.next();
			body = got.getBody();
			JSONObject u = JSONObject.parseObject(body).getJSONObject("u");
			assertEquals("13800000004_1", u.getString("username"));
			assertEquals("2", u.getString("genre"));
			assertEquals("64", u.getString("width"));
			assertEquals("image/jpeg", fileType(u.getString("fileUrl")));
			View bubble = last(chat);
			assertEquals(View.VISIBLE, bubble.findViewById(R.id.ivContent).getVisibility());
			assertEquals(View.GONE, bubble.findViewById(R.id.tvContent).getVisibility());
		}
		logout();
		// the friend's app gets that message while its chat is not open: the notification opens the chat, the picture the viewer
		try (Peer dad = new Peer(PHONE4)) {
			session(PHONE);
			dad.sendBody(PHONE, body);
			Notification n = awaitNotification(1, "图片");
			ChatActivity chat = open(ChatActivity.class, shadowOf(n.contentIntent).getSavedIntent());
			assertEquals("13800000004_1", ((Friend) chat.getIntent().getSerializableExtra("BASE_INTENT_DATA")).getJid());
			View bubble = last(chat);
			assertEquals(View.VISIBLE, bubble.findViewById(R.id.ivContent).getVisibility());
			bubble.findViewById(R.id.ivContent).performClick();
			Intent viewer = shadowOf(app()).getNextStartedActivity();
			assertEquals(ImagesActivity.class.getName(), viewer.getComponent().getClassName());
			Picture p = (Picture) viewer.getSerializableExtra("img_data");
			assertEquals(JSONObject.parseObject(body).getJSONObject("u").getString("fileUrl"), p.getFileUrl());
		}
	}

	/** The emoji pager inserts a code and deletes it whole; it travels encoded; both sides show the picture; long-press copies. */
	@Test
	public void emojiTravelsEncodedAndTextCopies() throws Exception {
		try (Peer dad = new Peer(PHONE4)) {
			ChatActivity chat = chatWith(session(PHONE), "4");
			click(chat, R.id.rbtnInType);
			assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_viewpageremoji).getVisibility());
			GridView grid = (GridView) chat.findViewById(R.id.viewPager).findViewById(R.id.gv_emoji);
			type(chat, R.id.etContent, "好");
			((android.widget.EditText) chat.findViewById(R.id.etContent)).setSelection(1);
			tap(grid, 0);
			String code = text(chat, R.id.etContent).substring(1);
			assertTrue(code, code.matches("\\[[a-z0-9]{5}\\]"));
			tap(grid, grid.getAdapter().getCount() - 1);
			assertEquals("好", text(chat, R.id.etContent));
			tap(grid, 0);
			click(chat, R.id.btnSend);

			Message got = dad.next();
			String b = JSONObject.parseObject(got.getBody()).getString("b");
			assertTrue(b, b.matches("好\\[e\\][a-z_]+\\[/e\\]"));
			assertEquals(1, images(last(chat)));
			dad.ack(got);

			dad.send(PHONE, b + "！");
			until("reply shown", () -> images(last(chat)) == 1 && text(last(chat)).endsWith("！"));

			TextView tv = (TextView) last(chat).findViewById(R.id.tvContent);
			tv.performLongClick();
			assertEquals("内容已经复制到剪贴板", toast());
			ClipboardManager cb = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals(tv.getText().toString(), cb.getText().toString());
		}
	}

	/** A message for a chat that is not open is notified; one sender opens that chat, several open the list. */
	@Test
	public void notificationsOpenTheChatOrTheList() throws Exception {
		try (Peer dad = new Peer(PHONE4); Peer other = new Peer(PHONE2)) {
			session(PHONE);
			String a = "一" + System.nanoTime();
			dad.send(PHONE, a);
			Notification n = awaitNotification(1, a);
			Intent one = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(ChatActivity.class.getName(), one.getComponent().getClassName());
			assertEquals("13800000004_1", ((Friend) one.getSerializableExtra("BASE_INTENT_DATA")).getJid());

			String b = "二" + System.nanoTime();
			other.send(PHONE, b);
			n = awaitNotification(1, "有2个联系人发来2条未读消息");
			ChatListActivity list = open(ChatListActivity.class, shadowOf(n.contentIntent).getSavedIntent());
			assertEquals("测试爸爸4:" + a, ((TextView) row(list, "13800000004_1").findViewById(R.id.tvContent)).getText().toString());
			assertEquals("1", ((TextView) row(list, "13800000002_1").findViewById(R.id.tvCount)).getText().toString());

			ListView lv = (ListView) list.findViewById(R.id.list);
			lv.performItemClick(row(list, "13800000002_1"), pos(lv, "13800000002_1"), 0);
			ChatActivity chat = next(ChatActivity.class);
			until("message", () -> b.equals(text(last(chat))));
		}
	}

	/** Adding a child of another class joins that class's room. */
	@Test
	public void addingAChildOfAnotherClassJoinsItsRoom() throws Exception {
		MainActivity home = session(PHONE4);
		int kids = Config.userInfo.getChildren().size();
		String name = "新宝" + System.nanoTime() % 100000;
		try (Peer classTwoParent = new Peer(PHONE3)) {
			classTwoParent.join("class2_2");
			click(home, R.id.btnMyMsg);
			MoreMyMsgDetailActivity card = next(MoreMyMsgDetailActivity.class);
			GridView grid = (GridView) card.findViewById(R.id.grid);
			until("children", () -> grid.getAdapter().getCount() == kids + 1);
			grid.performItemClick(null, kids, 0);
			BabyDetailInfoEditActivity edit = next(BabyDetailInfoEditActivity.class);
			until("school", () -> text(edit, R.id.etSchool).length() > 0);
			type(edit, R.id.etName, name);
			click(edit, R.id.etClass);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			assertEquals("中一班", text(edit, R.id.etClass));
			click(edit, R.id.btnRight);
			until("child added", edit::isFinishing);

			MultiUserChat room2 = classTwoParent.rooms.get("class2_2");
			until("joined", () -> {
				for (String o : room2.getOccupants())
					if (o.contains(name))
						return true;
				return false;
			});
			String t = "二班" + System.nanoTime();
			classTwoParent.say("class2_2", t);
			until("stored", () -> stored(new ChatManyTable(app()), "class2_2", t) != null);
		} finally {
			JSONObject u = Backend.get().parent(PHONE4);
			while (u.getJSONArray("children").size() > kids)
				u.getJSONArray("children").remove(kids);
		}
	}

	/** What the backend publishes for the parent shows its notification, which opens its screen. */
	@Test
	public void pushesShowNotificationsThatOpenTheirScreens() throws Exception {
		session(PHONE);
		String t = "推送" + System.nanoTime();
		String notice = Backend.get().publishNotice("1", "1", t, "内容" + t, 1, null);
		Notification n = awaitNotification(1, t);
		assertEquals("新通知", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		opens(n, NoticeDetailActivity.class, notice);

		Backend.get().swipeCard("1", true, System.currentTimeMillis(), "外婆" + System.nanoTime(), null);
		opens(awaitNotification(1, "入园提醒"), SafeLeaveAct.class, null);

		String post = "班级" + System.nanoTime();
		String item = Backend.get().postClassItem("1", "1", 1, post);
		opens(awaitNotification(2, post), ClassRecordDetailActivity.class, item);

		// dad (same child) writes a growth record
		JSONObject r = call(ChildInfoTest.session(PHONE4), "/space/children-growing-space-item!create.action", "childId", "1",
				"model.textContent", "成长" + System.nanoTime());
		opens(awaitNotification(2, "发布了新的成长记录"), BabyRecordDetailActivity.class, r.getJSONArray("data").getJSONObject(0).getString("itemId"));

		String v = "v" + System.nanoTime();
		XmppAdmin.publish("parent_1", "新版本", v, "有新版本" + v, "versionUpdate");
		opens(awaitNotification(3, v), MainActivity.class, v);
	}

	/** With sound off a notice comes silent; with 推送提示 off it shows nothing, while a class post still shows. */
	@Test
	public void pushSettingsAreHonoured() throws Exception {
		MainActivity home = session(PHONE3);
		try {
			setting(home, R.id.switch_main_7);
			String t = "静音" + System.nanoTime();
			Backend.get().publishNotice("2", "2", t, "内容", 1, null);
			assertEquals(0, awaitNotification(1, t).defaults & Notification.DEFAULT_SOUND);

			setting(home, R.id.switch_main_8);
			String t2 = "不提示" + System.nanoTime(), post = "班级" + System.nanoTime();
			Backend.get().publishNotice("2", "2", t2, "内容", 1, null);
			Backend.get().postClassItem("2", "2", 1, post);
			awaitNotification(2, post);
			NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(t, shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		} finally {
			newProcess(); // the settings screen saves its switches as it closes
			JSONObject set = Backend.get().parent(PHONE3).getJSONObject("setting");
			set.put("pushSound", "1");
			set.put("pushPopup", "1");
		}
	}

	// ---------------------------------------------------------------- rules

	/** An empty text is refused; a second send within a second is refused. */
	@Test
	public void emptyAndTooFastSendsAreRefused() throws Exception {
		ChatActivity chat = chatWith(session(PHONE), "4");
		int before = texts(chat).size();
		click(chat, R.id.btnSend);
		assertEquals("内容不能空！", toast());
		type(chat, R.id.etContent, "一" + System.nanoTime());
		click(chat, R.id.btnSend);
		type(chat, R.id.etContent, "二");
		click(chat, R.id.btnSend);
		assertEquals("发送太频繁", toast());
		assertEquals(before + 1, texts(chat).size());
		assertEquals("二", text(chat, R.id.etContent));
	}

	// ---------------------------------------------------------------- helpers

	/** From the app's start to home; the host runs the service home starts, until its session is up. */
	MainActivity session(String phone) {
		// a parent who has seen all that was said in the class rooms
		return session(phone, System.currentTimeMillis() / 1000 + 1);
	}

	/** The same, for a parent who last saw the class rooms at lastVisit (seconds): their history since then comes on joining. */
	MainActivity session(String phone, long lastVisit) {
		Prefer.getInstense(app()).putLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, lastVisit);
		MainActivity home = login(phone, PASS);
		Intent start = shadowOf(app()).getNextStartedService();
		assertNotNull("home started no service", start);
		assertEquals(IMXmppService.class.getName(), start.getComponent().getClassName());
		service = Robolectric.buildService(IMXmppService.class, start).create().startCommand(0, 1);
		// adding the chat listener is the last step after login
		until("xmpp session", () -> {
			XMPPConnection c = connection();
			return c != null && c.isAuthenticated() && ChatManagerListenerSingleInstance.instance != null
					&& ChatManager.getInstanceFor(c).getChatListeners().contains(ChatManagerListenerSingleInstance.instance);
		});
		return home;
	}

	/** The parent logs out (as 设置 → 退出 does) and the host stops the service; then the app starts anew. */
	void logout() throws Exception {
		XMPPConnection c = connection();
		UserInfoUtils.onLogout(app());
		PubSubUtilsFinal.releaseInstance();
		service.destroy();
		until("disconnected", () -> !c.isConnected());
		endXmpp();
		newProcess();
		while (shadowOf(app()).getNextStartedActivity() != null)
			;
	}

	/** Home → 好友 → the person's card → 发消息. */
	static ChatActivity chatWith(MainActivity home, String userId) {
		click(home, R.id.btnFriend);
		FriendActivity f = next(FriendActivity.class);
		ExpandableListView lv = ((PullToRefreshExpandableListView) f.findViewById(R.id.elist)).getRefreshableView();
		View[] row = new View[1];
		until("friend " + userId, () -> {
			ExpandableListAdapter a = lv.getExpandableListAdapter();
			for (int g = 0; g < a.getGroupCount(); g++)
				for (int c = 0; c < a.getChildrenCount(g); c++)
					if (userId.equals(((Friend) a.getChild(g, c)).getUserId()))
						return (row[0] = a.getChildView(g, c, false, null, lv)) != null;
			return false;
		});
		row[0].performClick();
		PersonInfoAct p = next(PersonInfoAct.class);
		click(p, R.id.tv_sendinfo);
		return next(ChatActivity.class);
	}

	/** Home → 亲友宝贝 → "+" → the class chat button. */
	ActivityController<ChatActivity> classChat(MainActivity home) {
		click(home, R.id.btnBabysFriend);
		BabysFriendActivity b = next(BabysFriendActivity.class);
		click(b, R.id.composer_buttons_show_hide_button);
		((android.view.ViewGroup) b.findViewById(R.id.composer_buttons_wrapper)).getChildAt(3).performClick();
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
		return screen = Robolectric.buildActivity(ChatActivity.class, i).setup();
	}

	static XMPPConnection connection() {
		return XmppIMManager.getInstance(app()).getConnection();
	}

	/** The message rows the chat screen shows (from its adapter). */
	static List<View> rows(Activity chat) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		ListAdapter a = list.getAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof com.lornedor.aibaby.model.chat.bean.Message)
				rows.add(a.getView(i, null, list));
		return rows;
	}

	static View last(Activity chat) {
		List<View> rows = rows(chat);
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	static List<String> texts(Activity chat) {
		List<String> l = new ArrayList<>();
		for (View v : rows(chat))
			l.add(text(v));
		return l;
	}

	static String text(View row) {
		return row == null ? null : ((TextView) row.findViewById(R.id.tvContent)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Emoji pictures in a row's text. */
	static int images(View row) {
		CharSequence s = ((TextView) row.findViewById(R.id.tvContent)).getText();
		return s instanceof Spanned ? ((Spanned) s).getSpans(0, s.length(), ImageSpan.class).length : 0;
	}

	static void tap(GridView grid, int pos) {
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
	}

	/** The stored message of a conversation with this content, or null. */
	static com.lornedor.aibaby.model.chat.bean.Message stored(ChatOneTable table, String mid, String content) {
		for (com.lornedor.aibaby.model.chat.bean.Message m : table.findMsg(mid, 1, 0))
			if (content.equals(m.getContent()))
				return m;
		return null;
	}

	/** Row of the conversation list for a conversation id. */
	static View row(ChatListActivity list, String mid) {
		ListView lv = (ListView) list.findViewById(R.id.list);
		int p = pos(lv, mid);
		assertTrue("no row " + mid, p >= 0);
		return lv.getAdapter().getView(p, null, lv);
	}

	static int pos(ListView lv, String mid) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (mid.equals(((Friend) lv.getAdapter().getItem(i)).getJid()))
				return i;
		return -1;
	}

	/** A finger drags the list down from the top and lets go. */
	static void pull(View v) {
		((ListView) v).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 600; y += 30)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 600, 0));
	}

	/** The notification opens this screen, with this id as BASE_INTENT_DATA. */
	static void opens(Notification n, Class<? extends Activity> screen, String id) {
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		if (id != null)
			assertEquals(id, i.getStringExtra("BASE_INTENT_DATA"));
	}

	/** Home → 设置 → 消息提醒: taps a switch and goes back (the setting is saved). */
	static void setting(MainActivity home, int sw) {
		click(home, R.id.btnSetting);
		MoreSettingActivity s = next(MoreSettingActivity.class);
		click(s, R.id.btn_info_notify);
		InfoNotifySetting set = next(InfoNotifySetting.class);
		click(set, sw);
		set.finish();
		s.finish();
	}

	/** The notification with this id once its title or text contains what. */
	static Notification awaitNotification(int id, String what) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] n = new Notification[1];
		until("notification " + what, () -> {
			n[0] = shadowOf(nm).getNotification(id);
			return n[0] != null && (String.valueOf(n[0].extras.getCharSequence(Notification.EXTRA_TITLE)).contains(what)
					|| String.valueOf(n[0].extras.getCharSequence(Notification.EXTRA_TEXT)).contains(what));
		});
		return n[0];
	}

	static String fileType(String fileId) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Backend.IMG_URL + fileId + ".jpg").openConnection();
		try {
			return c.getResponseCode() == 200 ? c.getContentType() : null;
		} finally {
			c.disconnect();
		}
	}

	/** A new process has none of the XMPP statics; the old process's socket is gone. */
	@Before
	@After
	public void endXmpp() throws Exception {
		Field conn = XmppIMManager.class.getDeclaredField("connection"), liser = XmppIMManager.class.getDeclaredField("connListener"),
				inst = XmppIMManager.class.getDeclaredField("mInstance");
		conn.setAccessible(true);
		liser.setAccessible(true);
		inst.setAccessible(true);
		XMPPConnection c = (XMPPConnection) conn.get(null);
		if (c != null) {
			c.removeConnectionListener((ConnectionListener) liser.get(null));
			if (c.isConnected())
				((XMPPTCPConnection) c).disconnect();
		}
		conn.set(null, null);
		inst.set(null, null);
		ChatManagerListenerSingleInstance.instance = null;
		PubSubUtilsFinal.releaseInstance();
		IMXmppService.multityListener = null;
		IMXmppService.chatIds.clear();
		IMXmppService.unReadMessage = 0;
	}

	/** Another parent's phone as a plain XMPP client, set up as XmppIMManager does; sends what the app sends. */
	static class Peer implements ChatManagerListener, MessageListener, PacketListener, AutoCloseable {
		final XMPPTCPConnection c;
		final String phone;
		final BlockingQueue<Message> got = new LinkedBlockingQueue<>(), room = new LinkedBlockingQueue<>();
		final Set<String> receipts = ConcurrentHashMap.newKeySet();
		final java.util.Map<String, MultiUserChat> rooms = new java.util.HashMap<>();

		Peer(String phone) throws Exception {
			this.phone = phone;
			ConnectionConfiguration config = new ConnectionConfiguration(XmppIMManager.HOST, XmppIMManager.PORT);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			c = new XMPPTCPConnection(config);
			c.connect();
			c.login(phone + "_1", PASS, "peer");
			ChatManager.getInstanceFor(c).addChatListener(this);
		}

		String name() {
			return (phone.equals(PHONE2) ? "测试妈妈" : "测试爸爸") + phone.charAt(phone.length() - 1);
		}

		/** The body the app sends: {"b": text, "u": the sender}. */
		String body(String text) {
			JSONObject u = new JSONObject();
			u.put("userId", Backend.get().parent(phone).getString("id"));
			u.put("username", phone + "_1");
			u.put("displayName", name());
			u.put("userType", 1);
			u.put("sex", 1);
			JSONObject o = new JSONObject();
			o.put("b", text);
			o.put("u", u);
			return o.toJSONString();
		}

		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			chat.addMessageListener(this);
		}

		@Override
		public void processMessage(Chat chat, Message m) {
			// what earlier tests sent this parent while offline comes first: not for this test
			if (m.getExtension("delay", "urn:xmpp:delay") != null)
				return;
			DeliveryReceipt r = (DeliveryReceipt) m.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
			if (r != null)
				receipts.add(r.getId());
			if (m.getBody() != null)
				got.add(m);
		}

		@Override
		public void processPacket(Packet p) {
			room.add((Message) p);
		}

		/** The next chat message with a body. */
		Message next() {
			Message[] m = new Message[1];
			until("a message to " + phone, () -> (m[0] = got.poll()) != null);
			return m[0];
		}

		/** The next chat message whose text is t. */
		Message next(String t) {
			Message[] m = new Message[1];
			until("message " + t, () -> (m[0] = got.poll()) != null && t.equals(JSONObject.parseObject(m[0].getBody()).getString("b")));
			return m[0];
		}

		/** The next room message whose text is t. */
		Message nextRoom(String t) {
			Message[] m = new Message[1];
			until("room message " + t, () -> (m[0] = room.poll()) != null && m[0].getBody() != null && m[0].getBody().contains(t));
			return m[0];
		}

		/** The receipt the receiving app sends back, in the message's thread. */
		void ack(Message m) throws Exception {
			Message r = new Message(m.getFrom(), Message.Type.chat);
			r.setThread(m.getThread());
			r.addExtension(new DeliveryReceipt(m.getPacketID()));
			c.sendPacket(r);
		}

		String send(String toPhone, String text) throws Exception {
			return sendBody(toPhone, body(text));
		}

		String sendBody(String toPhone, String body) throws Exception {
			Message m = new Message(toPhone + "_1@" + XmppIMManager.HOST, Message.Type.chat);
			m.setBody(body);
			DeliveryReceiptManager.addDeliveryReceiptRequest(m);
			c.sendPacket(m);
			return m.getPacketID();
		}

		void join(String roomId) throws Exception {
			MultiUserChat muc = new MultiUserChat(c, roomId + "@conference." + XmppIMManager.HOST);
			DiscussionHistory none = new DiscussionHistory();
			none.setMaxStanzas(0);
			muc.addMessageListener(this);
			muc.join(name() + System.nanoTime(), null, none, 10000);
			rooms.put(roomId, muc);
		}

		void say(String roomId, String text) throws Exception {
			rooms.get(roomId).sendMessage(body(text));
		}

		@Override
		public void close() throws Exception {
			c.disconnect();
		}
	}
}
