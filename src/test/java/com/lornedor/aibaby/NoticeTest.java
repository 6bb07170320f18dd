/*
 * Tests the parent app's notice screens against a live backend. Notices go straight into the
 * server through publish; then a parent logs in and walks list, detail, feedback or vote, with
 * views and server answers both checked. List rows are found by building adapter views and
 * matching titles, so every test stamps its titles with nanoTime. The server helpers call the same
 * actions the app uses, with a session per phone. This lets a test act as another family member or
 * read what the school would see.
 */
package com.lornedor.aibaby;

import static com.lornedor.aibaby.ChildInfoTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.database.CacheNoticeTable;
import com.lornedor.aibaby.model.bean.NoticeBean.NoticeInfo;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.chat.ChatActivity;
import com.lornedor.aibaby.ui.act.mine.NoticeActivity;
import com.lornedor.aibaby.ui.act.mine.NoticeDetailActivity;
import com.lornedor.aibaby.ui.act.mine.NoticeVoteActivity;

import backend.Backend;

/** Notices: list, detail and feedback, votes, results of a finished vote, a teacher's new notice. */
public class NoticeTest extends AppTest {
	/**
	 * PHONE3 is a parent in class 2, which takes the page-one notices and answers the stat query.
	 * PHONE4 is the child's other parent, who answers or holds votes in the vote tests.
	 */
	static final String PHONE3 = "13800000003", PHONE4 = "13800000004";
	/**
	 * Two questions of three items each; voteType 1 shows as 单选 and 2 as 多选. The question and item
	 * order here is the order item(q, i, k) indexes by.
	 */
	static final String VOTES = "[{\"voteTitle\":\"去哪里\",\"voteType\":1,\"items\":[\"公园\",\"动物园\",\"海洋馆\"]},"
			+ "{\"voteTitle\":\"谁参加\",\"voteType\":2,\"items\":[\"妈妈\",\"爸爸\",\"爷爷\"]}]";

	/** The parent's notices page by page with read marks, cached; opening an unread one marks it read. */
	@Test
	public void listPagesMarksReadAndCaches() throws Exception {
		String t = "分页" + System.nanoTime();
		String noticeId = null;
		// Sixteen notices go to class 2. noticeId keeps only the last id, the newest notice, which
		// is titled with suffix -15.
		for (int i = 0; i < 16; i++)
			noticeId = publish("2", t + "-" + i, 1, null, false);
		ListView list = list(notices(login(PHONE3, PASS), t + "-15"));
		// the 16 new notices are the newest: 15 on page 1, the oldest comes with "加载更多"
		assertEquals(-1, pos(list, t + "-0"));
		TextView more = (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("加载更多", more.getText().toString());
		more.performClick();
		until("page 2", () -> pos(list, t + "-0") >= 0);
		assertEquals(R.drawable.notice_icon_un_read, mark(list, t + "-15"));

		// This is the app's local copy of the listed notices. The test waits for the list to fill
		// it, because the later find(noticeId) assertion needs the row there.
		CacheNoticeTable cache = new CacheNoticeTable(app());
		// noticeId is reassigned in the loop, so the lambda needs this effectively final copy.
		String cached = noticeId;
		until("cached rows", () -> cache.find(cached) != null);
		clickRow(list, t + "-15");
		NoticeDetailActivity detail = next(NoticeDetailActivity.class);
		assertEquals(t + "-15", text(detail, R.id.tvNoTitle));
		// The list icon changes as soon as the row opens, but the server's read flag is polled
		// below because it arrives asynchronously.
		assertEquals(R.drawable.notice_icon_read_unback, mark(list, t + "-15"));
		assertEquals(1, ((NoticeInfo) cache.find(noticeId)).getIsRead());
		until("read on the server", () -> entry(session(PHONE3), t + "-15").getIntValue("isRead") == 1);
		// Suffix -14 was never opened and is still unread, so marking is per notice, not for the
		// whole list.
		assertEquals(0, entry(session(PHONE3), t + "-14").getIntValue("isRead"));
	}

	/** Detail with text, picture and feedback count; "进入群聊"; "我知道了" stores the feedback. */
	@Test
	public void detailShowsNoticeAndTakesFeedback() throws Exception {
		String t = "开会" + System.nanoTime();
		String id = publish("1", t, 1, null, true);
		// another family of the class has already responded
		call(session(PHONE2), "/message/message-notify-to-user!changeResponse.action", "id", entry(session(PHONE2), t).getString("id"));
		NoticeActivity notices = notices(login(PHONE, PASS), t);
		ListView list = list(notices);
		CacheNoticeTable cache = new CacheNoticeTable(app());
		until("cached rows", () -> cache.find(id) != null);
		clickRow(list, t);
		NoticeDetailActivity detail = next(NoticeDetailActivity.class);
		assertEquals(t, text(detail, R.id.tvNoTitle));
		assertEquals("内容" + t, text(detail, R.id.tvContent));
		assertEquals("发送老师:王老师", text(detail, R.id.tv_fromuser));
		// Publishing with picture true attaches exactly one PNG, so the picture row has one child.
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.llListPic)).getChildCount());
		until("feedback count", () -> "1名宝宝已反馈".equals(text(detail, R.id.tvFeedCount)));

		click(detail, R.id.btnRight);
		// getNextStartedActivity removes the chat intent from the queue, so later checks for
		// started activities do not see it.
		Intent chat = shadowOf(app()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("class1_1", ((Friend) chat.getSerializableExtra("BASE_INTENT_DATA")).getJid());

		assertEquals("我知道了", text(detail, R.id.btnKnow));
		click(detail, R.id.btnKnow);
		// The detail finishes once the feedback call has gone through, which is the signal to read
		// the server.
		until("feedback sent", detail::isFinishing);
		assertEquals(1, entry(session(PHONE), t).getIntValue("isResponse"));
		// Two responses in total: PHONE2's earlier one plus this parent's.
		assertEquals(2, stat(entry(session(PHONE), t)));
		// back on the list (and in its cache) the notice is marked read and responded
		back(notices, detail);
		assertEquals(R.drawable.notice_icon_read_back, mark(list, t));
		assertEquals(1, ((NoticeInfo) cache.find(id)).getIsResponse());
	}

	/** The vote locks the family out while open, one page per question, results after each submit. */
	@Test
	public void voteLocksSubmitsEachQuestionAndResponds() throws Exception {
		String t = "投票" + System.nanoTime();
		publish("1", t, 2, VOTES, false);
		ListView list = list(notices(login(PHONE, PASS), t));
		clickRow(list, t);
		NoticeDetailActivity detail = next(NoticeDetailActivity.class);
		until("vote button", () -> "投票".equals(text(detail, R.id.btnKnow)));
		click(detail, R.id.btnKnow);
		// Clicking 投票 first checks the lock on the server. The test therefore waits for the
		// started intent, then builds the vote screen from it with setup() and keeps the
		// controller so it can pause and stop it later.
		until("lock check", () -> shadowOf(app()).peekNextStartedActivity() != null);
		ActivityController<NoticeVoteActivity> c = Robolectric.buildActivity(NoticeVoteActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
		NoticeVoteActivity vote = c.get();
		// Lock status is keyed by the notice's own id (messageNotify.id), not by the per-parent
		// entry id that other calls take.
		String family = session(PHONE4), messageId = entry(family, t).getJSONObject("messageNotify").getString("id");
		// While this parent has the vote screen open, the other parent's session sees status "1".
		until("locked for the family", () -> "1".equals(lockStatus(family, messageId)));

		until("questions", () -> page(vote, 1) != null);
		View p1 = page(vote, 1);
		assertEquals("单选", text(p1, R.id.TvType));
		// Submitting with nothing chosen is refused with a toast.
		click(p1, R.id.btnSubmit);
		awaitToast("请选择题目");
		option(p1, 0).performClick();
		option(p1, 1).performClick(); // single choice: B replaces A
		click(p1, R.id.btnSubmit);
		awaitToast("提交成功");
		// After a submit the page swaps its buttons for results: option 1 has one vote and option
		// 0 none.
		assertEquals(View.GONE, page(vote, 1).findViewById(R.id.llBot).getVisibility());
		assertEquals("1", text(option(page(vote, 1), 1), R.id.tvNum));
		assertEquals("0", text(option(page(vote, 1), 0), R.id.tvNum));
		// One answered question out of two does not yet mark the notice responded; that waits for
		// the last question.
		assertEquals(0, entry(family, t).getIntValue("isResponse"));

		View p2 = page(vote, 2);
		assertEquals("多选", text(p2, R.id.TvType));
		option(p2, 0).performClick();
		option(p2, 2).performClick();
		// Clears the earlier 提交成功 toast so the toast awaited next must come from this submit.
		ShadowToast.reset();
		click(p2, R.id.btnSubmit);
		awaitToast("提交成功");
		until("responded", () -> entry(family, t).getIntValue("isResponse") == 1);
		JSONArray q = votes(family, entry(family, t));
		assertEquals(item(q, 0, 1), q.getJSONObject(0).getString("responseItemId"));
		// Multiple-choice answers are stored as option ids joined by commas; ticking options 0 and
		// 2 gives "id0,id2".
		assertEquals(item(q, 1, 0) + "," + item(q, 1, 2), q.getJSONObject(1).getString("responseItemId"));

		vote.finish();
		assertEquals(200, shadowOf(vote).getResultCode());
		// Pausing and stopping the vote screen releases the lock, so the server is then polled
		// until status turns to "0".
		c.pause().stop();
		until("unlocked", () -> "0".equals(lockStatus(family, messageId)));
	}

	/** While another family member is voting, "投票" is refused. */
	@Test
	public void voteRefusedWhileFamilyVotes() throws Exception {
		String t = "锁定" + System.nanoTime();
		publish("1", t, 2, VOTES, false);
		String family = session(PHONE4);
		// The other parent takes the lock directly, as if it were voting on another phone.
		call(family, "/message/message-notify-to-user!locking.action", "id", entry(family, t).getString("id"));
		ListView list = list(notices(login(PHONE, PASS), t));
		clickRow(list, t);
		NoticeDetailActivity detail = next(NoticeDetailActivity.class);
		click(detail, R.id.btnKnow);
		awaitToast("当前您有家人正在投票，请稍后");
		// Refused, nothing is started, and the vote screen never opens.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** "查看详情" of a vote the family has answered opens the results. */
	@Test
	public void finishedVoteShowsResults() throws Exception {
		String t = "结果" + System.nanoTime();
		publish("1", t, 2, VOTES, false);
		// the other parent of the child has answered every question
		String family = session(PHONE4);
		JSONObject e = entry(family, t);
		JSONArray q = votes(family, e);
		// The other parent answers both questions with option index 2 through the save action. It
		// then marks the entry responded, as the app does after the last question.
		for (int i = 0; i < 2; i++)
			call(family, "/message/message-notify-to-user-vote-response!save.action", "messageNotifyToUserId", e.getString("id"),
					"voteId", q.getJSONObject(i).getString("id"),
					"responseItemIds", item(q, i, 2));
		call(family, "/message/message-notify-to-user!changeResponse.action", "id", e.getString("id"));

		ListView list = list(notices(login(PHONE, PASS), t));
		clickRow(list, t);
		NoticeDetailActivity detail = next(NoticeDetailActivity.class);
		assertEquals("查看详情", text(detail, R.id.btnKnow));
		click(detail, R.id.btnKnow);
		NoticeVoteActivity vote = next(NoticeVoteActivity.class);
		until("results", () -> page(vote, 1) != null);
		View p1 = page(vote, 1);
		// Only the other parent has voted, so one participant is shown, with option 2 at one vote
		// and option 0 at none.
		assertEquals("1人参与", text(p1, R.id.tvCount));
		assertEquals(View.GONE, p1.findViewById(R.id.llBot).getVisibility());
		assertEquals("1", text(option(p1, 2), R.id.tvNum));
		assertEquals("0", text(option(p1, 0), R.id.tvNum));
	}

	/** A teacher's new notice reaches the class's parents (its push: ChatTest#pushesShowNotificationsThatOpenTheirScreens). */
	@Test
	public void publishedNoticeReachesParents() throws Exception {
		String t = "新通知" + System.nanoTime();
		publish("2", t, 1, null, false);
		ListView list = list(notices(login(PHONE3, PASS), t));
		View row = list.getAdapter().getView(pos(list, t), null, list);
		assertEquals("内容" + t, text(row, R.id.tvContent));
		assertEquals("发送老师：刘老师", text(row, R.id.tv_fromuser));
	}

	// ---------------------------------------------------------------- helpers

	/** Home → "通知"; waits until the list shows title. */
	static NoticeActivity notices(MainActivity home, String title) {
		// click idles the main looper, so the new activity is already queued when next looks for
		// it.
		click(home, R.id.btnNotice);
		NoticeActivity a = next(NoticeActivity.class);
		// The list loads from the server asynchronously, so the test waits for the title rather
		// than reading the first layout.
		until("notice " + title, () -> pos(list(a), title) >= 0);
		return a;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/** List position of the row showing title, or -1. */
	static int pos(ListView list, String title) {
		// Each row is built fresh from the adapter, so the result does not depend on scrolling.
		// Rows without tvTitle, such as the footer, fail the null check and are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView tv = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle);
			if (tv != null && title.equals(tv.getText().toString()))
				return i;
		}
		return -1;
	}

	static void clickRow(ListView list, String title) {
		int p = pos(list, title);
		// The built row view is passed, and the position doubles as the id, which is what the
		// list's item-click listener receives.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	/** The read/responded icon of the row showing title. */
	static int mark(ListView list, String title) {
		ImageView iv = (ImageView) list.getAdapter().getView(pos(list, title), null, list).findViewById(R.id.ivRead);
		// The shadow records which drawable resource the icon was set from, so the test can
		// compare it with the read and unread icon resources.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	static String text(Activity a, int id) {
		// Passing id 0 tells the View overload that the looked-up view is itself the TextView.
		return text(a.findViewById(id), 0);
	}

	static String text(View v, int id) {
		TextView tv = (TextView) (id == 0 ? v : v.findViewById(id));
		return tv.getText().toString();
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
		// Runs the handlers the click posted, such as starting the next screen, before the test
		// continues.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	/** The vote page of question n (1-based) as shown, or null. */
	static View page(NoticeVoteActivity a, int n) {
		ViewPager vp = (ViewPager) a.findViewById(R.id.viewPager);
		// Only the pages the ViewPager currently holds as children are searched, so a question not
		// yet laid out gives null. Titles begin with the 1-based number and ". ".
		for (int i = 0; i < vp.getChildCount(); i++) {
			View p = vp.getChildAt(i);
			if (text(p, R.id.tvTitle).startsWith(n + ". "))
				return p;
		}
		return null;
	}

	/** Row k of a vote page's option (or result) list. */
	static View option(View page, int k) {
		ListView l = (ListView) page.findViewById(R.id.list);
		// A fresh row for option k, whether the page shows choices or results after a submit.
		return l.getAdapter().getView(k, null, l);
	}

	// ---------------------------------------------------------------- the server, as the school and the family see it

	/** The class's teacher (teacher i teaches class i in the seed) publishes a notice to it; returns its id. */
	static String publish(String classId, String title, int type, String votes, boolean picture) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8×6 RGB image encoded as PNG in memory is the one attachment when picture is true;
		// otherwise an empty array attaches none.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		return Backend.get().publishNotice(classId, classId, title, "内容" + title, type, votes,
				picture ? new byte[][] { png.toByteArray() } : new byte[0][]);
	}

	/** This parent's entry (NoticeInfo) for the notice titled title, from page 1 of the list. */
	static JSONObject entry(String session, String title) {
		// Only page 1 with 15 rows is searched, so a title older than the fifteen newest notices
		// gives null. The loop also tolerates a missing bean array.
		JSONArray a = call(session, "/message/message-notify-to-user!find.action", "pageNo", "1", "pageSize", "15").getJSONArray("bean");
		for (int i = 0; a != null && i < a.size(); i++)
			if (title.equals(a.getJSONObject(i).getJSONObject("messageNotify").getString("messageName")))
				return a.getJSONObject(i);
		return null;
	}

	static int stat(JSONObject entry) {
		// The count is asked for through PHONE3's session and keyed by the notice's own id.
		String data = call(session(PHONE3), "/message/message-notify!getMessageStat.action", "messageId",
				entry.getJSONObject("messageNotify").getString("id")).getString("data");
		// The data field is a JSON string holding an array, so it is parsed a second time.
		return JSON.parseArray(data).getJSONObject(0).getIntValue("responseCount");
	}

	static JSONArray votes(String session, JSONObject entry) {
		// Questions are fetched by the per-parent entry id and come back with their items, the
		// structure item() walks.
		return call(session, "/message/message-notify-vote-library!find.action", "messageNotifyToUserId", entry.getString("id"))
				.getJSONArray("bean");
	}

	/** Id of option k of question i. */
	static String item(JSONArray votes, int i, int k) {
		return votes.getJSONObject(i).getJSONArray("messageNotifyVoteLibraryItems").getJSONObject(k).getString("id");
	}

	static String lockStatus(String session, String messageId) {
		// The first data row's status is read, "1" while someone in the family holds the vote and
		// "0" after release, as the vote tests poll it.
		return call(session, "/message/message-notify-to-user!checkStatus.action", "messageId", messageId, "bbId", "1")
				.getJSONArray("data").getJSONObject(0).getString("status");
	}
}
