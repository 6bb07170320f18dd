/*
 * Robolectric tests of the class space feed. Each test writes teacher posts, comments and praises
 * straight into Backend.get().items, then opens the class space as the fixture parent. It drives
 * the ListView with scrolling, touch events and clicks, and checks both the rows shown and the
 * records the Backend holds. The fields home, zone and list are set by openZone and used by almost
 * every helper, so openZone must run before row, pull, filter, back and the others. Blocks
 * synchronized on the Backend hold its monitor, so work that needs it waits until the block ends;
 * this lets a test observe the app before a reply. Every text carries a nanoTime suffix so rows
 * can be found by unique text.
 */
package com.lornedor.aibaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lornedor.aibaby.database.CacheClassZoneTable;
import com.lornedor.aibaby.database.DbNameUtils;
import com.lornedor.aibaby.database.PublisBabyRecourdTable;
import com.lornedor.aibaby.database.base.CacheDbHelper;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordPubActivity;
import com.lornedor.aibaby.ui.act.counselingclass.CounselingClassAct;
import com.lornedor.aibaby.ui.act.counselingclass.SystemSelfShareAct;
import com.lornedor.aibaby.ui.act.mine.ClassRecTranSelPicActivity;
import com.lornedor.aibaby.ui.act.mine.ClassRecordDetailActivity;
import com.lornedor.aibaby.ui.act.mine.ClassZoneActivity;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;

import backend.Backend;

/** The class space (班级空间): feed, praise and comments, record detail, forwarding, sharing a web page. */
public class ClassSpaceTest extends AppTest {

	/**
	 * Set by openZone each time; cachedRowsShowBeforeTheReply replaces zone and list on its second
	 * visit.
	 */
	private MainActivity home;
	private ClassZoneActivity zone;
	/**
	 * The feed's ListView, which the row-finding, pull and load-more helpers scroll.
	 */
	private ListView list;

	// ---------------------------------------------------------------- jobs

	@Test
	public void feedPagesRefreshFilterAndHelpTip() {
		// The tag keeps this run's old posts apart from earlier runs' posts in the same Backend.
		String tag = "" + System.nanoTime();
		// 400 days back at 86400000 ms a day. Each old post is one more minute earlier, so the one
		// ending "-15" is the oldest.
		long old = System.currentTimeMillis() - 400L * 86400000;
		for (int i = 0; i < 16; i++)
			post("很久以前的记录" + tag + "-" + i, 1, old - i * 60000L);
		String course = "新课程" + tag, food = "新食谱" + tag;
		post(food, 2, System.currentTimeMillis());
		post(course, 3, System.currentTimeMillis());
		// The course post is the newest, so waiting for its row means the first page has loaded.
		openZone(course);

		View tip = zone.findViewById(R.id.iv_help_tip);
		assertTrue("help tip on the first visit", tip.isShown());
		tip.performClick();
		assertFalse(tip.isShown());

		assertNotNull(row(food));
		// 15 a page: the oldest comes only with "加载更多"
		String oldest = "很久以前的记录" + tag + "-15";
		assertNull(row(oldest));
		// Loads at most four more pages (2 to 5) and stops as soon as the oldest post appears.
		for (int page = 2; page < 6 && row(oldest) == null; page++)
			loadMore();
		assertNotNull("the last page after 加载更多", row(oldest));

		String fresh = "刚发的记录" + tag;
		post(fresh, 1, System.currentTimeMillis());
		// pull is a real touch drag, so the refresh it starts is waited for.
		pull();
		until("the new post after pulling down", () -> row(fresh) != null);

		filter(R.id.btnS2); // 课程
		until("course only", () -> row(course) != null && row(food) == null);
		// The fresh post has itemType 1, so the course filter hides it.
		assertNull(row(fresh));
		filter(R.id.btnS3); // 食谱
		until("food only", () -> row(food) != null && row(course) == null);
		filter(R.id.btnS4); // 全部
		until("all again", () -> row(fresh) != null && row(course) != null);
	}

	@Test
	public void ownPostIsQueuedOnTopThenUploaded() {
		String text = "排队的记录" + System.nanoTime();
		// publishOwn opens the zone on a teacher's post and submits text as the parent's own
		// record.
		BabyRecordPubActivity pub = publishOwn("老师今天的记录" + System.nanoTime(), text);
		// The publish screen finishes right after submitting, before any upload.
		assertTrue(pub.isFinishing());
		synchronized (Backend.get()) { // the upload waits: the post is still queued
			back(pub);
			// One entry in the local PublisBabyRecourdTable queue, since the upload can't proceed
			// while the lock is held.
			assertEquals(1, queued());
			View top = firstRow();
			assertTrue(texts(top), texts(top).contains(text));
			assertTrue(texts(top).contains("我"));
		}
		// Once the block releases the Backend, the upload completes and the queue empties.
		until("the upload", () -> queued() == 0);
		JSONObject it = item(text);
		// spaceType 1 marks a growth record, while post() writes class posts with spaceType 2. "1"
		// is the fixture parent's child and user id.
		assertEquals(1, it.getIntValue("spaceType"));
		assertEquals("1", it.getString("childId"));
		assertEquals("1", it.getString("authorId"));
		// count == 1 catches the queued row and the uploaded row both being shown.
		until("one row of it", () -> count(text) == 1 && row(text) != null);
	}

	@Test
	public void praiseCommentReplyAndDeleteInTheFeed() {
		String content = "可以评论的记录" + System.nanoTime();
		JSONObject post = post(content, 1, System.currentTimeMillis());
		String other = "二号家长的话" + System.nanoTime();
		// The other parent's comment exists before the first load, so it is in the first page.
		comment(post, "2", other);
		openZone(content);

		// 赞, then 取消赞
		action(row(content), R.id.btnPraise, "赞");
		awaitToast("点赞成功");
		assertTrue(texts(row(content)).contains("我"));
		// A praise is stored as a comment entry with praise true; praises counts such entries for
		// one user.
		assertEquals(1, praises(post, "1"));
		action(row(content), R.id.btnPraise, "取消赞");
		awaitToast("取消赞成功");
		assertEquals(0, praises(post, "1"));
		// With the last praise removed, the praise line is hidden.
		until("praise line gone", () -> !row(content).findViewById(R.id.llPraise).isShown());

		// 评论: an empty one is refused
		action(row(content), R.id.btnComment, null);
		click(zone, R.id.btnSave);
		assertEquals("评论内容不能空", toast());
		String mine = "我的评论" + System.nanoTime();
		type(zone, R.id.et, mine);
		click(zone, R.id.btnSave);
		awaitToast("评论成功");
		// The parent's own comments show as "我:" followed by the text.
		assertNotNull(commentLine(row(content), "我:" + mine));
		assertEquals("1", find(post, mine).getString("userId"));

		// 回复 the other parent
		commentLine(row(content), other).performClick();
		assertTrue(((TextView) zone.findViewById(R.id.et)).getHint().toString().startsWith("回复"));
		String reply = "我的回复" + System.nanoTime();
		type(zone, R.id.et, reply);
		click(zone, R.id.btnSave);
		until("reply shown", () -> commentLine(row(content), reply) != null);
		assertTrue(texts(commentLine(row(content), reply)).startsWith("我 回复 "));
		// The reply is stored with toUserId set to the parent replied to.
		assertEquals("2", find(post, reply).getString("toUserId"));

		// tapping one's own comment deletes it
		commentLine(row(content), "我:" + mine).performClick();
		confirm();
		awaitToast("评论已删除");
		assertNull(find(post, mine));
		until("comment gone", () -> commentLine(row(content), mine) == null);
		// Deleting one comment leaves the other lines, including the reply.
		assertNotNull(commentLine(row(content), reply));
	}

	@Test
	public void recordDetailPicturesVideoPraiseAndComment() {
		String content = "带图片的记录" + System.nanoTime();
		JSONObject post = post(content, 1, System.currentTimeMillis(), pic(), pic());
		String video = "带视频的记录" + System.nanoTime();
		// The video post is one second older, so the picture post stays on top.
		JSONObject vpost = post(video, 1, System.currentTimeMillis() - 1000);
		JSONObject v = pic();
		v.put("fileType", "video/mp4");
		// Added after post() returns, to the same live object held in items, so the Backend serves
		// the post with this video.
		vpost.getJSONArray("videos").add(v);
		openZone(content);
		CacheClassZoneTable cache = new CacheClassZoneTable(zone);
		// Waits until CacheClassZoneTable holds the video post with its one video, so the cache
		// write is done before the detail opens.
		until("the video in the cache", () -> cache.findAll(0).stream()
				.anyMatch(r -> video.equals(r.getItemContent()) && r.videos != null && r.videos.size() == 1));

		ClassRecordDetailActivity detail = detail(content);
		assertEquals(content, text(detail, R.id.tvContent));
		assertEquals("上传2张图片到班级空间", text(detail, R.id.tv_pic_detail));
		// Cell 1 opens ImagesActivity with the list of both pictures and start position 1.
		cell(detail, 1);
		Intent images = shadowOf(app()).getNextStartedActivity();
		assertEquals(ImagesActivity.class.getName(), images.getComponent().getClassName());
		assertEquals(2, ((List<?>) images.getSerializableExtra("img_data")).size());
		assertEquals(1, images.getIntExtra("img_position", -1));

		// btnTran shows the detail's action bar; it is tapped again before commenting so the
		// comment button is reachable.
		click(detail, R.id.btnTran);
		assertEquals("赞", text(detail, R.id.btnPraise));
		click(detail, R.id.btnPraise);
		awaitToast("点赞成功");
		assertEquals(1, praises(post, "1"));
		assertTrue(text(detail, R.id.tvPraises).contains("我"));
		click(detail, R.id.btnTran);
		click(detail, R.id.btnComment);
		String mine = "详情里的评论" + System.nanoTime();
		type(detail, R.id.et, mine);
		click(detail, R.id.btnSave);
		awaitToast("评论成功");
		assertTrue(texts(detail.findViewById(R.id.llList)).contains("我:" + mine));
		assertNotNull(find(post, mine));

		// back: the feed row shows the new comment
		click(detail, R.id.btnLeft);
		back(detail);
		assertNotNull(commentLine(row(content), "我:" + mine));

		// a video record plays its video
		ClassRecordDetailActivity vdetail = detail(video);
		// Cell 0 of a video record starts PlayVideo with a URL that contains the video's fileUrl.
		cell(vdetail, 0);
		Intent play = shadowOf(app()).getNextStartedActivity();
		assertEquals(PlayVideo.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getStringExtra("videoUrl").contains(vpost.getJSONArray("videos").getJSONObject(0).getString("fileUrl")));
	}

	@Test
	public void deleteOwnRecordInTheDetail() {
		String content = "自己的成长记录" + System.nanoTime();
		JSONObject own = post(content, 1, System.currentTimeMillis());
		// These overwrites turn the teacher's class post into the parent's own growth record,
		// which shows the delete button in the detail.
		own.put("spaceType", 1);
		own.put("authorId", "1");
		own.put("childId", "1");
		own.put("scope", "1");
		openZone(content);
		assertTrue(texts(row(content)).contains("我"));

		ClassRecordDetailActivity detail = detail(content);
		// The delete button shows only once the detail has loaded.
		until("detail loaded", () -> detail.findViewById(R.id.bt_deletepinglun).isShown());
		click(detail, R.id.bt_deletepinglun);
		confirm();
		awaitToast("删除成功");
		// The detail finishes itself after a delete.
		assertTrue(detail.isFinishing());
		assertNull(item(content));
		back(detail);
		assertNull(row(content));
	}

	@Test
	public void forwardPicturesIntoTheGrowthRecord() {
		String content = "可以转发的记录" + System.nanoTime();
		JSONObject p0 = pic(), p1 = pic(), p2 = pic();
		post(content, 1, System.currentTimeMillis(), p0, p1, p2);
		openZone(content);

		row(content).findViewById(R.id.btnGo).performClick();
		ClassRecTranSelPicActivity tran = next(ClassRecTranSelPicActivity.class);
		GridView grid = tran.findViewById(R.id.grid);
		// Every picture cell starts ticked.
		until("pictures", () -> grid.getChildCount() == 3);
		for (int i = 0; i < 3; i++)
			assertTrue("all ticked at first", ((CheckBox) grid.getChildAt(i).findViewById(R.id.cb)).isChecked());
		// The item click toggles cell 1 off, leaving p0 and p2.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		idle();
		assertFalse(((CheckBox) grid.getChildAt(1).findViewById(R.id.cb)).isChecked());
		String text = "转发到成长记录" + System.nanoTime();
		type(tran, R.id.eet_des, text);
		click(tran, R.id.btnRight);
		awaitToast("已经成功转发到成长记录");
		assertTrue(tran.isFinishing());
		back(tran);

		JSONObject copy = item(text);
		assertNotNull(copy);
		assertEquals(1, copy.getIntValue("spaceType"));
		assertEquals("1", copy.getString("childId"));
		JSONArray pics = copy.getJSONArray("pics");
		assertEquals(2, pics.size());
		// The copy keeps the picture order, p0 then p2, without p1.
		assertEquals(p0.getString("fileUrl"), pics.getJSONObject(0).getString("fileUrl"));
		assertEquals(p2.getString("fileUrl"), pics.getJSONObject(1).getString("fileUrl"));
		// the child's record is in the class space too
		pull();
		until("the forwarded record", () -> row(text) != null);
		assertTrue(texts(row(text)).contains("我"));
	}

	@Test
	public void openAndShareAWebPageToTheClass() {
		String desc = "育儿资讯" + System.nanoTime();
		// The URL is unique per run, so the WebView check proves which page was loaded.
		String url = "http://127.0.0.1:8080/xtg_web/news/" + System.nanoTime() + ".html";
		JSONObject post = post("老师分享的文章", 1, System.currentTimeMillis());
		JSONObject share = new JSONObject();
		share.put("type", 31);
		share.put("url", url);
		share.put("desc", desc);
		share.put("imgUrl", "");
		post.put("share", share);
		// The row shows the share's description rather than the post's content, so openZone waits
		// for desc.
		openZone(desc);

		// the detail opens the shared page
		ClassRecordDetailActivity detail = detail(desc);
		assertEquals(desc, text(detail, R.id.tv_title));
		click(detail, R.id.ll_share);
		CounselingClassAct page = next(CounselingClassAct.class);
		assertEquals("资讯", text(page, R.id.tvTitle));
		// The WebView shadow records the last URL it was asked to load.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		// Finishes the page so the detail is in front again; no result is delivered.
		page.finish();

		// "转发" on a shared page shares it to the class
		click(detail, R.id.btnGo);
		SystemSelfShareAct act = next(SystemSelfShareAct.class);
		assertEquals(desc, text(act, R.id.tv_title));
		String text = "推荐大家看看" + System.nanoTime();
		type(act, R.id.eet_des, text);
		click(act, R.id.bt_share);
		awaitToast("分享成功");
		assertTrue(act.isFinishing());
		JSONObject mine = item(text);
		// The re-share is stored as a class post (spaceType 2) by user "1" with the same URL.
		assertEquals(2, mine.getIntValue("spaceType"));
		assertEquals("1", mine.getString("authorId"));
		assertEquals(url, mine.getJSONObject("share").getString("url"));

		click(detail, R.id.btnLeft);
		back(detail);
		pull();
		until("the share in the feed", () -> row(text) != null);
		assertTrue(texts(row(text)).contains(desc));
	}

	// ---------------------------------------------------------------- faults

	/**
	 * Closing the filter without a choice, or coming back from the message centre (where a
	 * comment on one's own record opens that record), keeps the list as it was.
	 */
	@Test
	public void filterClosedWithoutChoiceAndMessageCentreKeepTheFeed() {
		String first = "筛选之前" + System.nanoTime();
		JSONObject own = post(first, 1, System.currentTimeMillis());
		own.put("authorId", "1");
		String other = "二号家长评论了我" + System.nanoTime();
		// Parent 2's comment on the parent's own record gives the message centre an entry that
		// opens that record.
		comment(own, "2", other);
		openZone(first);

		click(zone, R.id.ibtnRight);
		// A second tap closes the filter panel without a choice.
		click(zone, R.id.ibtnRight); // closed again, nothing chosen
		// Lets the slide end before the touches of pull.
		animate();
		String second = "关了筛选以后" + System.nanoTime();
		post(second, 1, System.currentTimeMillis());
		pull();
		until("the new post after closing the filter", () -> row(second) != null);

		filter(R.id.btnS1); // 消息中心
		MessageCenterActivity msgs = next(MessageCenterActivity.class);
		ListView ml = msgs.findViewById(R.id.list);
		// Clicks the matching message once it is laid out; the child index plus the first visible
		// position gives the adapter position.
		until("the message", () -> {
			for (int i = 0; i < ml.getChildCount(); i++)
				if (texts(ml.getChildAt(i)).contains(other))
					return ml.performItemClick(ml.getChildAt(i), ml.getFirstVisiblePosition() + i, 0);
			return false;
		});
		ClassRecordDetailActivity detail = next(ClassRecordDetailActivity.class);
		until("the record", () -> first.equals(text(detail, R.id.tvContent)));
		click(detail, R.id.btnLeft);
		// Closing the message centre returns to the zone, which then receives its result.
		click(msgs, R.id.btnLeft);
		back(msgs);
		String third = "看过消息以后" + System.nanoTime();
		post(third, 1, System.currentTimeMillis());
		pull();
		until("the new post after the message centre", () -> row(third) != null);
		// The first post still shows, so the feed was neither emptied nor left filtered.
		assertNotNull(row(first));
	}

	/** Coming back from a detail while one's own post is still queued (it has no itemId yet). */
	@Test
	public void backFromADetailWhileAPostIsQueued() {
		String content = "老师的记录" + System.nanoTime(), text = "还在排队" + System.nanoTime();
		BabyRecordPubActivity pub = publishOwn(content, text);
		// Under the lock the own post stays queued without an itemId while a detail is opened and
		// closed.
		synchronized (Backend.get()) {
			back(pub);
			ClassRecordDetailActivity detail = detail(content);
			click(detail, R.id.btnLeft);
			back(detail);
			assertNotNull(row(text));
			assertNotNull(row(content));
		}
		// After the lock is released the queued post uploads.
		until("the upload", () -> queued() == 0);
		assertNotNull(item(text));
	}

	/** Opens the zone on a teacher's post and sends one's own record from its publish button. */
	private BabyRecordPubActivity publishOwn(String teacherPost, String text) {
		post(teacherPost, 1, System.currentTimeMillis());
		openZone(teacherPost);
		// iobtn03 opens BabyRecordPubActivity from the zone.
		click(zone, R.id.iobtn03);
		BabyRecordPubActivity pub = next(BabyRecordPubActivity.class);
		type(pub, R.id.etContent, text);
		click(pub, R.id.btnRight);
		return pub;
	}

	/** A second visit shows the cached rows, as last refreshed, before the reply. */
	@Test
	public void cachedRowsShowBeforeTheReply() {
		String content = "会被缓存的记录" + System.nanoTime();
		JSONObject post = post(content, 1, System.currentTimeMillis());
		openZone(content);
		String later = "后来的评论" + System.nanoTime();
		comment(post, "2", later);
		// A refresh so the cache is rewritten with the new comment.
		pull();
		until("the comment", () -> commentLine(row(content), later) != null);
		CacheClassZoneTable cache = new CacheClassZoneTable(zone);
		// Waits until some cached record's first comment is the new one.
		until("the cache write", () -> cache.findAll(0).stream().anyMatch(r -> r.getComments() != null && !r.getComments().isEmpty()
				&& later.equals(r.getComments().get(0).getContent())));
		// btnLeft leaves the zone and returns home.
		click(zone, R.id.btnLeft);
		// The page request can't be answered while the lock is held, so a row with the comment
		// must come from the cache.
		synchronized (Backend.get()) { // the page is not answered yet
			click(home, R.id.btnClassZone);
			zone = next(ClassZoneActivity.class);
			list = zone.findViewById(R.id.list);
			assertNotNull(commentLine(row(content), later));
		}
		// Once the lock is released, the top child showing text with "最后更新" is taken as the sign
		// the page has arrived.
		until("the page", () -> {
			list.setSelection(0);
			idle();
			return texts(list.getChildAt(0)).contains("最后更新");
		});
	}

	// ---------------------------------------------------------------- helpers

	/** From the app's start: login, home, "班级空间"; waits until the row with text is shown. */
	private void openZone(String text) {
		// Logs in anew each time, which also replaces home.
		home = login(PHONE, PASS);
		click(home, R.id.btnClassZone);
		// awaitNext is used because the zone may start some time after the click.
		zone = awaitNext(ClassZoneActivity.class);
		list = zone.findViewById(R.id.list);
		until("the row " + text, () -> row(text) != null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the 200 ms slide of the filter end. */
	private static void animate() {
		// 300 ms covers the 200 ms slide with some margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The filter at the top right: open it, pick one. */
	private void filter(int button) {
		click(zone, R.id.ibtnRight);
		click(zone, button);
		animate();
	}

	/** Pulls the list down from the top and lets go. */
	private void pull() {
		// Starts from the top so the drag counts as a pull-down.
		list.setSelection(0);
		idle();
		long t = SystemClock.uptimeMillis();
		// One DOWN at y 100, then moves to y 500: a 400-pixel drag. All events share the time t.
		int[] ys = { 100, 120, 200, 300, 400, 500 };
		for (int i = 0; i < ys.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		// The release ends the gesture; idle then runs the refresh it starts.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
		idle();
	}

	/** Scrolls to the end and taps "加载更多", then waits for the page. */
	private void loadMore() {
		// Selecting the last position lays out the footer that holds 加载更多.
		list.setSelection(list.getCount() - 1);
		idle();
		View more = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains("加载更多"))
				more = list.getChildAt(i);
		assertNotNull("加载更多 shown", more);
		int n = list.getCount();
		((ViewGroup) more).getChildAt(0).performClick();
		// n is taken before the click, so the wait ends only when the list grows.
		until("the next page", () -> list.getCount() > n);
	}

	/** The shown row (scrolled into view) that holds text, or null. */
	private View row(String text) {
		// Checks the visible children first, then scrolls by the visible child count minus one.
		// With 6 children shown it visits positions 0, 5, 10 and so on, so each window overlaps
		// the last by a row. Math.max keeps the step at least 1, and null comes back once getCount
		// is passed.
		View v = shown(text);
		for (int pos = 0; v == null && pos < list.getCount(); pos += Math.max(1, list.getChildCount() - 1)) {
			list.setSelection(pos);
			idle();
			v = shown(text);
		}
		return v;
	}

	private View shown(String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		return null;
	}

	/** Posts of one's own waiting in the upload queue (the growth records' queue). */
	private int queued() {
		try {
			// Opens the app's database with DbNameUtils' name and CacheDbHelper's version, and
			// counts PublisBabyRecourdTable rows; a null list counts as 0.
			List<?> l = DbUtils.create(zone, DbNameUtils.getDbName(zone), CacheDbHelper.dbVersion)
					.findAll(Selector.from(PublisBabyRecourdTable.class));
			return l == null ? 0 : l.size();
		} catch (DbException e) {
			// Wrapped unchecked so the count can be used inside until lambdas.
			throw new RuntimeException(e);
		}
	}

	/** Taps the record's row until its detail opens: a tap first closes any open action bar (a queued post's is open). */
	private ClassRecordDetailActivity detail(String text) {
		// Taps at most twice and stops as soon as a start is pending; peek doesn't consume it, so
		// next() can take it.
		for (int i = 0; i < 2 && shadowOf(app()).peekNextStartedActivity() == null; i++)
			row(text).performClick();
		return next(ClassRecordDetailActivity.class);
	}

	/** The first record row under the class header. */
	private View firstRow() {
		list.setSelection(0);
		idle();
		// Header rows have no tvContent, so the first child with one is the first record; null if
		// none is laid out.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.tvContent) != null)
				return list.getChildAt(i);
		return null;
	}

	/** How many records in the list hold text. */
	private int count(String text) {
		int n = 0;
		// Selects each position in turn and checks only the top child after each selection.
		for (int pos = 0; pos < list.getCount(); pos++) {
			list.setSelection(pos);
			idle();
			if (list.getChildCount() > 0 && texts(list.getChildAt(0)).contains(text))
				n++;
		}
		return n;
	}

	/** Opens a row's action bar (the "..." button) and taps one of its buttons, checking its label. */
	private void action(View row, int button, String label) {
		// btnTran is the row's "..." button that opens the action bar.
		row.findViewById(R.id.btnTran).performClick();
		idle();
		View b = row.findViewById(button);
		assertTrue(b.isShown());
		if (label != null)
			assertEquals(label, ((TextView) b).getText().toString());
		b.performClick();
		idle();
	}

	private static View commentLine(View row, String text) {
		// A missing row gives null, so "gone" checks pass when the row itself is absent.
		if (row == null)
			return null;
		ViewGroup l = row.findViewById(R.id.llList);
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i).isShown() && texts(l.getChildAt(i)).contains(text))
				return l.getChildAt(i);
		return null;
	}

	/** Taps a picture cell on the first page of the record's grid. */
	private static void cell(Activity a, int i) {
		// Waits until the grid inside vp_grid has more than i cells.
		until("the picture grid", () -> {
			GridView g = a.findViewById(R.id.vp_grid).findViewById(R.id.grid);
			return g != null && g.getChildCount() > i;
		});
		GridView g = a.findViewById(R.id.vp_grid).findViewById(R.id.grid);
		g.performItemClick(g.getChildAt(i), i, i);
		idle();
	}

	/**
	 * Taps the positive button of the latest alert dialog, then runs the work it queued.
	 */
	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("a confirm dialog", d);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The screen started for a result has closed: its result goes back to the class space. */
	private void back(Activity child) {
		// Hands the finished screen's result to the zone through AppTest's back.
		assertTrue(child.isFinishing());
		back(zone, child);
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first concatenation of every shown TextView's text, each followed by '|'. Callers
	 * search the result with contains.
	 */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.isShown())
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	// ---------------------------------------------------------------- the school's side (backend data)

	/** A picture file as the backend stores one. */
	private static JSONObject pic() {
		// id, fileId and fileUrl share one nanoTime-based value; tfsSmallUrl points to IMG_URL +
		// id + ".jpg".
		String id = "cs" + System.nanoTime();
		// The true flag keeps fastjson's keys in insertion order.
		JSONObject p = new JSONObject(true);
		p.put("id", id);
		p.put("fileId", id);
		p.put("fileUrl", id);
		p.put("fileType", "image/jpeg");
		p.put("smallFileUrl", "");
		p.put("tfsSmallUrl", Backend.IMG_URL + id + ".jpg");
		return p;
	}

	/** Teacher 1's post in class 1 (itemType 1 normal, 2 food, 3 course). */
	private static JSONObject post(String content, int itemType, long time, JSONObject... pics) {
		Backend b = Backend.get();
		// The item is built and stored while the Backend's monitor is held.
		synchronized (b) {
			JSONObject it = new JSONObject(true);
			it.put("id", "cs" + System.nanoTime());
			// Class post (spaceType 2) in class 1 by author "t1".
			it.put("spaceType", 2);
			it.put("classId", "1");
			it.put("authorId", "t1");
			it.put("itemType", itemType);
			it.put("content", content);
			JSONArray ps = new JSONArray();
			for (JSONObject p : pics)
				ps.add(p);
			it.put("pics", ps);
			it.put("videos", new JSONArray());
			it.put("time", time);
			it.put("comments", new JSONArray());
			// Items are keyed by id. The returned object is the live entry, so later put calls by
			// tests change what the Backend serves.
			b.items.put(it.getString("id"), it);
			return it;
		}
	}

	/** Another parent's comment on a record. */
	private static void comment(JSONObject item, String userId, String content) {
		synchronized (Backend.get()) {
			JSONObject c = new JSONObject(true);
			c.put("id", "cs" + System.nanoTime());
			c.put("userId", userId);
			c.put("content", content);
			// praise false marks a written comment rather than a praise.
			c.put("praise", false);
			c.put("time", System.currentTimeMillis());
			item.getJSONArray("comments").add(c);
		}
	}

	private static JSONObject item(String content) {
		synchronized (Backend.get()) {
			// Returns the first record whose content matches, iterating a copy of the values; null
			// if none matches.
			for (JSONObject it : new ArrayList<>(Backend.get().items.values()))
				if (content.equals(it.getString("content")))
					return it;
			return null;
		}
	}

	private static JSONObject find(JSONObject item, String content) {
		synchronized (Backend.get()) {
			for (Object o : item.getJSONArray("comments"))
				if (content.equals(((JSONObject) o).getString("content")))
					return (JSONObject) o;
			return null;
		}
	}

	/**
	 * Counts the praise entries left by userId among the record's comments.
	 */
	private static int praises(JSONObject item, String userId) {
		synchronized (Backend.get()) {
			int n = 0;
			for (Object o : item.getJSONArray("comments"))
				if (((JSONObject) o).getBooleanValue("praise") && userId.equals(((JSONObject) o).getString("userId")))
					n++;
			return n;
		}
	}
}
