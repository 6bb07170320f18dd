/*
 * Serves the school's notices and votes from memory through the HTTP routes registered in the
 * constructor, so a Backend must construct it before those paths answer. It keeps notices by id in
 * insertion order, and it keeps per-parent entries keyed notice/parent/child that hold the read
 * flag and are also indexed by their own id. Per-family stats keyed notice/child hold the response
 * flag, the lock holder and the vote answers, and entries and stats are both created lazily on
 * first lookup. add fills in missing ids for the notice, its votes and their items, turns
 * plain-string items into objects and defaults voteType to 1. The handlers find the caller's entry
 * by id and reject it unless its userId is the caller's. A vote is refused when the family already
 * answered that question, an item id is unknown, or voteType 1 gets more than one item, and counts
 * come from scanning every stat.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Backend.fail;
import static backend.Backend.fmt;
import static backend.Backend.now;
import static backend.Backend.ok;

/**
 * Backend area: the school's notices and votes. A teacher publishes a notice to a class (seed or
 * Backend.publishNotice); every parent of a child in
 * the class sees it per child (read flag per parent). Feedback, vote answers and the vote lock
 * are kept per child, i.e. shared by the child's family.
 */
class Notices {

	private final Backend b;
	public final Map<String, JSONObject> notices = new LinkedHashMap<>();
	/** "通知/家长/孩子" -> {id, isRead}：家长看到的一条通知 */
	private final Map<String, JSONObject> entries = new HashMap<>();
	private final Map<String, JSONObject> entryById = new HashMap<>();
	/** "通知/孩子" -> {id, isResponse, lockUser, answers{voteId: [itemId]}}：一个家庭的回执 */
	private final Map<String, JSONObject> stats = new HashMap<>();

	Notices(Backend b) {
		this.b = b;
		b.route("/message/message-notify-to-user!find.action", true, this::list);
		b.route("/message/message-notify-to-user!changeRead.action", true, this::changeRead);
		b.route("/message/message-notify-to-user!changeRead4Push.action", true, this::changeRead4Push);
		b.route("/message/message-notify!find.action", true, this::find);
		b.route("/message/message-notify!getMessageStat.action", true, this::stat);
		b.route("/message/message-notify-to-user!changeResponse.action", true, this::changeResponse);
		b.route("/message/message-notify-to-user!checkStatus.action", true, this::checkStatus);
		b.route("/message/message-notify-to-user!locking.action", true, r -> lock(r, true));
		b.route("/message/message-notify-to-user!unlocking.action", true, r -> lock(r, false));
		b.route("/message/message-notify-vote-library!find.action", true, this::votes);
		b.route("/message/message-notify-to-user-vote-response!save.action", true, this::vote);
	}

	/** 收下一条通知（种子或老师发布），给投票题和选项编号 */
	void add(JSONObject n) {
		if (n.getString("id") == null)
			n.put("id", b.id());
		if (n.getJSONArray("pics") == null)
			n.put("pics", new JSONArray());
		JSONArray votes = n.getJSONArray("votes");
		if (votes == null)
			n.put("votes", votes = new JSONArray());
		for (Object v : votes) {
			JSONObject vote = (JSONObject) v;
			if (vote.getString("id") == null)
				vote.put("id", b.id());
			if (vote.getInteger("voteType") == null)
				vote.put("voteType", 1);
			JSONArray items = vote.getJSONArray("items");
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) instanceof String) {
					JSONObject it = new JSONObject(true);
					it.put("itemTitle", items.get(i));
					items.set(i, it);
				}
				if (items.getJSONObject(i).getString("id") == null)
					items.getJSONObject(i).put("id", b.id());
			}
		}
		notices.put(n.getString("id"), n);
	}

	/** 老师发布通知并推送给全班 */
	String publish(String classId, String teacherId, String title, String content, int type, String votes,
			List<Backend.Upload> files) {
		if (!b.classes.containsKey(classId))
			throw new IllegalArgumentException("no class " + classId);
		JSONObject n = new JSONObject(true);
		n.put("classId", classId);
		n.put("teacherId", teacherId);
		n.put("messageName", title);
		n.put("content", content);
		n.put("messageType", type == 2 ? 2 : 1);
		n.put("time", now());
		n.put("votes", votes == null || votes.isEmpty() ? new JSONArray() : JSON.parseArray(votes));
		JSONArray pics = new JSONArray();
		for (Backend.Upload u : files)
			pics.add(b.saveFile(u, false));
		n.put("pics", pics);
		add(n);
		b.push("class_" + classId, title, n.getString("id"), content, "notifyMessage");
		return n.getString("id");
	}

	private JSONObject entry(JSONObject n, String uid, String childId) {
		String key = n.getString("id") + "/" + uid + "/" + childId;
		JSONObject e = entries.get(key);
		if (e == null) {
			e = new JSONObject(true);
			e.put("id", b.id());
			e.put("noticeId", n.getString("id"));
			e.put("userId", uid);
			e.put("childId", childId);
			e.put("isRead", 0);
			entries.put(key, e);
			entryById.put(e.getString("id"), e);
		}
		return e;
	}

	private JSONObject stat(String noticeId, String childId) {
		String key = noticeId + "/" + childId;
		JSONObject s = stats.get(key);
		if (s == null) {
			s = new JSONObject(true);
			s.put("id", b.id());
			s.put("noticeId", noticeId);
			s.put("isResponse", 0);
			s.put("answers", new JSONObject());
			stats.put(key, s);
		}
		return s;
	}

	/** 客户端的 NoticeInfo（外层是这位家长的这条通知，messageNotify 是通知本身） */
	private JSONObject info(JSONObject n, String uid, String childId) {
		JSONObject e = entry(n, uid, childId), s = stat(n.getString("id"), childId);
		long t = n.getLongValue("time");
		JSONObject m = new JSONObject(true);
		m.put("id", n.getString("id"));
		m.put("messageName", n.getString("messageName"));
		m.put("content", n.getString("content"));
		m.put("messageType", n.getIntValue("messageType"));
		m.put("isFinish", n.getBooleanValue("finished") ? 1 : 0);
		m.put("isLock", s.getString("lockUser") != null && !s.getString("lockUser").equals(uid) ? 1 : 0);
		m.put("isResponse", s.getIntValue("isResponse"));
		JSONObject t1 = b.teachers.get(n.getString("teacherId"));
		m.put("fromUserName", t1 == null ? "" : t1.getString("name"));
		JSONObject org = b.orgs.get(b.classes.get(n.getString("classId")).getString("orgId"));
		// 详情页把 orgId 当作发布单位显示
		m.put("orgId", org == null ? "" : org.getString("name"));
		m.put("userPicFiles", n.getJSONArray("pics"));
		m.put("notifytime", fmt("yyyy-MM-dd HH:mm", t));
		m.put("createTime", fmt("yyyy-MM-dd HH:mm:ss", t));
		m.put("timestamp", (int) (t / 1000));
		JSONObject o = new JSONObject(true);
		o.put("id", e.getString("id"));
		o.put("isRead", e.getIntValue("isRead"));
		o.put("isResponse", s.getIntValue("isResponse"));
		o.put("createTime", t);
		o.put("showTime", fmt("yyyy-MM-dd HH:mm", t));
		o.put("responseStatId", s.getString("id"));
		o.put("messageNotify", m);
		return o;
	}

	/** 看这条通知的孩子：bbId 是自己在这个班的孩子就用它，否则用自己在这个班的第一个孩子 */
	private String childFor(Backend.Req r, JSONObject n, String bbId) {
		String found = null;
		for (JSONObject c : b.childrenOf(r.user))
			if (n.getString("classId").equals(c.getString("classId")) && (found == null || c.getString("id").equals(bbId)))
				found = c.getString("id");
		return found;
	}

	private Object list(Backend.Req r) {
		String bb = r.p("bbId", "");
		List<JSONObject[]> l = new ArrayList<>();
		for (JSONObject c : b.childrenOf(r.user))
			if (bb.isEmpty() || bb.equals(c.getString("id")))
				for (JSONObject n : notices.values())
					if (n.getString("classId").equals(c.getString("classId")))
						l.add(new JSONObject[] { n, c });
		l.sort((x, y) -> Long.compare(y[0].getLongValue("time"), x[0].getLongValue("time")));
		JSONArray a = new JSONArray();
		for (JSONObject[] x : Backend.page(l, r, 15))
			a.add(info(x[0], r.uid, x[1].getString("id")));
		JSONObject o = Backend.list("bean", a);
		int size = Math.max(1, r.i("pageSize", 15));
		o.put("totalPage", (l.size() + size - 1) / size);
		return o;
	}

	private Object changeRead(Backend.Req r) {
		JSONObject e = entryById.get(r.p("id", ""));
		if (e == null || !e.getString("userId").equals(r.uid))
			return fail("没有这条通知");
		e.put("isRead", 1);
		return ok();
	}

	private Object changeRead4Push(Backend.Req r) {
		JSONObject n = notices.get(r.p("messageId", ""));
		if (n == null)
			return fail("没有这条通知");
		for (JSONObject c : b.childrenOf(r.user))
			if (n.getString("classId").equals(c.getString("classId")))
				entry(n, r.uid, c.getString("id")).put("isRead", 1);
		return ok();
	}

	private Object find(Backend.Req r) {
		String id = r.p("id", "");
		JSONObject n = notices.get(id);
		JSONObject e = entryById.get(id);
		if (n == null && e != null)
			n = notices.get(e.getString("noticeId"));
		String child = n == null ? null : e != null ? e.getString("childId") : childFor(r, n, r.p("bbId"));
		if (child == null)
			return fail("没有这条通知");
		return Backend.one("bean", info(n, r.uid, child));
	}

	private Object stat(Backend.Req r) {
		String id = r.p("messageId", "");
		if (!notices.containsKey(id))
			return fail("没有这条通知");
		int n = 0;
		for (JSONObject s : stats.values())
			if (s.getString("noticeId").equals(id) && s.getIntValue("isResponse") == 1)
				n++;
		JSONObject o = new JSONObject(true);
		o.put("messageId", id);
		o.put("responseCount", n);
		return Backend.one("data", o);
	}

	/** 家长的这条通知与他家的回执 */
	private JSONObject[] mine(Backend.Req r, String param) {
		JSONObject e = entryById.get(r.p(param, ""));
		if (e == null || !e.getString("userId").equals(r.uid))
			return null;
		return new JSONObject[] { e, stat(e.getString("noticeId"), e.getString("childId")) };
	}

	private Object changeResponse(Backend.Req r) {
		JSONObject[] m = mine(r, "id");
		if (m == null)
			return fail("没有这条通知");
		m[0].put("isRead", 1);
		m[1].put("isResponse", 1);
		return ok("已反馈");
	}

	private Object checkStatus(Backend.Req r) {
		JSONObject n = notices.get(r.p("messageId", ""));
		String child = n == null ? null : childFor(r, n, r.p("bbId"));
		if (child == null)
			return fail("没有这条通知");
		String lock = stat(n.getString("id"), child).getString("lockUser");
		JSONObject o = new JSONObject(true);
		o.put("status", lock != null && !lock.equals(r.uid) ? "1" : "0");
		return Backend.one("data", o);
	}

	/** 一家人同时只能有一个人在投票 */
	private Object lock(Backend.Req r, boolean lock) {
		JSONObject[] m = mine(r, "id");
		if (m == null)
			return fail("没有这条通知");
		String holder = m[1].getString("lockUser");
		if (lock && holder == null)
			m[1].put("lockUser", r.uid);
		else if (!lock && r.uid.equals(holder))
			m[1].remove("lockUser");
		else if (lock && !holder.equals(r.uid))
			return fail("当前您有家人正在投票，请稍后");
		return ok();
	}

	private JSONArray tally(JSONObject n, JSONObject vote) {
		JSONArray items = new JSONArray();
		for (Object x : vote.getJSONArray("items")) {
			JSONObject item = new JSONObject(true);
			item.putAll((JSONObject) x);
			int count = 0;
			for (JSONObject s : stats.values()) {
				JSONArray a = s.getJSONObject("answers").getJSONArray(vote.getString("id"));
				if (s.getString("noticeId").equals(n.getString("id")) && a != null && a.contains(item.getString("id")))
					count++;
			}
			item.put("voteItemCount", count);
			items.add(item);
		}
		return items;
	}

	private Object votes(Backend.Req r) {
		JSONObject[] m = mine(r, "messageNotifyToUserId");
		if (m == null)
			return fail("没有这条通知");
		JSONObject n = notices.get(m[0].getString("noticeId"));
		JSONArray a = new JSONArray();
		int order = 0;
		for (Object v : n.getJSONArray("votes")) {
			JSONObject vote = (JSONObject) v;
			JSONObject o = new JSONObject(true);
			o.put("id", vote.getString("id"));
			o.put("voteTitle", vote.getString("voteTitle"));
			o.put("voteType", vote.getIntValue("voteType"));
			o.put("voteOrder", ++order);
			o.put("classId", n.getString("classId"));
			int count = 0;
			for (JSONObject s : stats.values())
				if (s.getString("noticeId").equals(n.getString("id")) && s.getJSONObject("answers").containsKey(vote.getString("id")))
					count++;
			o.put("votecount", count);
			JSONArray mineAns = m[1].getJSONObject("answers").getJSONArray(vote.getString("id"));
			o.put("isFinish", mineAns == null ? 0 : 1);
			o.put("responseItemId", mineAns == null ? "" : String.join(",", mineAns.toJavaList(String.class)));
			o.put("messageNotifyVoteLibraryItems", tally(n, vote));
			a.add(o);
		}
		return Backend.list("bean", a);
	}

	private Object vote(Backend.Req r) {
		JSONObject[] m = mine(r, "messageNotifyToUserId");
		if (m == null)
			return fail("没有这条通知");
		JSONObject n = notices.get(m[0].getString("noticeId"));
		JSONObject vote = null;
		for (Object v : n.getJSONArray("votes"))
			if (((JSONObject) v).getString("id").equals(r.p("voteId")))
				vote = (JSONObject) v;
		if (vote == null)
			return fail("没有这道题");
		if (m[1].getJSONObject("answers").containsKey(vote.getString("id")))
			return fail("您的家人已经投过票了");
		List<String> ids = new ArrayList<>(Arrays.asList(r.p("responseItemIds", r.p("responseItemId", "")).split("`")));
		ids.removeIf(String::isEmpty);
		List<String> valid = new ArrayList<>();
		for (Object x : vote.getJSONArray("items"))
			valid.add(((JSONObject) x).getString("id"));
		if (ids.isEmpty() || !valid.containsAll(ids) || vote.getIntValue("voteType") == 1 && ids.size() > 1)
			return fail("请选择题目");
		m[1].getJSONObject("answers").put(vote.getString("id"), new JSONArray(new ArrayList<Object>(ids)));
		JSONObject o = ok("投票成功");
		o.put("bean", tally(n, vote));
		return o;
	}
}
