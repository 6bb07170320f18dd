/*
 * Robolectric tests that drive the growth-record screens by taps, typing and touch gestures, then
 * check the results both in the views and in the in-process Backend's maps. Test data is seeded
 * straight into the Backend by reflection (post, comment, newParent) before the app logs in.
 * Several steps run inside synchronized (Backend.get()). The tests rely on that lock to hold back
 * server replies, so they can see cached or queued rows before the server answers. Screens are
 * reached in the order the app starts them: each next or nextController call takes the most
 * recently started intent. The row helpers measure and lay out the window by hand before they read
 * list rows.
 */
package com.lornedor.aibaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;
import android.support.v4.view.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordDetailActivity;
import com.lornedor.aibaby.ui.act.counselingclass.CounselingClassAct;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lornedor.aibaby.database.DbNameUtils;
import com.lornedor.aibaby.database.PublisBabyRecourdTable;
import com.lornedor.aibaby.database.base.CacheDbHelper;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.act.baby.AskLeaveActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoEditActivity;
import com.lornedor.aibaby.ui.act.baby.BabysFriendActivity;
import com.lornedor.aibaby.ui.act.chat.ChatActivity;
import com.lornedor.aibaby.ui.act.mine.FriendNewActivity;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.ui.act.baby.BabyRecPubFriendListSelActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecPubGroupEditActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecPubGroupNewActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecPubScopeSelActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordPubActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import backend.Backend;
import backend.XmppAdmin;
import backend.XmppServer;

/** Growth records: the feed, publishing and its queue, praise and comments, detail, pictures, friends' babies. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrowthRecordsTest extends AppTest {

	/**
	 * Runs PhotoPickTest's storage setup before every test, because publishing, the camera answer
	 * and the album check here all write or read picture files.
	 */
	@Before
	public void phone() {
		PhotoPickTest.phoneStorage();
	}

	/**
	 * Activity teardown does not touch static fields, so these two are put back after each test.
	 * Otherwise one test's remembered row position and picture-update flag would carry into the
	 * next test's feed.
	 */
	@After
	public void statics() {
		BabyRecordsActivity.position = -1;
		BabyRecordsActivity.update_pic = false;
	}

	/** The child's records page by page, load more, pull to refresh, and the cached rows before the reply. */
	@Test
	public void feedPagesRefreshesAndShowsCachedRowsFirst() {
		// Each text gets a nanoTime suffix, so rows left in the shared Backend by other tests can
		// never match these assertions.
		String a = "最早的记录" + System.nanoTime(), b = "第二条" + System.nanoTime(), c = "最新的记录" + System.nanoTime();
		// Records are created in array order, so a is the oldest and c the newest; the feed is
		// expected to list newest first.
		for (String t : new String[] { a, b, c })
			post("4", "1", t, "1", 0);
		MainActivity home = login(PHONE, PASS);
		ActivityController<BabyRecordsActivity> feed = feed(home);
		ListView list = feed.get().findViewById(R.id.list);
		// 一页两条：最新的两条在上面
		until("first page", () -> contents(list).size() >= 2);
		assertEquals(c, contents(list).get(0));
		assertEquals(b, contents(list).get(1));
		// With two records to a page, a third-oldest record missing from the first page confirms
		// the page size.
		assertFalse(contents(list).contains(a));
		loadMore(list);
		// "加载更多" asks for the next page, which here holds only the oldest record, a.
		until("second page", () -> contents(list).contains(a));

		// 下拉刷新：重新取第一页
		String d = "刷新后出现" + System.nanoTime();
		// d is posted after the first page was loaded, so only a real reload can show it.
		post("4", "1", d, "1", 0);
		pull(list);
		// A refresh replaces the list with the first page instead of appending to it. So the size
		// falls back from four rows to two, d on top and c below.
		until("refreshed page", () -> contents(list).size() == 2 && d.equals(contents(list).get(0)));
		assertEquals(c, contents(list).get(1));

		// 再进来时，回复到达之前先显示缓存的记录
		feed.get().finish();
		click(home, R.id.btnRecords);
		BabyRecordsActivity again;
		// While this lock is held the new screen is built and read, and the test relies on it to
		// hold back the server's page. Anything listed inside the block must therefore come from
		// the cache.
		synchronized (Backend.get()) {
			again = nextController(BabyRecordsActivity.class).get();
			List<String> cached = contents(again.findViewById(R.id.list));
			// The cache keeps every row seen so far, including the second page loaded earlier, so
			// all four texts show before the reply.
			assertTrue(cached.toString(), cached.containsAll(List.of(d, c, b, a)));
		}
		ListView list2 = again.findViewById(R.id.list);
		// Once the reply lands, the list is exactly the server's first page [d, c]; the cached a
		// and b rows are dropped, not merged in.
		until("the server's page replaces the cache", () -> contents(list2).equals(List.of(d, c)));
	}

	/** A parent with no child yet sees the cover that leads to the child's details. */
	@Test
	public void noChildShowsCompleteInfoCover() {
		// newParent makes an account with no child, which is the case that covers the feed.
		String phone = newParent();
		MainActivity home = login(phone, PASS);
		BabyRecordsActivity feed = feed(home).get();
		assertEquals(View.VISIBLE, feed.findViewById(R.id.ivCover).getVisibility());
		assertEquals(View.VISIBLE, feed.findViewById(R.id.llBtn).getVisibility());
		assertEquals("完善宝宝信息", ((TextView) feed.findViewById(R.id.btnComplete)).getText().toString());
		// The complete button starts the child details editor and closes the feed behind it.
		click(feed, R.id.btnComplete);
		assertEquals(BabyDetailInfoEditActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(feed.isFinishing());
	}


	/**
	 * Text, a camera picture turned a quarter and the parents-only scope; "发布" queues the record, the
	 * feed shows it on top at once, then the queue posts it and the record comes from the server with its picture.
	 */
	@Test
	public void publishShowsRecordAtOnceThenUploadsIt() throws Exception {
		String text = "第一次自己吃饭" + System.nanoTime();
		MainActivity home = login(PHONE, PASS);
		BabyRecordsActivity feed = feed(home).get();
		ListView list = feed.findViewById(R.id.list);
		BabyRecordPubActivity pub = publishScreen(feed);
		type(pub, R.id.etContent, text);
		// The scope screen is opened from the publish screen, and its choice comes back to it when
		// the scope screen closes.
		click(pub, R.id.llSelRange);
		BabyRecPubScopeSelActivity scope = next(BabyRecPubScopeSelActivity.class);
		clickText(scope.getWindow().getDecorView(), "仅父母可见");
		click(scope, R.id.btnLeft);
		back(pub, scope);
		assertEquals("仅父母可见", ((TextView) pub.findViewById(R.id.tvRange)).getText().toString());

		addPicture(pub, "相机拍摄");
		// The camera answers with a 60 by 40 picture. After one quarter turn the server is
		// expected to hold width 40 and height 60, as checked below.
		PhotoPickTest.answerCamera(pub, 60, 40);
		until("the picture to edit", () -> pub.findViewById(R.id.ll_edit).getVisibility() == View.VISIBLE);
		click(pub, R.id.iv_right_xuanzhuan);
		click(pub, R.id.bt_save);
		// Saving the edit hides the edit panel and writes the turned picture to the album, which
		// the toast reports.
		assertEquals(View.GONE, pub.findViewById(R.id.ll_edit).getVisibility());
		assertEquals("图片已保存到相册", toast());
		// Two cells means the one picture plus the "+" cell that addPicture taps as the last cell.
		assertEquals(2, ((GridView) pub.findViewById(R.id.grid)).getAdapter().getCount());

		// "发布" only queues the record and closes the screen; the upload happens afterwards.
		click(pub, R.id.btnRight);
		assertTrue(pub.isFinishing());
		// Holding the lock keeps the queue from uploading yet. So the top row, with author "我",
		// and the single queued entry are the local copy shown before any server reply.
		synchronized (Backend.get()) {
			back(feed, pub);
			// 还没上传：排在最上面，作者是“我”
			assertEquals(text, contents(list).get(0));
			assertEquals("我", ((TextView) row(list, text).findViewById(R.id.tvAuthor)).getText().toString());
			assertEquals(1, queue().size());
		}
		// Both conditions are needed: the record reaching the server proves the post, and the
		// empty queue proves the entry was removed after it.
		until("the upload", () -> serverRecord(text) != null && queue().isEmpty());
		JSONObject rec = serverRecord(text);
		// The parents-only choice is stored as scope "2", the same value the friends test uses for
		// a record that classmates must not see.
		assertEquals("2", rec.getString("scope"));
		assertEquals(1, rec.getJSONArray("pics").size());
		JSONObject pic = rec.getJSONArray("pics").getJSONObject(0);
		assertEquals("40", pic.getString("width"));
		assertEquals("60", pic.getString("height"));
		// indexOf and lastIndexOf both being 0 means the text appears once, on top. The server's
		// record replaced the local one instead of showing beside it.
		until("the server's record in the list", () -> contents(list).indexOf(text) == 0
				&& contents(list).lastIndexOf(text) == 0);
		// 图片从图片地址加载
		ImageView iv = row(list, text).findViewById(R.id.ivPic);
		// The row's image loads later, so each poll lays the list out again. A 60 pixel high
		// bitmap shows that the turned picture came back from the server.
		until("the picture from the server", () -> {
			layout(list);
			return iv.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getHeight() == 60;
		});
	}

	/** The text is required and takes at most 500 characters. */
	@Test
	public void publishNeedsTextOfAtMost500() {
		MainActivity home = login(PHONE, PASS);
		BabyRecordsActivity feed = feed(home).get();
		BabyRecordPubActivity pub = publishScreen(feed);
		click(pub, R.id.btnRight);
		assertEquals("内容不能空", toast());
		assertFalse(pub.isFinishing());
		EditText et = pub.findViewById(R.id.etContent);
		// 501 NUL characters turned into '长' make a text one over the limit. The field keeps 500
		// and shows the limit toast.
		et.setText(new String(new char[501]).replace('\0', '长'));
		assertEquals(500, et.getText().length());
		assertEquals("不能超过500个汉字", toast());
	}

	/** Posts queued while the server is away are sent oldest first, each once, and leave the queue. */
	@Test
	public void queueSendsEachPostOnceOldestFirst() {
		String first = "排队一" + System.nanoTime(), second = "排队二" + System.nanoTime();
		MainActivity home = login(PHONE, PASS);
		BabyRecordsActivity feed = feed(home).get();
		ListView list = feed.findViewById(R.id.list);
		// Under the lock neither post can upload, so both sit in the queue in the order they were
		// published.
		synchronized (Backend.get()) {
			for (String t : new String[] { first, second }) {
				BabyRecordPubActivity pub = publishScreen(feed);
				type(pub, R.id.etContent, t);
				click(pub, R.id.btnRight);
				back(feed, pub);
			}
			// Queued posts are shown newest first, so second sits above first.
			assertEquals(List.of(second, first), contents(list).subList(0, 2));
		}
		until("both uploads", () -> serverRecord(first) != null && serverRecord(second) != null && queue().isEmpty());
		// The server stamps each record with a time as it arrives; first's smaller time shows it
		// was sent first.
		assertTrue(serverRecord(first).getLongValue("time") < serverRecord(second).getLongValue("time"));
		Backend b = Backend.get();
		synchronized (b) {
			// Counting matching items across all the server's records catches a queued post that
			// was sent twice: the count must be exactly two.
			int n = 0;
			for (JSONObject it : b.items.values())
				if (first.equals(it.getString("content")) || second.equals(it.getString("content")))
					n++;
			assertEquals(2, n);
		}
		// Besides the order on top, no second row of first further down shows that the local copy
		// left the list when the server's row arrived.
		until("the server's records in the list", () -> contents(list).subList(0, 2).equals(List.of(second, first))
				&& !contents(list).subList(2, contents(list).size()).contains(first));
	}


	/**
	 * On a feed row: praise and take it back, comment, reply to the other parent's comment, delete one's own
	 * comment; the server and the cached row follow.
	 */
	@Test
	public void praiseCommentReplyAndDeleteOnRow() {
		String text = "学会了骑车" + System.nanoTime(), dads = "真棒" + System.nanoTime();
		String mine = "加油" + System.nanoTime(), reply = "谢谢爸爸" + System.nanoTime();
		JSONObject rec = post("4", "1", text, "1", 0);
		// Both comments come from parent "4". The second starts with "等你回复", so its line ends with
		// ":等你回复"+dads. It does not contain ":"+dads, which keeps the later reply search on the
		// first comment.
		comment("4", rec.getString("id"), dads);
		comment("4", rec.getString("id"), "等你回复" + dads);
		MainActivity home = login(PHONE, PASS);
		BabyRecordsActivity feed = feed(home).get();
		ListView list = feed.findViewById(R.id.list);
		// Comment lines read "name:content", which is why matches use the colon before the text.
		assertTrue(comments(row(list, text)).stream().anyMatch(c -> c.endsWith(":等你回复" + dads)));

		TextView praise = openActions(list, text).findViewById(R.id.btnPraise);
		// The menu's label shows the row's praise state: "赞" before praising, "取消赞" after.
		assertEquals("赞", praise.getText().toString());
		praise.performClick();
		awaitToast("点赞成功");
		assertEquals(1, praises(text).size());
		assertTrue(((TextView) row(list, text).findViewById(R.id.tvPraises)).getText().toString().contains("我"));
		praise = openActions(list, text).findViewById(R.id.btnPraise);
		assertEquals("取消赞", praise.getText().toString());
		praise.performClick();
		awaitToast("取消赞成功");
		assertTrue(praises(text).isEmpty());
		// With the only praise withdrawn, the row hides the whole praise area instead of showing
		// an empty one.
		until("praise gone from the row", () -> row(list, text).findViewById(R.id.llPraise).getVisibility() == View.GONE);

		openActions(list, text).findViewById(R.id.btnComment).performClick();
		// A plain comment gives the editor the hint "评论"; a reply below changes it to start with
		// "回复".
		assertEquals("评论", ((EditText) feed.findViewById(R.id.et)).getHint().toString());
		send(feed, mine);
		awaitToast("评论成功");
		until("my comment in the row", () -> comments(row(list, text)).contains("我:" + mine));

		// 点别人的评论是回复
		commentView(row(list, text), ":" + dads).performClick();
		assertTrue(((EditText) feed.findViewById(R.id.et)).getHint().toString().startsWith("回复"));
		send(feed, reply);
		// A reply line starts with "我 回复 " followed by the other parent's name, then ":" and the
		// text.
		until("the reply", () -> comments(row(list, text)).stream().anyMatch(c -> c.startsWith("我 回复 ") && c.endsWith(":" + reply)));
		JSONObject r = serverComment(text, reply);
		// The reply is addressed to parent "4", who wrote dads, and is written by the logged-in
		// parent, who is "1" here.
		assertEquals("4", r.getString("toUserId"));
		assertEquals("1", r.getString("userId"));

		// 点自己的评论是删除
		commentView(row(list, text), "我:" + mine).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitToast("评论已删除");
		assertNull(serverComment(text, mine));
		until("my comment gone", () -> !comments(row(list, text)).contains("我:" + mine));

		// 缓存里的这一条也删了：再进来时回复到达前看到的是缓存
		feed.finish();
		click(home, R.id.btnRecords);
		synchronized (Backend.get()) {
			BabyRecordsActivity again = nextController(BabyRecordsActivity.class).get();
			List<String> cached = comments(row(again.findViewById(R.id.list), text));
			assertFalse(cached.toString(), cached.contains("我:" + mine));
			assertTrue(cached.toString(), cached.stream().anyMatch(c -> c.endsWith(":" + reply)));
		}
	}


	/** From a feed row: the record with its pictures; praise, comment and delete a comment there; delete the record. */
	@Test
	public void detailPraiseCommentAndDeleteRecord() {
		String text = "去动物园" + System.nanoTime(), mine = "看到了长颈鹿" + System.nanoTime();
		// Parent "1" is the logged-in parent, so the detail shows author "我"; the record has two
		// pictures.
		post("1", "1", text, "1", 2);
		MainActivity home = login(PHONE, PASS);
		BabyRecordsActivity feed = feed(home).get();
		ListView list = feed.findViewById(R.id.list);
		BabyRecordDetailActivity detail = openDetail(list, text);
		until("the record", () -> text.equals(text(detail, R.id.tvContent)));
		assertEquals("我", text(detail, R.id.tvAuthor));
		assertEquals("上传2张图片到成长记录", text(detail, R.id.tv_pic_detail));
		// pageGrid waits until the first pager page has laid out its cells; two cells means both
		// pictures are on it.
		assertEquals(2, pageGrid(detail.findViewById(R.id.vp_grid)).getAdapter().getCount());

		// btnTran opens the detail's action menu, which must be opened again before each action
		// because acting closes it.
		click(detail, R.id.btnTran);
		click(detail, R.id.btnPraise);
		awaitToast("点赞成功");
		assertTrue(text(detail, R.id.tvPraises).contains("我"));
		click(detail, R.id.btnTran);
		click(detail, R.id.btnComment);
		send(detail, mine);
		awaitToast("评论成功");
		assertNotNull(serverComment(text, mine));
		// The comment is looked up under the activity's content view because the detail keeps its
		// comments there, not in a list row.
		commentView(detail.findViewById(android.R.id.content), "我:" + mine).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitToast("删除评论成功");
		assertNull(serverComment(text, mine));
		// Deleting the comment leaves the praise on the server; praises and comments share one
		// array but are told apart by the praise flag.
		assertEquals(1, praises(text).size());
		// 返回时列表里的这一条跟着变
		click(detail, R.id.btnLeft);
		// After going back, the feed row shows the praise made on the detail, so the detail passes
		// its change back to the list.
		back(feed, detail);
		assertTrue(((TextView) row(list, text).findViewById(R.id.tvPraises)).getText().toString().contains("我"));

		BabyRecordDetailActivity again = openDetail(list, text);
		click(again, R.id.bt_deletepinglun);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete confirmation makes the detail finish only once the server has removed the
		// record, so the test waits for that.
		until("the record deleted", () -> again.isFinishing());
		assertNull(serverRecord(text));
		back(feed, again);
		assertFalse(contents(list).contains(text));
		// 缓存里也没有了：再进来时回复到达前不再显示它
		feed.finish();
		click(home, R.id.btnRecords);
		synchronized (Backend.get()) {
			BabyRecordsActivity reopened = nextController(BabyRecordsActivity.class).get();
			assertFalse(contents(reopened.findViewById(R.id.list)).contains(text));
		}
	}

	/**
	 * From the message centre: another parent's comment leads to the record; its video plays (PlayVideo) and its
	 * shared page opens (CounselingClassAct).
	 */
	@Test
	public void detailFromMessageCentrePlaysVideoAndOpensSharedPage() {
		String text = "跳舞的视频" + System.nanoTime(), dads = "跳得好" + System.nanoTime();
		// The shared page's address is made unique per run, so the WebView check can only match
		// this record's share.
		String url = "http://127.0.0.1:8080/xtg_web/page" + System.nanoTime() + ".html";
		// The record has no pictures and one video, so the first cell of the detail's grid is the
		// video.
		JSONObject rec = post("1", "1", text, "1", 0, 1);
		// The share fields are put on the server's record under the Backend lock, the same lock
		// the other seeding helpers take while they change its data.
		synchronized (Backend.get()) {
			JSONObject share = new JSONObject(true);
			share.put("type", 31);
			share.put("url", url);
			share.put("desc", "春季养护小常识");
			share.put("imgUrl", "");
			rec.put("share", share);
		}
		comment("4", rec.getString("id"), dads);
		MainActivity home = login(PHONE, PASS);
		BabyRecordsActivity feed = feed(home).get();
		// The feed's right button opens a small menu whose btnS1 entry leads to the message
		// centre.
		click(feed, R.id.ibtnRight);
		click(feed, R.id.btnS1);
		MessageCenterActivity centre = next(MessageCenterActivity.class);
		ListView msgs = centre.findViewById(R.id.list);
		// The message may already be laid out or may need a layout pass to appear; both are tried
		// on each poll.
		until("the message", () -> findText(msgs, dads) != null || layoutAndFind(msgs, dads));
		int pos = msgs.getPositionForView(findText(msgs, dads));
		// getChildAt takes an index among the visible rows, so the adapter position is shifted by
		// the first visible position.
		msgs.performItemClick(msgs.getChildAt(pos - msgs.getFirstVisiblePosition()), pos, pos);
		BabyRecordDetailActivity detail = next(BabyRecordDetailActivity.class);
		until("the record", () -> text.equals(text(detail, R.id.tvContent)));

		GridView grid = pageGrid(detail.findViewById(R.id.vp_grid));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		PlayVideo play = next(PlayVideo.class);
		VideoView video = play.findViewById(R.id.videoView);
		String fileId = rec.getJSONArray("videos").getJSONObject(0).getString("fileUrl");
		// The player is handed the image server's base address plus the video's stored file id and
		// ".mp4".
		assertEquals(Backend.IMG_URL + fileId + ".mp4", shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		assertEquals("春季养护小常识", text(detail, R.id.tv_title));
		// Tapping the share block opens the page screen, titled "资讯", loading the share's url.
		click(detail, R.id.ll_share);
		CounselingClassAct page = next(CounselingClassAct.class);
		assertEquals("资讯", text(page, R.id.tvTitle));
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}


	/** A picture on the detail's second page (nine a page) opens at its place among all the record's pictures. */
	@Test
	public void detailSecondPageOpensItsPicture() {
		String text = "十张照片" + System.nanoTime();
		// Ten pictures at nine a page leave one picture on the second page: the tenth, at index 9.
		post("1", "1", text, "1", 10);
		BabyRecordDetailActivity detail = openDetail(feed(login(PHONE, PASS)).get().findViewById(R.id.list), text);
		until("the record", () -> text.equals(text(detail, R.id.tvContent)));
		ViewPager pager = detail.findViewById(R.id.vp_grid);
		swipeLeft(pager);
		GridView second = null;
		// The pager can keep both pages as children after the swipe. The grid holding exactly one
		// cell is the second page, whatever its child order.
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView g = pager.getChildAt(i).findViewById(R.id.grid);
			if (g.getAdapter() != null && g.getAdapter().getCount() == 1)
				second = g;
		}
		layout(second);
		second.performItemClick(second.getChildAt(0), 0, 0);
		// Nine pictures on the first page plus index 0 on the second gives position 9 among all
		// ten.
		assertEquals(9, next(ImagesActivity.class).getIntent().getIntExtra("img_position", -1));
	}

	/** A record's pictures in the viewer: swipe, save to the album, delete one's own picture; the row follows. */
	@Test
	public void picturesViewerSwipesSavesAndDeletes() {
		String text = "新衣服" + System.nanoTime();
		JSONObject rec = post("1", "1", text, "1", 2);
		MainActivity home = login(PHONE, PASS);
		ActivityController<BabyRecordsActivity> feed = feed(home);
		ListView list = feed.get().findViewById(R.id.list);
		GridView grid = pageGrid(row(list, text).findViewById(R.id.vp_grid));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The feed is paused and stopped as if the viewer covered it; restarting and resuming it
		// later is what makes the row follow the deletion.
		feed.pause().stop();
		ImagesActivity viewer = next(ImagesActivity.class);
		assertEquals("1/2", text(viewer, R.id.page_text));
		ViewPager pager = viewer.findViewById(R.id.view_pager);
		swipeLeft(pager);
		assertEquals("2/2", text(viewer, R.id.page_text));

		// 保存到相册：这一页的原图（第二张，50x30）
		until("the picture", () -> shown(pager) != null);
		// post sizes picture i at 40 + i*10 by 30, so the second, i = 1, is 50 by 30.
		JSONObject second = rec.getJSONArray("pics").getJSONObject(1);
		click(viewer, R.id.bt_download);
		assertEquals("图片已保存到相册", toast());
		// The album check compares the saved file's decoded size with the server's stored width
		// and height, so it confirms the full picture was saved.
		assertTrue(albumHas(new int[] { second.getIntValue("width"), second.getIntValue("height") }));

		// Deleting asks for confirmation. Afterwards the counter reads "1/1" and the server keeps
		// only the first picture, matched by its fileId.
		click(viewer, R.id.bt_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("the picture deleted", () -> "1/1".equals(text(viewer, R.id.page_text)));
		assertEquals(1, serverRecord(text).getJSONArray("pics").size());
		assertEquals(rec.getJSONArray("pics").getJSONObject(0).getString("fileId"),
				serverRecord(text).getJSONArray("pics").getJSONObject(0).getString("fileId"));
		click(viewer, R.id.btnLeft);
		feed.restart().resume();
		assertEquals("上传1张图片到成长空间", ((TextView) row(list, text).findViewById(R.id.tv_pic_detail)).getText().toString());
	}


	/** A classmate's public records (not the parents-only one); forward one into one's own child's records. */
	@Test
	public void friendsBabiesShowsPublicRecordsAndForwardsOne() {
		String open = "小雨画的画" + System.nanoTime(), closed = "只给父母看" + System.nanoTime();
		// Parent "2" writes both records on child "2". Scope "1" is listed for classmates, while
		// "2" is parents-only and must stay hidden.
		post("2", "2", open, "1", 1);
		post("2", "2", closed, "2", 0);
		MainActivity home = login(PHONE, PASS);
		click(home, R.id.btnBabysFriend);
		BabysFriendActivity friends = next(BabysFriendActivity.class);
		ListView list = friends.findViewById(R.id.list);
		until("the classmate's record", () -> contents(list).contains(open));
		assertFalse(contents(list).contains(closed));

		BabyRecordDetailActivity detail = openDetail(list, open);
		until("the record", () -> open.equals(text(detail, R.id.tvContent)));
		// btnGo appears on another family's record and forwards it.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnGo).getVisibility());
		click(detail, R.id.btnGo);
		awaitToast("转发成功");
		Backend b = Backend.get();
		// The forward is found as a server record with the same text on child "1", written by
		// parent "1", carrying the one picture copied over.
		synchronized (b) {
			JSONObject copy = null;
			for (JSONObject it : b.items.values())
				if (open.equals(it.getString("content")) && "1".equals(it.getString("childId")))
					copy = it;
			assertNotNull("forwarded into 王乐乐's records", copy);
			assertEquals("1", copy.getString("authorId"));
			assertEquals(1, copy.getJSONArray("pics").size());
		}
	}

	/** The friends' babies pop-out menu: leave, publish, class chat, friend requests, and back. */
	@Test
	public void friendsBabiesMenuOpensItsScreens() {
		MainActivity home = login(PHONE, PASS);
		click(home, R.id.btnBabysFriend);
		BabysFriendActivity friends = next(BabysFriendActivity.class);
		int[] buttons = { R.id.composer_button_ask_leave, R.id.composer_button_publish, R.id.composer_button_group_chat,
				R.id.composer_button_new_friend };
		Class<?>[] screens = { AskLeaveActivity.class, BabyRecordPubActivity.class, ChatActivity.class, FriendNewActivity.class };
		// Each tap on a menu button closes the menu, so the loop opens it again before every
		// button and checks that it closes.
		for (int i = 0; i < buttons.length; i++) {
			click(friends, R.id.composer_buttons_show_hide_button);
			assertEquals(View.VISIBLE, friends.findViewById(R.id.rl_composer).getVisibility());
			click(friends, buttons[i]);
			assertEquals(View.GONE, friends.findViewById(R.id.rl_composer).getVisibility());
			Intent started = shadowOf(app()).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Only the class chat passes a Friend; its jid must be the class room's, "class1_1".
			if (screens[i] == ChatActivity.class)
				assertEquals("class1_1", ((Friend) started.getSerializableExtra("BASE_INTENT_DATA")).getJid());
		}
		click(friends, R.id.composer_buttons_show_hide_button);
		click(friends, R.id.composer_button_back);
		assertTrue(friends.isFinishing());
	}


	/**
	 * The scope screen lists the roster's groups; a new group of a chosen friend with its publish and delete
	 * switches goes into the XMPP roster and the child's permissions.
	 */
	@Test
	public void newRecordGroupOfAFriend() throws Exception {
		// The remainder keeps the group name short while still varying between runs.
		String name = "亲戚" + System.nanoTime() % 100000;
		// Puts this parent's account into PHONE2's roster as "乐乐妈妈" in the group "好友", so the
		// scope screen has a friend to pick.
		XmppAdmin.roster(PHONE2 + "_1", PHONE + "_1", "乐乐妈妈", "好友");
		// 主页启动的聊天服务由宿主运行（同 ChatTest），它登录后带来花名册
		ChatTest chat = new ChatTest();
		chat.endXmpp();
		try {
			MainActivity home = chat.session(PHONE2);
			// The group editor lists friends from the live roster, so the test waits until the
			// roster entry has arrived over the connection.
			until("the roster", () -> XmppIMManager.getInstance(app()).getConnection().getRoster()
					.getEntry(PHONE + "_1@localhost") != null);
			newGroup(home, name);
		} finally {
			chat.endXmpp();
		}
		// 服务器上：花名册里这位好友在新分组里，孩子的权限是“能发布、不能删除”
		String roster = new String(Files.readAllBytes(new File(XmppServer.DATA, "localhost/roster/" + PHONE2 + "%5f1.dat").toPath()),
				StandardCharsets.UTF_8);
		StringBuilder lua = new StringBuilder(); // prosody 的文件存储把非 ASCII 字节写成 \ddd
		// Java bytes above 127 are negative. & 0xff turns them into 0..255, so a byte of -28 is
		// written as "\228", while ASCII bytes are kept as characters.
		for (byte c : name.getBytes(StandardCharsets.UTF_8))
			lua.append(c < 0 ? "\\" + (c & 0xff) : String.valueOf((char) c));
		// The escaped name appears as a key set to true in the roster entry's Lua table of groups,
		// so the friend is in the new group.
		assertTrue(roster, roster.contains("[\"" + lua + "\"] = true"));
		synchronized (Backend.get()) {
			// Child "2" is the child whose auth these switches are stored under. Only the publish
			// switch was turned on, so publishing is allowed and deleting is not.
			JSONObject auth = Backend.get().children.get("2").getJSONObject("auth");
			assertTrue(auth.getBooleanValue("canPublish"));
			assertFalse(auth.getBooleanValue("canDelete"));
			// a roster group is known by its name, as the scope screen lists it
			assertEquals(name, auth.getString("rostGroupId"));
		}
	}

	/** Publish → scope → "编辑我的分组" → "新建分组": the group named, 乐乐妈妈 picked, publishing allowed, "确定". */
	private void newGroup(MainActivity home, String name) {
		BabyRecordPubActivity pub = publishScreen(feed(home).get());
		click(pub, R.id.llSelRange);
		BabyRecPubScopeSelActivity scope = next(BabyRecPubScopeSelActivity.class);
		View root = scope.getWindow().getDecorView();
		layout(root);
		// A group label carries its member count in brackets, for example "好友(1)", so the pattern
		// only needs some digits.
		assertTrue(texts(root).stream().anyMatch(t -> t.matches("好友\\(\\d+\\)")));
		clickText(root, "编辑我的分组");
		BabyRecPubGroupEditActivity groups = next(BabyRecPubGroupEditActivity.class);
		layout(groups.getWindow().getDecorView());
		clickText(groups.getWindow().getDecorView(), "新建分组");
		BabyRecPubGroupNewActivity group = next(BabyRecPubGroupNewActivity.class);
		type(group, R.id.etName, name);
		GridView people = group.findViewById(R.id.grid);
		layout(people);
		// The first cell of the new group's grid opens the friend picker.
		people.performItemClick(people.getChildAt(0), 0, 0);
		BabyRecPubFriendListSelActivity pick = next(BabyRecPubFriendListSelActivity.class);
		ListView list = pick.findViewById(R.id.list);
		layout(list);
		friendRow(list, "乐乐妈妈").performClick();
		// The picker redraws its rows on a tap, so the list is laid out again before the checkbox
		// is read from a fresh row.
		layout(list);
		assertTrue(((CheckBox) friendRow(list, "乐乐妈妈").findViewById(R.id.cb)).isChecked());
		click(pick, R.id.btnConfirm);
		back(group, pick);
		layout(people);
		assertNotNull(findText(people, "乐乐妈妈"));
		// Only the publish switch is tapped; the delete switch keeps its default, which the server
		// check expects to be off.
		click(group, R.id.swPublish);
		click(group, R.id.btnRight);
		awaitToast("添加成功");
	}

	// ---------------------------------------------------------------- helpers

	static View friendRow(ListView list, String name) {
		// Only rows currently on screen are searched, so the friend must already be laid out in
		// view.
		for (int i = 0; i < list.getChildCount(); i++)
			if (findText(list.getChildAt(i), name) != null)
				return list.getChildAt(i);
		throw new AssertionError("no friend " + name);
	}

	/** Home → "成长记录" → the feed. */
	static ActivityController<BabyRecordsActivity> feed(MainActivity home) {
		// The controller is returned instead of the activity so tests can pause, stop, restart and
		// resume the feed.
		click(home, R.id.btnRecords);
		return nextController(BabyRecordsActivity.class);
	}

	/** The feed's publish button → the publish screen. */
	static BabyRecordPubActivity publishScreen(BabyRecordsActivity feed) {
		click(feed, R.id.iobtn03);
		return next(BabyRecordPubActivity.class);
	}

	/** Taps the publish grid's "+" cell and picks a source from the dialog. */
	static void addPicture(BabyRecordPubActivity pub, String source) {
		GridView grid = pub.findViewById(R.id.grid);
		layout(grid);
		// The "+" cell is the grid's last cell, after any pictures already added.
		int last = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getChildAt(last), last, last);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The source is picked by its label's place in the dialog's items; a label not in the list
		// gives -1.
		shadowOf(d).clickOnItem(java.util.Arrays.asList(shadowOf(d).getItems()).indexOf(source));
		// Idling the main looper runs the work queued by the dialog choice before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The offline queue of records to publish. */
	static List<PublisBabyRecourdTable> queue() {
		try {
			// The same database name and version the app uses are opened, so the rows read are the
			// app's queued records; null from findAll means an empty queue.
			List<PublisBabyRecourdTable> l = DbUtils.create(app(), DbNameUtils.getDbName(app()), CacheDbHelper.dbVersion)
					.findAll(Selector.from(PublisBabyRecourdTable.class));
			return l == null ? new ArrayList<>() : l;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps a row's "…" button; returns the row with its praise/comment menu shown. */
	static View openActions(ListView list, String content) {
		row(list, content).findViewById(R.id.btnTran).performClick();
		// The list may rebuild its rows when the menu opens, so the row is fetched again after
		// idling instead of reusing the tapped one.
		shadowOf(Looper.getMainLooper()).idle();
		View row = row(list, content);
		assertEquals(View.VISIBLE, row.findViewById(R.id.llAction).getVisibility());
		return row;
	}

	/** Types into the bottom comment editor and sends. */
	static void send(Activity a, String text) {
		// The bottom editor only shows after a comment or reply was started, so its visibility is
		// checked before typing.
		assertEquals(View.VISIBLE, a.findViewById(R.id.llMod).getVisibility());
		type(a, R.id.et, text);
		click(a, R.id.btnSave);
	}

	/** The comment lines shown under a record. */
	static List<String> comments(View row) {
		List<String> l = new ArrayList<>();
		ViewGroup g = row.findViewById(R.id.llList);
		// The loop condition checks the comment area's visibility each time, so a hidden area
		// yields an empty list even if old lines are still inside it.
		for (int i = 0; row.findViewById(R.id.llComment).getVisibility() == View.VISIBLE && i < g.getChildCount(); i++)
			l.add(((TextView) g.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
		return l;
	}

	/**
	 * Returns the first comment line containing part; a partial match lets callers give just
	 * ":"+text or "name:text".
	 */
	static View commentView(View row, String part) {
		ViewGroup g = row.findViewById(R.id.llList);
		for (int i = 0; i < g.getChildCount(); i++)
			if (((TextView) g.getChildAt(i).findViewById(R.id.tvName)).getText().toString().contains(part))
				return g.getChildAt(i);
		throw new AssertionError("no comment " + part + " in " + comments(row));
	}

	/** The praises the server holds on the record with this text. */
	static List<JSONObject> praises(String text) {
		List<JSONObject> l = new ArrayList<>();
		synchronized (Backend.get()) {
			// The server keeps praises in the same comments array as text comments, marked by the
			// praise flag.
			for (Object c : serverRecord(text).getJSONArray("comments"))
				if (((JSONObject) c).getBooleanValue("praise"))
					l.add((JSONObject) c);
		}
		return l;
	}

	/**
	 * Returns the server's first comment on the record whose content equals this text, or null;
	 * the record itself must exist.
	 */
	static JSONObject serverComment(String text, String content) {
		synchronized (Backend.get()) {
			for (Object c : serverRecord(text).getJSONArray("comments"))
				if (content.equals(((JSONObject) c).getString("content")))
					return (JSONObject) c;
		}
		return null;
	}

	/** Another parent comments on a record, through the backend's own path. */
	static void comment(String parentId, String itemId, String text) {
		Backend b = Backend.get();
		synchronized (b) {
			try {
				// The request is built as the app would send it: the commenting parent's id and
				// user record, the record's itemId, praise off and the text.
				Backend.Req r = new Backend.Req();
				r.uid = parentId;
				r.user = b.parents.get(parentId);
				r.p.put("itemId", itemId);
				r.p.put("model.praise", "false");
				r.p.put("model.content", text);
				// growth is a public field on Backend, but its comment method is reached by
				// reflection and setAccessible, so the test runs the same handler as a real
				// request.
				Object growth = Backend.class.getField("growth").get(b);
				Method m = growth.getClass().getDeclaredMethod("comment", Backend.Req.class);
				m.setAccessible(true);
				m.invoke(growth, r);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The picture grid on the shown page of a record's pager. */
	static GridView pageGrid(ViewPager pager) {
		// The one-element array lets the polling lambda hand the grid found back out.
		final GridView[] g = new GridView[1];
		until("the picture page", () -> {
			layout(pager);
			// Only the pager's first child is taken, which is the first page while nothing has
			// been swiped.
			View page = pager.getChildCount() == 0 ? null : pager.getChildAt(0);
			g[0] = page == null ? null : page.findViewById(R.id.grid);
			return g[0] != null && g[0].getChildCount() > 0;
		});
		return g[0];
	}

	static boolean layoutAndFind(View v, String text) {
		layout(v);
		return findText(v, text) != null;
	}

	/** Taps a record's row for its detail; a tap that only closes a menu left open is followed by another, as a parent would. */
	static BabyRecordDetailActivity openDetail(ListView list, String content) {
		// If the first tap started nothing, it only closed an open action menu, so a second tap
		// opens the detail.
		row(list, content).performClick();
		if (shadowOf(app()).peekNextStartedActivity() == null)
			row(list, content).performClick();
		return next(BabyRecordDetailActivity.class);
	}

	/** A finger swipes the pager one page to the left. */
	static void swipeLeft(ViewPager pager) {
		layout(pager);
		// All events share one down time and later event times, as one gesture would.
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		// Ten moves of 28 pixels, 10 ms apart, carry the finger from x 300 to 20, a 280 pixel drag
		// fast enough for the pager to turn one page.
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 28, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, 200, 0));
		// 松手后页面滑到位（滑动在绘制时推进）
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pager.computeScroll();
		}
	}

	/** The bitmap on the pager's current page, once loaded. */
	static Bitmap shown(ViewPager pager) {
		layout(pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			// The current page is the child whose left edge equals the pager's scroll offset; it
			// counts only once its drawable is a bitmap.
			if (v.getLeft() == pager.getScrollX() && v instanceof ImageView
					&& ((ImageView) v).getDrawable() instanceof BitmapDrawable)
				return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
		}
		return null;
	}

	/** Whether the phone's album holds a picture of this size. */
	static boolean albumHas(int[] size) {
		try (Cursor c = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			while (c.moveToNext()) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Only the bounds are decoded, which gives the file's width and height without
				// loading its pixels.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(c.getString(0), o);
				if (o.outWidth == size[0] && o.outHeight == size[1])
					return true;
			}
		}
		return false;
	}

	/** Like next(), but hands back the controller, to pause and resume the screen as the host does. */
	static <T extends Activity> ActivityController<T> nextController(Class<T> cls) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup creates, starts and resumes the screen with the intent the app started, as the
		// host would.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The record texts the list shows, top to bottom (rows are made as the list would make them). */
	static List<String> contents(ListView list) {
		// Idling first lets pending replies reach the adapter before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> l = new ArrayList<>();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Disabled positions with a negative view type, such as the list's headers and
			// footers, are skipped.
			if (!ad.isEnabled(i) && ad.getItemViewType(i) < 0)
				continue;
			// Each row is built fresh with no recycled view, so every adapter position is read, on
			// screen or not; rows without a tvContent, like the load-more row, are left out.
			View row = ad.getView(i, null, list);
			TextView tv = row.findViewById(R.id.tvContent);
			if (tv != null)
				l.add(tv.getText().toString());
		}
		return l;
	}

	/** The row on screen that shows this record text, scrolling the list to it. */
	static View row(ListView list, String content) {
		final View[] found = new View[1];
		until("row " + content, () -> {
			// Each position is selected and laid out in turn, so a row further down is brought on
			// screen before the visible children are searched.
			for (int pos = 0; pos < list.getCount(); pos++) {
				list.setSelection(pos);
				layout(list);
				for (int i = 0; i < list.getChildCount(); i++) {
					TextView tv = list.getChildAt(i).findViewById(R.id.tvContent);
					if (tv != null && content.equals(tv.getText().toString()))
						return (found[0] = list.getChildAt(i)) != null;
				}
			}
			return false;
		});
		return found[0];
	}

	static void layout(View v) {
		// Idling first runs queued UI work, then the root is measured at exactly its current size
		// and laid out. Views added since the last pass then get sizes and positions before they
		// are read or tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		View root = v.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
	}

	/** Taps the visible view under root that shows exactly this text (the tap goes to the first clickable view from it up). */
	static void clickText(View root, String text) {
		View v = findText(root, text);
		assertNotNull("no view shows " + text, v);
		// The found text is often inside a row or button, so the tap goes to its nearest clickable
		// ancestor, or to the topmost view if none is clickable.
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts shown under v. */
	static List<String> texts(View v) {
		// Collects texts depth first, including hidden views, unlike findText.
		List<String> l = new ArrayList<>();
		if (v instanceof TextView)
			l.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				l.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return l;
	}

	static View findText(View v, String text) {
		// A view that is not VISIBLE is skipped with its whole subtree, so texts behind hidden
		// panels are never returned.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Scrolls to the list's end and taps "加载更多". */
	static void loadMore(ListView list) {
		// Selecting the last position brings the "加载更多" row into view so the click finds it.
		list.setSelection(list.getCount() - 1);
		layout(list);
		clickText(list, "加载更多");
	}

	/** A parent's finger pulls the list down from its top and lets go. */
	static void pull(AbsListView list) {
		long t = SystemClock.uptimeMillis();
		list.setSelection(0);
		layout(list);
		// The press starts 10 pixels below the top of the list, which has been scrolled to
		// position 0.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Nine moves, from y 60 to 460 in steps of 50, drag the finger 450 pixels down; each event
		// time grows with y.
		for (int y = 60; y <= 460; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 460, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server's growth record (spaceType 1) with this text, or null. */
	static JSONObject serverRecord(String text) {
		Backend b = Backend.get();
		synchronized (b) {
			for (JSONObject it : b.items.values())
				if (it.getIntValue("spaceType") == 1 && text.equals(it.getString("content")))
					return it;
			return null;
		}
	}

	/** Another parent's (or this parent's earlier) record, made by the backend itself, with n small pictures. */
	static JSONObject post(String parentId, String childId, String text, String scope, int pictures) {
		return post(parentId, childId, text, scope, pictures, 0);
	}

	/**
	 * Builds a record the way the backend would store one: each picture and video is saved as an
	 * upload first, then addGrowth gets the child, parent, text, the saved files and the scope.
	 */
	static JSONObject post(String parentId, String childId, String text, String scope, int pictures, int videos) {
		Backend b = Backend.get();
		synchronized (b) {
			try {
				Object growth = Backend.class.getField("growth").get(b);
				Method save = Backend.class.getDeclaredMethod("saveFile", Backend.Upload.class, boolean.class);
				save.setAccessible(true);
				JSONArray pics = new JSONArray();
				// Picture i is a 40 + i*10 by 30 JPEG, so every picture has a different width; the
				// first is 40 by 30 and the second 50 by 30.
				for (int i = 0; i < pictures; i++) {
					Backend.Upload u = new Backend.Upload();
					u.field = "upload";
					u.name = "p" + i + ".jpg";
					u.data = PhotoPickTest.jpegBytes(40 + i * 10, 30);
					pics.add(save.invoke(b, u, false));
				}
				JSONArray vids = new JSONArray();
				for (int i = 0; i < videos; i++) {
					Backend.Upload u = new Backend.Upload();
					u.field = "video";
					u.name = "v" + i + ".mp4";
					// Twelve bytes are given as the video's contents; no real video is needed for
					// the path checks.
					u.data = new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
					// saveFile gets false for pictures and true for videos, and the value it
					// returns is put straight into the record's array.
					vids.add(save.invoke(b, u, true));
				}
				Method add = growth.getClass().getDeclaredMethod("addGrowth", String.class, String.class, String.class,
						JSONArray.class, JSONArray.class, String.class);
				add.setAccessible(true);
				// addGrowth takes the child before the parent, the reverse of this helper's own
				// parameters.
				return (JSONObject) add.invoke(growth, childId, parentId, text, pics, vids, scope);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A parent who registered and has no child yet (password 123456). */
	static String newParent() {
		Backend b = Backend.get();
		// "139" plus the first eight digits of nanoTime gives an 11-digit number that differs
		// between runs.
		String phone = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
		synchronized (b) {
			try {
				JSONObject u = new JSONObject(true);
				// A "9" followed by nanoTime's last eight digits gives an id for the new parent
				// that differs between runs.
				u.put("id", "9" + System.nanoTime() % 100000000);
				u.put("phone", phone);
				u.put("password", "e14fcd72fc01736928c70c08a0328de5");
				Object account = Backend.class.getField("account").get(b);
				// The account module's own init is run on the new user before it is put into the
				// parents map, so the record has whatever init adds.
				Method init = account.getClass().getDeclaredMethod("init", JSONObject.class);
				init.setAccessible(true);
				init.invoke(account, u);
				b.parents.put(u.getString("id"), u);
				// A matching chat account, named with the "_1" suffix the roster files above also
				// use, is made with the same password value.
				XmppAdmin.account(phone + "_1", u.getString("password"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return phone;
	}
}
