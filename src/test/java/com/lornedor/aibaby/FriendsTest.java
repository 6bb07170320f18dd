/*
 * Robolectric tests that drive the friends screens against the in-process Backend. friends() logs
 * a parent in, opens the friends list and waits for its progress bar to go. rows() then expands
 * every group and turns the visible child rows into Row records, each pairing a group name, the
 * adapter's Friend and the row view, and find() looks one up. action() waits for a person's row on
 * the requests screen, and request() reads the requests the backend has stored. Tests that switch
 * parent call newProcess() before the next login, so each list comes from a fresh start.
 */
package com.lornedor.aibaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.FriendAddBean.AddStatus;
import com.lornedor.aibaby.model.chat.bean.GroupInfo;
import com.lornedor.aibaby.ui.PersonInfoAct;
import com.lornedor.aibaby.ui.act.chat.ChatActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyMsgEditAvtivity;
import com.lornedor.aibaby.ui.act.mine.FriendActivity;
import com.lornedor.aibaby.ui.act.mine.FriendNewActivity;

import backend.Backend;
import net.sourceforge.pinyin4j.PinyinHelper;

/** Friends: the grouped list, friend requests, a friend's card. */
public class FriendsTest extends AppTest {
	/** 13800000001's family (same child 1) and 13800000002's classmate */
	static final String PHONE4 = "13800000004";

	@Test
	public void groupedListFiltersByPinyinAndOpensTheClassChat() {
		FriendActivity f = friends(PHONE);
		// rooms under "群" first, then the class with the family member
		List<Row> rows = rows(f);
		assertEquals("群", rows.get(0).group);
		// find() matches the room by its username and the person by user id, so both kinds of row
		// can be looked up with one call.
		Row room = find(rows, "class1_1"), dad = find(rows, "4");
		assertEquals("群", room.group);
		assertEquals("class1", room.text());
		// The family member is listed under the name the backend keeps for class "1", which is not
		// the room group.
		assertEquals(Backend.get().classes.get("1").getString("name"), dad.group);

		// typing the pinyin of a name keeps that person and drops the room
		type(f, R.id.etKey, pinyin(dad.text()));
		// The rows are read again because filtering rebuilds the list, so earlier Row views no
		// longer match it.
		rows = rows(f);
		assertNotNull(find(rows, "4"));
		assertNull(find(rows, "class1_1"));
		// a full-width comma has no pinyin: nobody matches
		type(f, R.id.etKey, "，");
		assertNull(find(rows(f), "4"));
		// Clearing the key brings the full list back before the room's row is tapped.
		type(f, R.id.etKey, "");

		find(rows(f), "class1_1").view.performClick();
		// The chat screen gets the tapped row's Friend as the "BASE_INTENT_DATA" extra, so the
		// room's own values can be checked on it.
		Friend chat = (Friend) next(ChatActivity.class).getIntent().getSerializableExtra("BASE_INTENT_DATA");
		assertEquals("class1_1", chat.getUsername());
		assertEquals(2, chat.getItemType());
	}

	@Test
	public void acceptedRequestShowsInBothFriendLists() {
		// 4 asks 2 (a classmate, not yet in the list) to be friends
		FriendActivity f = friends(PHONE4);
		assertNull(find(rows(f), "2"));
		click(f, R.id.llFriItem);
		FriendNewActivity n = next(FriendNewActivity.class);
		TextView action = action(n, "2");
		assertEquals("+好友", action.getText().toString());
		action.performClick();
		awaitToast("已发送请求");
		assertEquals("等待验证", action(n, "2").getText().toString());
		// The backend's stored request has status 2 after sending and 3 after accepting, as
		// asserted below.
		assertEquals(2, request("4", "2").getIntValue("status"));

		// 2 sees the tip, accepts, and pulls the list: 4 is there
		newProcess();
		f = friends(PHONE2);
		assertEquals(View.VISIBLE, f.findViewById(R.id.iv_new_tip).getVisibility());
		assertNull(find(rows(f), "4"));
		click(f, R.id.llFriItem);
		n = next(FriendNewActivity.class);
		action = action(n, "4");
		assertEquals("同意", action.getText().toString());
		action.performClick();
		awaitToast("处理成功");
		assertEquals("已添加", action(n, "4").getText().toString());
		assertEquals(3, request("4", "2").getIntValue("status"));
		// Leaving the requests screen goes back to 2's friends list. The accepted friend shows
		// there only after a pull reloads it from the server.
		click(n, R.id.btnLeft);
		pull(f.findViewById(R.id.elist));
		// A final copy is needed because the lambda cannot capture f, which is reassigned above.
		final FriendActivity f2 = f;
		until("4 in 2's list", () -> find(rows(f2), "4") != null);

		// and 2 is in 4's list
		newProcess();
		final FriendActivity f4 = friends(PHONE4);
		until("2 in 4's list", () -> find(rows(f4), "2") != null);
	}

	@Test
	public void cardShowsProfileCallsChatsAndKeepsARemark() {
		FriendActivity f = friends(PHONE);
		Row dad = find(rows(f), "4");
		dad.view.performClick();
		PersonInfoAct p = next(PersonInfoAct.class);
		// PHONE4 ends in "0004", so this waits until the server's profile has filled in the phone
		// field.
		until("profile", () -> text(p, R.id.tv_phone).endsWith("0004"));
		JSONObject server = Backend.get().parent(PHONE4);
		assertEquals("身份：" + dad.text(), text(p, R.id.tv_displayname));
		assertEquals("昵称：" + server.getString("nicky"), text(p, R.id.tv_nickname));
		assertEquals(1, ((GridView) p.findViewById(R.id.grid)).getAdapter().getCount());

		click(p, R.id.tv_tel);
		// The call screen is not built here. Robolectric only records the intent, which is taken
		// from the application's started-activity queue.
		Intent call = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + text(p, R.id.tv_phone), call.getDataString());

		click(p, R.id.tv_sendinfo);
		Friend chat = (Friend) next(ChatActivity.class).getIntent().getSerializableExtra("BASE_INTENT_DATA");
		assertEquals("4", chat.getUserId());

		// the remark (t=7): type, save; the host hands the result back
		String remark = "备注" + System.nanoTime() % 100000;
		click(p, R.id.iv_editremark);
		MoreMyMsgEditAvtivity e = next(MoreMyMsgEditAvtivity.class);
		type(e, R.id.et, remark);
		click(e, R.id.btnRight);
		awaitToast("保存成功");
		until("editor closes", e::isFinishing);
		// back() hands the editor's result to the card, which is how the remark text reaches
		// tv_remark.
		back(p, e);
		assertEquals("备注：" + remark, text(p, R.id.tv_remark));
		// The server keeps the remark on the viewing parent's record, under "remarks" keyed by the
		// friend's user id "4".
		assertEquals(remark, Backend.get().parent(PHONE).getJSONObject("remarks").getJSONObject("4").getString("remark"));
		// the editor starts from the remark kept for this friend
		click(p, R.id.iv_editremark);
		assertEquals(remark, text(next(MoreMyMsgEditAvtivity.class), R.id.et));
	}

	/** From the app's start to home's "好友", once the server's list has come. */
	private static FriendActivity friends(String phone) {
		click(login(phone, PASS), R.id.btnFriend);
		FriendActivity f = next(FriendActivity.class);
		// The list counts as loaded once the top progress bar is GONE. rows() read before then
		// could be empty.
		until("friends list", () -> f.findViewById(R.id.pbTopPro).getVisibility() == View.GONE);
		return f;
	}

	/**
	 * One shown child row of the friends list: its group's name, the adapter's Friend and the row
	 * view, whose tvName text() reads.
	 */
	static class Row {
		String group;
		Friend friend;
		View view;

		String text() {
			return ((TextView) view.findViewById(R.id.tvName)).getText().toString();
		}
	}

	/** The shown child rows of the friends list, every group open, with their group's name. */
	private static List<Row> rows(FriendActivity f) {
		// All groups are expanded and the looper is idled so the rows get laid out. Only children
		// currently on screen are collected, so rows scrolled out of view are missed.
		ExpandableListView lv = ((PullToRefreshExpandableListView) f.findViewById(R.id.elist)).getRefreshableView();
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			lv.expandGroup(g);
		shadowOf(Looper.getMainLooper()).idle();
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			// The flat position of child i is the first visible position plus i. Group header rows
			// decode to a non-child type and are skipped.
			long pos = lv.getExpandableListPosition(lv.getFirstVisiblePosition() + i);
			if (ExpandableListView.getPackedPositionType(pos) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				continue;
			int g = ExpandableListView.getPackedPositionGroup(pos);
			Row r = new Row();
			r.group = ((GroupInfo) a.getGroup(g)).getGroupName();
			r.friend = (Friend) a.getChild(g, ExpandableListView.getPackedPositionChild(pos));
			r.view = lv.getChildAt(i);
			rows.add(r);
		}
		return rows;
	}

	/** The row of a person (by user id) or a room (by its name). */
	private static Row find(List<Row> rows, String id) {
		// The first row whose user id or username equals id wins. When nothing matches, the result
		// is null, which the tests use to assert absence.
		for (Row r : rows)
			if (id.equals(r.friend.getUserId()) || id.equals(r.friend.getUsername()))
				return r;
		return null;
	}

	/** The action button of a person's row on the requests screen, once the list has come. */
	private static TextView action(FriendNewActivity n, String userId) {
		ListView lv = ((PullToRefreshListView) n.findViewById(R.id.list)).getRefreshableView();
		// The one-element array lets the polling lambda hand the found view back to this method.
		View[] row = new View[1];
		until("request row " + userId, () -> {
			for (int i = 0; i < lv.getChildCount(); i++) {
				Object o = lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
				if (o instanceof AddStatus && userId.equals(((AddStatus) o).getId()))
					return (row[0] = lv.getChildAt(i)) != null;
			}
			return false;
		});
		return (TextView) row[0].findViewById(R.id.btnAction);
	}

	/** A finger drags the list down and lets go. */
	private static void pull(View v) {
		// All events carry the same time stamp. The finger goes down at y 10 and moves in 30-pixel
		// steps up to 900, where it lifts.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 900; y += 30)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 900, 0));
	}

	private static JSONObject request(String from, String to) {
		JSONObject last = null;
		// The last matching request in the backend's list wins, so several requests between the
		// same pair give the latest one in list order. With none, the result is null.
		for (JSONObject q : Backend.get().friends.requests)
			if (q.getString("fromId").equals(from) && q.getString("toId").equals(to))
				last = q;
		return last;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String pinyin(String name) {
		StringBuilder s = new StringBuilder();
		for (char c : name.toCharArray())
			s.append(c > 128 ? PinyinHelper.toHanyuPinyinStringArray(c)[0].replaceAll("[0-9]", "") : c);
		return s.toString();
	}
}
