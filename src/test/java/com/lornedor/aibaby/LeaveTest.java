/*
 * Robolectric tests drive the leave-request form, the month leave calendar and the daily
 * drop-off/pick-up screen against the backend, checking both what the screens show and what the
 * server stores. Each test first calls family(), which creates a parent and a child and logs in,
 * and stores the phone and child id in fields that the server calls and leaves() read. Screens are
 * reached either by clicks (askLeave) or by calling the service's private notice method through
 * reflection (fromPush). The calendar helpers pos, kind and tapDay find a day's cell by rendering
 * each adapter view and matching its day text.
 */
package com.lornedor.aibaby;

import static com.lornedor.aibaby.ChildInfoTest.jpeg;
import static com.lornedor.aibaby.ChildInfoTest.newChild;
import static com.lornedor.aibaby.ChildInfoTest.newParent;
import static com.lornedor.aibaby.ChildInfoTest.pickDate;
import static com.lornedor.aibaby.ChildInfoTest.session;
import static com.lornedor.aibaby.ChildInfoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.baby.AskLeaveActivity;
import com.lornedor.aibaby.ui.act.baby.AskLeaveListActivity;
import com.lornedor.aibaby.ui.act.baby.BabysFriendActivity;
import com.lornedor.aibaby.ui.act.baby.SafeLeaveAct;
import com.lornedor.aibaby.ui.act.baby.SafeLeaveListAct;

import backend.Backend;

/** Leave requests, the leave calendar, drop-off and pick-up. */
public class LeaveTest extends AppTest {

	/**
	 * Set only by family(), so every test must call it before the helpers or server calls that
	 * read these fields.
	 */
	private String phone, child;

	/** A parent with a child in class 1, logged in at home. */
	private MainActivity family() {
		phone = newParent();
		// The last four digits of nanoTime make the child's name differ between runs.
		child = newChild(phone, "叶" + System.nanoTime() % 10000, "1");
		return login(phone, PASS);
	}

	/** Sick leave from the pop-out menu; the calendar opens on its month with the days, and the reason is offered next time. */
	@Test
	public void askLeaveFromMenu() {
		AskLeaveActivity a = askLeave(family());
		// Next month is used so that days 1 to 3 always lie after today.
		Calendar m = day(0);
		m.add(Calendar.MONTH, 1);
		// mo is the zero-based Calendar month, so it is shown and sent as mo + 1; if next month is
		// March, mo is 2 and the title reads "y-3".
		int y = m.get(Calendar.YEAR), mo = m.get(Calendar.MONTH);
		String reason = "发烧" + System.nanoTime() % 10000;
		click(a, R.id.rbtnDisease);
		click(a, R.id.tvDateS);
		pickDate(y, mo, 1);
		click(a, R.id.tvDateE);
		pickDate(y, mo, 3);
		type(a, R.id.etReason, reason);
		click(a, R.id.btnSubmit);

		AskLeaveListActivity cal = awaitNext(AskLeaveListActivity.class);
		assertEquals(y + "-" + (mo + 1), text(cal, R.id.tvMonth));
		// Days 1 through 3 are counted inclusively, giving 3 days.
		assertEquals("病假3天", text(cal, R.id.tvDisease));
		assertEquals(1, kind(cal, 1));
		assertEquals(1, kind(cal, 3));
		assertEquals(-1, kind(cal, 4));
		JSONObject l = leaves(y, mo + 1).getJSONObject(0);
		assertEquals(reason, l.getString("leaveReason"));
		assertEquals(1, l.getIntValue("leaveType"));
		// Only dates were picked, so the stored times are the form's own 08:00 start and 17:00
		// end.
		assertEquals(String.format("%d-%02d-01 08:00:00", y, mo + 1), l.getString("beginTime"));
		assertEquals(String.format("%d-%02d-03 17:00:00", y, mo + 1), l.getString("endTime"));

		click(cal, R.id.btnRight);
		AskLeaveActivity again = next(AskLeaveActivity.class);
		click(again, R.id.ibtnMore);
		// Item 0 of the reasons dialog is expected to hold the reason submitted last.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(reason, text(again, R.id.etReason));

		// a second request: the calendar shows the month's earlier leave beside it
		click(again, R.id.rbtnEvent);
		click(again, R.id.tvDateS);
		pickDate(y, mo, 5);
		click(again, R.id.tvDateE);
		pickDate(y, mo, 6);
		click(again, R.id.btnSubmit);
		AskLeaveListActivity both = awaitNext(AskLeaveListActivity.class);
		assertEquals("病假3天", text(both, R.id.tvDisease));
		assertEquals("事假2天", text(both, R.id.tvEvent));
		assertEquals(1, kind(both, 1));
		assertEquals(2, kind(both, 6));
	}

	/** An empty reason, an end before the start and a reason over 70 characters are refused; nothing is stored. */
	@Test
	public void refusedRequests() {
		AskLeaveActivity a = askLeave(family());
		click(a, R.id.btnSubmit);
		awaitToast("请填写请假原因");
		type(a, R.id.etReason, "有事");
		// Setting the end time to 07:30 on the default dates puts the end before the start, which
		// the form must refuse.
		click(a, R.id.tvTimeE);
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(7, 30);
		t.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		click(a, R.id.btnSubmit);
		assertEquals("结束日期必须晚于开始日期", toast());
		// 80 characters are typed; the field keeps only 70 and toasts the limit.
		char[] longer = new char[80];
		Arrays.fill(longer, '假');
		type(a, R.id.etReason, new String(longer));
		assertEquals(70, text(a, R.id.etReason).length());
		assertEquals("请假原因不能超过70个字", toast());
		Calendar now = day(0);
		// None of the refused submits may reach the server.
		assertEquals(0, leaves(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1).size());
	}

	/** The calendar (from the form's "出勤"): months back and forth, a picked month, leave days cancelled. */
	@Test
	public void calendarCancelsLeaveDays() {
		MainActivity home = family();
		Calendar m = day(0);
		m.add(Calendar.MONTH, 1);
		// Unlike the first test, mo here is one-based, which is why pickDate below is given mo -
		// 1.
		int y = m.get(Calendar.YEAR), mo = m.get(Calendar.MONTH) + 1;
		// The personal leave for days 10–12 is seeded straight through the server; the test
		// requires the reply code "100" before going on.
		JSONObject r = call(session(phone), "/leave/children-request-leave!save.action", "bbId", child, "leaveType", "2",
				"leaveReason", "旅行", "beginTime", String.format("%d-%02d-10 08:00:00", y, mo),
				"endTime", String.format("%d-%02d-12 17:00:00", y, mo));
		assertEquals("100", r.getString("code"));

		click(askLeave(home), R.id.btnRight);
		AskLeaveListActivity cal = next(AskLeaveListActivity.class);
		Calendar now = day(0);
		// The calendar opens on the current month, not on the month of the seeded leave.
		until("this month", () -> text(cal, R.id.tvMonth).equals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1)));
		click(cal, R.id.btnNext);
		until("next month's leave", () -> "事假3天".equals(text(cal, R.id.tvEvent)));
		assertEquals(y + "-" + mo, text(cal, R.id.tvMonth));
		assertEquals(2, kind(cal, 10));
		assertEquals(2, kind(cal, 12));
		// Selecting day 10 and then changing month must drop the selection, so the cancel button
		// is hidden.
		tapDay(cal, 10);
		click(cal, R.id.btnPre);
		assertEquals(View.GONE, cal.findViewById(R.id.bt_xiaojia).getVisibility());
		until("this month again", () -> "事假0天".equals(text(cal, R.id.tvEvent)));
		// The month title opens a date picker; only the year and month it is given matter.
		click(cal, R.id.tvMonth);
		pickDate(y, mo - 1, 1);
		assertEquals(y + "-" + mo, text(cal, R.id.tvMonth));
		assertEquals("事假3天", text(cal, R.id.tvEvent));

		// With days 10 and 11 selected, cancelling leaves only day 12, so the count drops to 1 and
		// the server's remaining request begins on the 12th.
		tapDay(cal, 10);
		tapDay(cal, 11);
		assertEquals(View.VISIBLE, cal.findViewById(R.id.bt_xiaojia).getVisibility());
		click(cal, R.id.bt_xiaojia);
		until("cancelled", () -> "销假成功".equals(toast()));
		until("month reloaded", () -> "事假1天".equals(text(cal, R.id.tvEvent)));
		assertEquals(-1, kind(cal, 10));
		assertEquals(-1, kind(cal, 11));
		assertEquals(2, kind(cal, 12));
		JSONArray left = leaves(y, mo);
		assertEquals(1, left.size());
		assertTrue(left.getJSONObject(0).getString("beginTime").startsWith(String.format("%d-%02d-12", y, mo)));
	}

	/** The check-out push opens the day: who brought the child (no photo) and fetched it, the pick-up photo; the next day's leave; a picked date. */
	@Test
	public void dayFromPush() throws Exception {
		family();
		Calendar today = day(0), tomorrow = day(1), monthEnd = day(0);
		// Setting day 1 and stepping back one day gives the last day of the previous month; from
		// 15 March this yields 28 or 29 February.
		monthEnd.set(Calendar.DAY_OF_MONTH, 1);
		monthEnd.add(Calendar.DATE, -1);
		// A swipe with true shows as the drop-off and one with false as the pick-up; only the
		// pick-up carries a photo, and its id is what the push names.
		Backend.get().swipeCard(child, true, at(today, 8, 5), "外婆", null);
		String id = Backend.get().swipeCard(child, false, at(today, 17, 20), "爷爷", jpeg());
		Backend.get().swipeCard(child, true, at(monthEnd, 9, 0), "舅舅", null);
		call(session(phone), "/leave/children-request-leave!save.action", "bbId", child, "leaveType", "1", "leaveReason", "看牙",
				"beginTime", fmt("yyyy-MM-dd 08:00:00", tomorrow), "endTime", fmt("yyyy-MM-dd 17:00:00", tomorrow));

		// The check-out push opens the screen on the day of that swipe, today.
		SafeLeaveAct s = fromPush(id, "checkout");
		until("drop-off and pick-up", () -> "爷爷".equals(text(s, R.id.tv_jieperson)));
		assertEquals(fmt("yyyy-MM-dd", today), text(s, R.id.tvDate));
		assertEquals("外婆", text(s, R.id.tv_songperson));
		assertEquals("08:05:00", text(s, R.id.tv_songtime));
		assertEquals("17:20:00", text(s, R.id.tv_jietime));
		click(s, R.id.iv_jieperson);
		ViewPager pager = (ViewPager) next(ImagesActivity.class).findViewById(R.id.view_pager);
		// The pick-up photo counts as shown once its image view is 16 pixels wide.
		until("the pick-up photo", () -> GrowthRecordsTest.shown(pager) != null && GrowthRecordsTest.shown(pager).getWidth() == 16);

		// Moving to tomorrow shows the sick leave seeded for that day instead of swipes.
		click(s, R.id.btnNext);
		until("the leave", () -> s.findViewById(R.id.ll_qingjia).getVisibility() == View.VISIBLE);
		assertEquals("请假原因：看牙", text(s, R.id.tv_qingjiareason));
		assertEquals("请假时间：08:00:00 - 17:00:00", text(s, R.id.tv_qingjiatime));

		click(s, R.id.tvDate);
		pickDate(monthEnd.get(Calendar.YEAR), monthEnd.get(Calendar.MONTH), monthEnd.get(Calendar.DAY_OF_MONTH));
		until("the month's last day", () -> "舅舅".equals(text(s, R.id.tv_songperson)));
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_jiesong).getVisibility());
		// That day has only a drop-off swipe, so the pick-up row stays hidden.
		assertEquals(View.GONE, s.findViewById(R.id.rl_jie).getVisibility());
	}

	/** "更多" from the day opens the month list; its leave day is coloured, today and past days open their drop-off, later days don't. */
	@Test
	public void monthListOpensDay() throws Exception {
		family();
		Calendar today = day(0), lastMonth = day(0);
		lastMonth.add(Calendar.MONTH, -1);
		// Day 28 exists in every month, so the past swipe is valid whatever the current month.
		lastMonth.set(Calendar.DAY_OF_MONTH, 28);
		String id = Backend.get().swipeCard(child, true, at(today, 7, 55), "姑姑", null);
		Backend.get().swipeCard(child, true, at(lastMonth, 8, 10), "阿姨", null);
		// A leave from 10:00 to 17:00 today still counts as one sick day.
		call(session(phone), "/leave/children-request-leave!save.action", "bbId", child, "leaveType", "1", "leaveReason", "咳嗽",
				"beginTime", fmt("yyyy-MM-dd 10:00:00", today), "endTime", fmt("yyyy-MM-dd 17:00:00", today));

		click(fromPush(id, "checkin"), R.id.btnRight);
		SafeLeaveListAct list = next(SafeLeaveListAct.class);
		int d = today.get(Calendar.DAY_OF_MONTH);
		until("the month's leave", () -> "病假1天".equals(text(list, R.id.tvDisease)));
		assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1), text(list, R.id.tvMonth));
		assertEquals(1, kind(list, d));
		tapDay(list, d);
		SafeLeaveAct s = next(SafeLeaveAct.class);
		until("today's drop-off", () -> "姑姑".equals(text(s, R.id.tv_songperson)));
		assertEquals(fmt("yyyy-MM-dd", today), text(s, R.id.tvDate));

		click(list, R.id.btnPre);
		until("last month", () -> "病假0天".equals(text(list, R.id.tvDisease)));
		tapDay(list, 28);
		SafeLeaveAct past = next(SafeLeaveAct.class);
		until("a past day's drop-off", () -> "阿姨".equals(text(past, R.id.tv_songperson)));
		// Two steps forward go from last month to next month, whose days all lie after today.
		click(list, R.id.btnNext);
		click(list, R.id.btnNext);
		// the months' replies (an empty month's is toasted) come before the tap
		awaitReplies();
		tapDay(list, 1);
		assertEquals("没有接送信息", toast());
	}

	// ---------------------------------------------------------------- helpers

	/** Home → 好友宝宝 → the pop-out menu → 请假. */
	static AskLeaveActivity askLeave(MainActivity home) {
		click(home, R.id.btnBabysFriend);
		BabysFriendActivity f = next(BabysFriendActivity.class);
		click(f, R.id.composer_buttons_show_hide_button);
		((ViewGroup) f.findViewById(R.id.composer_buttons_wrapper)).getChildAt(1).performClick();
		return next(AskLeaveActivity.class);
	}

	/** The check-in/check-out push as IMXmppService's notice code shows it; the screen its notification opens. */
	static SafeLeaveAct fromPush(String swipeId, String type) throws Exception {
		IMXmppService service = Robolectric.buildService(IMXmppService.class).get();
		// The field is set with a null target, so it is static; it must hold the application
		// before notifyNotice runs.
		Field ctx = IMXmppService.class.getDeclaredField("context");
		ctx.setAccessible(true);
		ctx.set(null, app());
		Method notify = IMXmppService.class.getDeclaredMethod("notifyNotice", String.class, String.class, String.class, String.class);
		notify.setAccessible(true);
		notify.invoke(service, swipeId, type, "离园提醒", "宝宝已离园");
		// The notice is expected under notification id 1.
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// Starting the activity with the pending intent's saved intent reproduces what tapping the
		// notification opens.
		return Robolectric.buildActivity(SafeLeaveAct.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
	}

	/** Grid position of day d in a month calendar. */
	static int pos(Activity cal, int d) {
		GridView grid = (GridView) cal.findViewById(R.id.grid);
		// Each cell is rendered anew with getView and its tvType text compared with d; the first
		// match is returned, and if none matches an AssertionError is thrown.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (("" + d).equals(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvType)).getText().toString()))
				return i;
		throw new AssertionError("no day " + d);
	}

	/** The leave kind a calendar shows on day d: 1 sick (yellow), 2 personal (red), -1 none. */
	static int kind(Activity cal, int d) {
		GridView grid = (GridView) cal.findViewById(R.id.grid);
		// The kind is read from the cell's tag as an Integer, so a cell without a tag fails the
		// cast.
		return (Integer) grid.getAdapter().getView(pos(cal, d), null, grid).findViewById(R.id.tvType).getTag();
	}

	static void tapDay(Activity cal, int d) {
		GridView grid = (GridView) cal.findViewById(R.id.grid);
		int p = pos(cal, d);
		// The position is passed as the item id too, and idling the main looper runs the work the
		// click posts before returning.
		grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The child's leave requests the server holds for year-month. */
	JSONArray leaves(int y, int m) {
		JSONArray a = call(session(phone), "/leave/children-request-leave!find.action", "bbId", child, "year", "" + y, "month", "" + m)
				.getJSONArray("bean");
		// A month with no requests may lack "bean"; an empty array is returned so callers can
		// check size 0.
		return a == null ? new JSONArray() : a;
	}

	/**
	 * Shifts the current moment by offset days and keeps the time of day.
	 */
	static Calendar day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return c;
	}

	static long at(Calendar day, int h, int m) {
		// A clone is used so the caller's calendar is left unchanged; at(today, 8, 5) yields
		// 08:05:00, as the screen later shows.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static String fmt(String pattern, Calendar c) {
		// Digits and colons are not pattern letters, so "yyyy-MM-dd 08:00:00" keeps 08:00:00
		// literally and only fills in the date, in the default time zone.
		return new SimpleDateFormat(pattern).format(c.getTime());
	}
}
