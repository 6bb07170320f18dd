package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Backend.fail;
import static backend.Backend.fmt;
import static backend.Backend.now;
import static backend.Backend.ok;
import static backend.Backend.parse;

/**
 * Backend area: growth records (feed, friends' babies, publish with files, detail, delete),
 * praises and comments on any record, the message centre, children (create, edit, classes to
 * choose), leave requests, and the card swipes of drop-off and pick-up.
 */
class Growth {

	private final Backend b;
	/** uuid -> 记录 id：排队上传的同一条记录只建一次 */
	private final Map<String, String> byUuid = new HashMap<>();
	public final List<JSONObject> leaves = new ArrayList<>();
	public final List<JSONObject> swipes = new ArrayList<>();

	Growth(Backend b) {
		this.b = b;
		b.route("/space/children-growing-space-item!query.action", true, this::query);
		b.route("/space/children-growing-space-item!friendsBaby.action", true, this::friendsBaby);
		b.route("/space/children-growing-space-item!create.action", true, this::create);
		b.route("/space/children-growing-space-item!view.action", true, this::view);
		b.route("/space/children-growing-space-item!delete.action", true, this::delete);
		b.route("/space/children-growing-space-comment!create.action", true, this::comment);
		b.route("/space/children-growing-space-comment!delete.action", true, this::deleteComment);
		b.route("/space/space!myMessages.action", true, this::myMessages);
		b.route("/space/space!deletePics.action", true, this::deletePics);
		b.route("/space/children-growing-space-auth!set.action", true, this::auth);
		b.route("/children/children!getClass4Update.action", true, this::classes);
		b.route("/children/children!create.action", true, this::createChild);
		b.route("/children/children!update.action", true, this::updateChild);
		b.route("/leave/children-request-leave!save.action", true, this::saveLeave);
		b.route("/leave/children-request-leave!find.action", true, this::findLeave);
		b.route("/leave/attendance!cancelBaby.action", true, this::cancelLeave);
		b.route("/leave/children-request-leave!querySwipCard.action", true, this::querySwipCard);
	}

	// ---------------------------------------------------------------- 记录

	/** 新记录：spaceType 1 成长记录，2 班级空间 */
	JSONObject newItem(String id, int spaceType, String authorId, String content, JSONArray pics, JSONArray videos,
			long time) {
		JSONObject it = new JSONObject(true);
		it.put("id", id == null ? b.id() : id);
		it.put("spaceType", spaceType);
		it.put("authorId", authorId);
		it.put("itemType", 1);
		it.put("content", content);
		it.put("pics", pics == null ? new JSONArray() : pics);
		it.put("videos", videos == null ? new JSONArray() : videos);
		it.put("time", time);
		it.put("comments", new JSONArray());
		b.items.put(it.getString("id"), it);
		return it;
	}

	/** 客户端的 BabyRecord */
	JSONObject recordJson(JSONObject it, String viewer, int spaceType) {
		JSONObject o = new JSONObject(true);
		o.put("itemId", it.getString("id"));
		o.put("itemContent", it.getString("content"));
		o.put("itemCreateTime", it.getLongValue("time"));
		o.put("itemShowTime", Backend.showTime(it.getLongValue("time")));
		o.put("itemType", it.getIntValue("itemType"));
		o.put("spaceType", spaceType);
		o.put("canDelete", it.getString("authorId").equals(viewer));
		o.put("createUser", b.userRef(it.getString("authorId"), viewer));
		o.put("pics", it.getJSONArray("pics"));
		o.put("videos", it.getJSONArray("videos"));
		JSONArray praises = new JSONArray(), comments = new JSONArray();
		for (Object c : it.getJSONArray("comments"))
			(((JSONObject) c).getBooleanValue("praise") ? praises : comments).add(commentJson((JSONObject) c, viewer));
		o.put("praises", praises);
		o.put("comments", comments);
		o.put("uuid", it.getString("uuid"));
		JSONObject share = it.getJSONObject("share");
		if (share != null) {
			o.put("shareFromType", share.getIntValue("type"));
			o.put("shareFromUrl", share.getString("url"));
			o.put("shareFromDesc", share.getString("desc"));
			o.put("shareFromImgUrl", share.getString("imgUrl"));
		}
		return o;
	}

	JSONObject commentJson(JSONObject c, String viewer) {
		JSONObject o = new JSONObject(true);
		o.put("id", c.getString("id"));
		o.put("content", c.getString("content"));
		o.put("praise", c.getBooleanValue("praise"));
		o.put("user", b.userRef(c.getString("userId"), viewer));
		o.put("toUser", b.userRef(c.getString("toUserId"), viewer));
		o.put("canDelete", c.getString("userId").equals(viewer));
		return o;
	}

	static List<JSONObject> newestFirst(List<JSONObject> l) {
		l.sort((x, y) -> Long.compare(y.getLongValue("time"), x.getLongValue("time")));
		return l;
	}

	JSONObject page(List<JSONObject> all, Backend.Req r, int defSize, String viewer, int spaceType) {
		JSONArray a = new JSONArray();
		for (JSONObject it : Backend.page(newestFirst(all), r, defSize))
			a.add(recordJson(it, viewer, spaceType == 0 ? it.getIntValue("spaceType") : spaceType));
		return Backend.list("data", a);
	}

	/** 孩子的成长记录；不是自己的孩子只看公开的 */
	List<JSONObject> growthOf(String childId, String viewer) {
		boolean own = b.isParentOf(viewer, childId);
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject it : b.items.values())
			if (it.getIntValue("spaceType") == 1 && childId.equals(it.getString("childId"))
					&& (own || "1".equals(it.getString("scope"))))
				l.add(it);
		return l;
	}

	private Object query(Backend.Req r) {
		String childId = r.p("childId", "");
		if (r.i("pageNo", 1) == 1)
			r.user.getJSONObject("seen").put("grow_" + childId, now());
		return page(growthOf(childId, r.uid), r, 15, r.uid, 1);
	}

	/** 通讯录里其他家长的孩子公开的成长记录 */
	List<JSONObject> friendsRecords(String viewer) {
		List<JSONObject> l = new ArrayList<>();
		for (String pid : b.friends.contacts(viewer))
			for (JSONObject c : b.childrenOf(b.parents.get(pid)))
				if (!b.isParentOf(viewer, c.getString("id")))
					for (JSONObject it : growthOf(c.getString("id"), viewer))
						if (!l.contains(it))
							l.add(it);
		return l;
	}

	private Object friendsBaby(Backend.Req r) {
		if (r.i("pageNo", 1) == 1)
			r.user.getJSONObject("seen").put("friends", now());
		return page(friendsRecords(r.uid), r, 15, r.uid, 3);
	}

	private Object create(Backend.Req r) {
		String uuid = r.p("uuid");
		if (uuid != null && b.items.containsKey(byUuid.get(uuid)))
			return Backend.one("data", recordJson(b.items.get(byUuid.get(uuid)), r.uid, 1));
		String childId = r.p("childId", "");
		if (!b.isParentOf(r.uid, childId))
			return fail("请先完善宝宝信息");
		JSONArray pics = new JSONArray(), videos = new JSONArray();
		for (Backend.Upload u : r.files("video"))
			videos.add(b.saveFile(u, true));
		for (Backend.Upload u : r.files("upload"))
			pics.add(b.saveFile(u, false));
		String text = r.p("model.textContent", "");
		if (text.trim().isEmpty() && pics.isEmpty() && videos.isEmpty())
			return fail("请输入内容");
		JSONObject it = addGrowth(childId, r.uid, text, pics, videos, r.p("scope", "1"));
		it.put("uuid", uuid);
		if (uuid != null)
			byUuid.put(uuid, it.getString("id"));
		return Backend.one("data", recordJson(it, r.uid, 1));
	}

	/** 新的成长记录，告诉孩子的其他家长 */
	JSONObject addGrowth(String childId, String uid, String text, JSONArray pics, JSONArray videos, String scope) {
		JSONObject it = newItem(null, 1, uid, text, pics, videos, now());
		it.put("childId", childId);
		it.put("scope", scope.equals("2") ? "2" : "1");
		for (JSONObject p : b.parentsOf(childId))
			if (!p.getString("id").equals(uid))
				b.push("parent_" + p.getString("id"), "成长记录", it.getString("id"),
						b.displayName(b.parents.get(uid)) + "发布了新的成长记录", "growingSpaceNew");
		return it;
	}

	Object view(Backend.Req r) {
		JSONObject it = b.items.get(r.p("itemId", ""));
		if (it == null)
			return fail("该记录已被删除");
		return Backend.one("data", recordJson(it, r.uid, it.getIntValue("spaceType")));
	}

	Object delete(Backend.Req r) {
		int n = 0;
		for (String id : r.p("itemIds", "").split(",")) {
			JSONObject it = b.items.get(id.trim());
			if (it != null && it.getString("authorId").equals(r.uid)) {
				b.items.remove(id.trim());
				n++;
			}
		}
		return n == 0 ? fail("只能删除自己发布的记录") : ok("删除成功");
	}

	/** 赞或评论（成长记录和班级空间共用） */
	Object comment(Backend.Req r) {
		JSONObject it = b.items.get(r.p("itemId", ""));
		if (it == null)
			return fail("该记录已被删除");
		boolean praise = "true".equals(r.p("model.praise"));
		String to = r.p("toUserId", null);
		JSONArray cs = it.getJSONArray("comments");
		if (praise)
			for (Object o : cs)
				if (((JSONObject) o).getBooleanValue("praise") && ((JSONObject) o).getString("userId").equals(r.uid))
					return Backend.one("data", commentJson((JSONObject) o, r.uid));
		String content = praise ? "" : r.p("model.content", "");
		if (!praise && content.trim().isEmpty())
			return fail("请输入评论内容");
		JSONObject c = new JSONObject(true);
		c.put("id", b.id());
		c.put("userId", r.uid);
		c.put("toUserId", praise ? null : to);
		c.put("content", content);
		c.put("praise", praise);
		c.put("time", now());
		cs.add(c);
		// 推送给记录的主人和被回复的人
		Set<String> targets = new HashSet<>();
		boolean growth = it.getIntValue("spaceType") == 1;
		if (growth)
			for (JSONObject p : b.parentsOf(it.getString("childId")))
				targets.add(p.getString("id"));
		else
			targets.add(it.getString("authorId"));
		if (c.getString("toUserId") != null)
			targets.add(c.getString("toUserId"));
		targets.remove(r.uid);
		String text = b.displayName(r.user) + (praise ? "赞了你的记录" : "：" + content);
		for (String t : targets)
			if (b.parents.containsKey(t))
				b.push("parent_" + t, praise ? "新的赞" : "新的评论", it.getString("id"), text,
						growth ? "growingSpaceComment" : "classSpaceCommentForYou");
		return Backend.one("data", commentJson(c, r.uid));
	}

	Object deleteComment(Backend.Req r) {
		Set<String> ids = new HashSet<>(Arrays.asList(r.p("commentIds", "").split(",")));
		int n = 0;
		for (JSONObject it : b.items.values())
			for (Object o : new ArrayList<>(it.getJSONArray("comments"))) {
				JSONObject c = (JSONObject) o;
				if (ids.contains(c.getString("id")) && c.getString("userId").equals(r.uid)) {
					it.getJSONArray("comments").remove(c);
					n++;
				}
			}
		return n == 0 ? fail("只能删除自己的评论") : ok("删除成功");
	}

	/** 消息中心：别人对我的记录（和我孩子的成长记录）的赞和评论，以及给我的回复 */
	List<JSONObject> messages(JSONObject u, String childId, String classId) {
		String uid = u.getString("id");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject it : b.items.values()) {
			int st = it.getIntValue("spaceType");
			// childId、classId 只限定“我的记录”的范围，给我的回复都算
			boolean mine = (uid.equals(it.getString("authorId")) || st == 1 && b.isParentOf(uid, it.getString("childId")))
					&& !(st == 1 && childId != null && !childId.equals(it.getString("childId")))
					&& !(st == 2 && classId != null && !classId.equals(it.getString("classId")));
			for (Object o : it.getJSONArray("comments")) {
				JSONObject c = (JSONObject) o;
				if (c.getString("userId").equals(uid) || !mine && !uid.equals(c.getString("toUserId")))
					continue;
				JSONObject m = new JSONObject(true);
				m.put("user", b.userRef(c.getString("userId"), uid));
				m.put("praise", c.getBooleanValue("praise"));
				m.put("content", c.getString("content"));
				m.put("time", c.getLongValue("time"));
				m.put("showTime", Backend.showTime(c.getLongValue("time")));
				m.put("itemId", it.getString("id"));
				m.put("itemType", st);
				m.put("itemContet", it.getString("content"));
				JSONArray pics = it.getJSONArray("pics");
				if (!pics.isEmpty()) {
					JSONObject p = pics.getJSONObject(0);
					String small = p.getString("smallFileUrl");
					m.put("itemPicUrl", small == null || small.isEmpty() ? p.getString("fileUrl") : small);
					m.put("itemPicType", p.getString("fileType"));
				}
				l.add(m);
			}
		}
		return newestFirst(l);
	}

	private Object myMessages(Backend.Req r) {
		List<JSONObject> l = messages(r.user, r.p("childId"), r.p("classId"));
		r.user.getJSONObject("seen").put("msg", now());
		return Backend.list("data", Backend.page(l, r, 15));
	}

	private Object deletePics(Backend.Req r) {
		Set<String> ids = new HashSet<>(Arrays.asList(r.p("fileIds", "").split(",")));
		int n = 0;
		for (JSONObject it : b.items.values())
			if (it.getString("authorId").equals(r.uid))
				for (String k : new String[] { "pics", "videos" })
					for (Object p : new ArrayList<>(it.getJSONArray(k)))
						if (ids.contains(((JSONObject) p).getString("fileId"))) {
							it.getJSONArray(k).remove(p);
							n++;
						}
		return n == 0 ? fail("只能删除自己发布的图片") : ok("删除成功");
	}

	// ---------------------------------------------------------------- 孩子

	/** 客户端的 UserChild，parent 为看这个孩子的家长 */
	JSONObject childJson(JSONObject c, JSONObject parent, String viewer) {
		JSONObject o = new JSONObject(true);
		String id = c.getString("id");
		o.put("id", id);
		for (String k : new String[] { "childrenName", "petName1", "birthday", "national", "address", "imgUrl",
				"imgSmallUrl", "imgType" })
			o.put(k, c.getString(k));
		o.put("name", c.getString("childrenName"));
		o.put("sex", c.getIntValue("sex"));
		JSONObject cl = b.classes.get(c.getString("classId"));
		String orgId = cl != null ? cl.getString("orgId") : c.getString("orgId");
		JSONObject org = b.orgs.get(orgId);
		o.put("orgId", orgId);
		o.put("orgName", org == null ? null : org.getString("name"));
		if (cl != null) {
			o.put("classId", cl.getString("id"));
			o.put("className", cl.getString("name"));
			o.put("gradeId", cl.getString("gradeId"));
			o.put("gradeName", cl.getString("gradeName"));
			o.put("classRoom", cl.getString("room"));
			o.put("classRoomID", cl.getString("room"));
			o.put("spaceBackgroundUrl", cl.getString("background"));
		}
		String rel = parent.getString("bbNamed");
		o.put("bbNamed", rel);
		o.put("displayName", rel == null || rel.isEmpty() ? b.displayName(parent) : Backend.childName(c) + rel);
		o.put("leaveType", 0);
		for (JSONObject l : leaves)
			if (l.getString("bbId").equals(id) && parse("yyyy-MM-dd HH:mm:ss", l.getString("beginTime")) <= now()
					&& parse("yyyy-MM-dd HH:mm:ss", l.getString("endTime")) >= now())
				o.put("leaveType", l.getIntValue("leaveType"));
		if (b.isParentOf(viewer, id)) {
			JSONObject seen = b.parents.get(viewer).getJSONObject("seen");
			int n = 0;
			for (JSONObject it : growthOf(id, viewer))
				for (Object x : it.getJSONArray("comments"))
					if (!((JSONObject) x).getString("userId").equals(viewer)
							&& ((JSONObject) x).getLongValue("time") > seen.getLongValue("grow_" + id))
						n++;
			o.put("growingSpaceComment", n);
			n = 0;
			for (JSONObject it : friendsRecords(viewer))
				if (it.getLongValue("time") > seen.getLongValue("friends"))
					n++;
			o.put("friendsBabySpaceComment", n);
			b.classSpace.counts(o, c, viewer);
		}
		return o;
	}

	private JSONObject ownChild(Backend.Req r, String param) {
		String id = r.p(param, "");
		return b.isParentOf(r.uid, id) ? b.children.get(id) : null;
	}

	/** "2010-5-2 00:00:00" 或 "2010-05-02" 都存成 "2010-05-02 00:00:00" */
	static String birthday(String s) {
		long t = s == null ? -1 : parse("yyyy-M-d", s.split(" ")[0]);
		return t < 0 ? null : fmt("yyyy-MM-dd 00:00:00", t);
	}

	private Object classes(Backend.Req r) {
		JSONArray a = new JSONArray();
		for (JSONObject org : b.orgs.values()) {
			JSONObject o = new JSONObject(true);
			o.put("orgId", org.getString("id"));
			o.put("orgName", org.getString("name"));
			JSONArray cl = new JSONArray();
			for (JSONObject c : b.classes.values())
				if (c.getString("orgId").equals(org.getString("id"))) {
					JSONObject x = new JSONObject(true);
					x.put("classId", c.getString("id"));
					x.put("className", c.getString("name"));
					cl.add(x);
				}
			o.put("classList", cl);
			a.add(o);
		}
		return Backend.list("data", a);
	}

	private Object createChild(Backend.Req r) {
		String name = r.p("childrenName", "").trim();
		if (name.isEmpty())
			return fail("名字不能为空");
		JSONObject c = new JSONObject(true);
		c.put("id", b.id());
		c.put("childrenName", name);
		c.put("petName1", r.p("petName1", ""));
		c.put("sex", r.i("sex", 1));
		c.put("birthday", birthday(r.p("birthday")));
		JSONObject cl = b.classes.get(r.p("classId", ""));
		if (cl != null && (r.p("orgId") == null || cl.getString("orgId").equals(r.p("orgId")))) {
			c.put("classId", cl.getString("id"));
			b.ensureNode("class_" + cl.getString("id"));
		} else if (b.orgs.containsKey(r.p("orgId", ""))) {
			c.put("orgId", r.p("orgId"));
		}
		c.put("created", now());
		if (!r.files("upload").isEmpty())
			avatar(c, b.saveFile(r.files("upload").get(0), false));
		b.children.put(c.getString("id"), c);
		r.user.getJSONArray("children").add(c.getString("id"));
		return Backend.one("data", childJson(c, r.user, r.uid));
	}

	private static void avatar(JSONObject c, JSONObject f) {
		c.put("imgUrl", f.getString("fileUrl"));
		c.put("imgSmallUrl", f.getString("smallFileUrl"));
		c.put("imgType", f.getString("fileType"));
	}

	private Object updateChild(Backend.Req r) {
		JSONObject c = ownChild(r, "childId");
		if (c == null)
			return fail("没有这个宝宝");
		if (r.p("childrenName") != null && !r.p("childrenName").trim().isEmpty())
			c.put("childrenName", r.p("childrenName").trim());
		if (r.p("petName1") != null)
			c.put("petName1", r.p("petName1"));
		if (r.p("sex") != null)
			c.put("sex", r.i("sex", c.getIntValue("sex")));
		if (birthday(r.p("birthday")) != null)
			c.put("birthday", birthday(r.p("birthday")));
		if (r.files("upload").isEmpty())
			return ok("保存成功");
		avatar(c, b.saveFile(r.files("upload").get(0), false));
		JSONObject o = new JSONObject(true);
		for (String k : new String[] { "imgUrl", "imgSmallUrl", "imgType" })
			o.put(k, c.getString(k));
		return Backend.one("data", o);
	}

	private Object auth(Backend.Req r) {
		JSONObject c = ownChild(r, "childId");
		if (c == null)
			return fail("没有这个宝宝");
		JSONObject a = new JSONObject(true);
		a.put("rostGroupId", r.p("rostGroupId"));
		a.put("canDelete", "true".equals(r.p("model.canDelete")));
		a.put("canPublish", "true".equals(r.p("model.canPublish")));
		c.put("auth", a);
		return ok("设置成功");
	}

	// ---------------------------------------------------------------- 请假、接送

	private Object saveLeave(Backend.Req r) {
		JSONObject c = ownChild(r, "bbId");
		if (c == null)
			return fail("请先完善宝宝信息");
		long from = parse("yyyy-MM-dd HH:mm:ss", r.p("beginTime", "")), to = parse("yyyy-MM-dd HH:mm:ss", r.p("endTime", ""));
		if (from < 0 || to <= from)
			return fail("结束日期必须晚于开始日期");
		if (r.p("leaveReason", "").trim().isEmpty())
			return fail("请填写请假原因");
		leave(c.getString("id"), r.uid, from, to, r.i("leaveType", 1) == 2 ? 2 : 1, r.p("leaveReason", ""));
		// the app fills the calendar of the leave's month from this answer
		JSONObject o = monthLeaves(c.getString("id"), fmt("yyyy-M", from));
		o.put("msg", "请假成功");
		return o;
	}

	private JSONObject leave(String childId, String uid, long from, long to, int type, String reason) {
		JSONObject c = b.children.get(childId), cl = b.classes.get(c.getString("classId"));
		JSONObject l = new JSONObject(true);
		l.put("id", b.id());
		l.put("bbId", childId);
		l.put("parentUserId", uid);
		l.put("beginTime", fmt("yyyy-MM-dd HH:mm:ss", from));
		l.put("endTime", fmt("yyyy-MM-dd HH:mm:ss", to));
		l.put("leaveType", type);
		l.put("leaveReason", reason);
		l.put("classId", c.getString("classId"));
		l.put("gradeId", cl == null ? null : cl.getString("gradeId"));
		l.put("orgId", cl == null ? c.getString("orgId") : cl.getString("orgId"));
		l.put("isVerify", "0");
		leaves.add(l);
		return l;
	}

	private static long t(JSONObject l, String k) {
		return parse("yyyy-MM-dd HH:mm:ss", l.getString(k));
	}

	private Object findLeave(Backend.Req r) {
		return monthLeaves(r.p("bbId", ""), r.p("year", "") + "-" + r.p("month", ""));
	}

	private JSONObject monthLeaves(String bb, String month) {
		long from = parse("yyyy-M", month);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(from);
		cal.add(Calendar.MONTH, 1);
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject x : leaves)
			if (x.getString("bbId").equals(bb) && t(x, "beginTime") < cal.getTimeInMillis() && t(x, "endTime") >= from)
				l.add(x);
		JSONObject o = Backend.list("bean", l);
		o.put("now", fmt("yyyyMMdd", now()));
		return o;
	}

	/** 销假：把这些天从请假里去掉，请假被分成剩下的几段 */
	private Object cancelLeave(Backend.Req r) {
		String bb = r.p("model.bbId", "");
		Set<String> days = new HashSet<>(Arrays.asList(r.p("dateStr", "").split(",")));
		boolean changed = false;
		for (JSONObject l : new ArrayList<>(leaves)) {
			if (!l.getString("bbId").equals(bb))
				continue;
			long from = t(l, "beginTime"), to = t(l, "endTime");
			List<long[]> segs = new ArrayList<>();
			long[] seg = null;
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(parse("yyyyMMdd", fmt("yyyyMMdd", from)));
			boolean cut = false;
			for (; day.getTimeInMillis() <= to; day.add(Calendar.DATE, 1)) {
				long d = day.getTimeInMillis();
				if (days.contains(fmt("yyyyMMdd", d))) {
					cut = true;
					seg = null;
				} else {
					if (seg == null)
						segs.add(seg = new long[] { Math.max(from, d), 0 });
					Calendar next = (Calendar) day.clone();
					next.add(Calendar.DATE, 1);
					seg[1] = Math.min(to, next.getTimeInMillis() - 1000);
				}
			}
			if (!cut)
				continue;
			changed = true;
			leaves.remove(l);
			for (long[] s : segs)
				leave(bb, l.getString("parentUserId"), s[0], s[1], l.getIntValue("leaveType"), l.getString("leaveReason"));
		}
		return changed ? ok("销假成功") : fail("所选日期没有请假");
	}

	JSONObject addSwipe(String childId, boolean in, long time, String owner, byte[] photo) {
		JSONObject w = new JSONObject(true);
		w.put("id", b.id());
		w.put("childId", childId);
		w.put("in", in);
		w.put("time", time);
		List<JSONObject> ps = b.parentsOf(childId);
		w.put("owner", owner != null ? owner : ps.isEmpty() ? "" : b.displayName(ps.get(0)));
		JSONArray pics = new JSONArray();
		if (photo != null) {
			Backend.Upload u = new Backend.Upload();
			u.field = "photo";
			u.name = "swipe.jpg";
			u.data = photo;
			pics.add(b.saveFile(u, false));
		}
		w.put("pics", pics);
		swipes.add(w);
		return w;
	}

	/** 刷卡：记下来并推送给孩子的每位家长 */
	String swipe(String childId, boolean in, long time, String owner, byte[] photo) {
		JSONObject c = b.children.get(childId);
		if (c == null)
			throw new IllegalArgumentException("no child " + childId);
		JSONObject w = addSwipe(childId, in, time, owner, photo);
		String text = Backend.childName(c) + "已于" + fmt("HH:mm", time) + (in ? "入园" : "离园") + "，接送人："
				+ w.getString("owner");
		for (JSONObject p : b.parentsOf(childId))
			b.push("parent_" + p.getString("id"), in ? "入园提醒" : "离园提醒", w.getString("id"), text,
					in ? "checkin" : "checkout");
		return w.getString("id");
	}

	private Object querySwipCard(Backend.Req r) {
		String bb = r.p("model.bbId", "");
		long from = parse("yyyyMMdd", r.p("startDate", "")), to = parse("yyyyMMdd", r.p("endDate", ""));
		// 不存在的日期（如 20150332）按日历读出来是另一天
		if (from < 0 || to >= 0 && !fmt("yyyyMMdd", to).equals(r.p("endDate")))
			return fail("日期错误");
		if (to <= from)
			to = from + 86400000L;
		JSONObject in = null, out = null, leave = null;
		for (JSONObject w : swipes) {
			long t = w.getLongValue("time");
			if (!w.getString("childId").equals(bb) || t < from || t >= to)
				continue;
			if (w.getBooleanValue("in") && (in == null || t < in.getLongValue("time")))
				in = w;
			if (!w.getBooleanValue("in") && (out == null || t > out.getLongValue("time")))
				out = w;
		}
		for (JSONObject l : leaves)
			if (l.getString("bbId").equals(bb) && t(l, "beginTime") < to && t(l, "endTime") >= from) {
				leave = new JSONObject(true);
				JSONObject p = b.parents.get(l.getString("parentUserId"));
				leave.put("owner", p == null ? "" : b.displayName(p));
				leave.put("reason", l.getString("leaveReason"));
				leave.put("beginTime", t(l, "beginTime"));
				leave.put("endTime", t(l, "endTime"));
				leave.put("leaveType", l.getIntValue("leaveType"));
				break;
			}
		JSONArray a = new JSONArray();
		if (in != null || out != null || leave != null) {
			JSONObject d = new JSONObject(true);
			d.put("day", r.p("startDate"));
			d.put("checkin", swipeJson(in));
			d.put("checkout", swipeJson(out));
			d.put("leave", leave);
			a.add(d);
		}
		return Backend.list("bean", a);
	}

	private static JSONObject swipeJson(JSONObject w) {
		if (w == null)
			return null;
		JSONObject o = new JSONObject(true);
		o.put("time", "" + w.getLongValue("time"));
		o.put("owner", w.getString("owner"));
		if (!w.getJSONArray("pics").isEmpty())
			o.put("pics", w.getJSONArray("pics"));
		return o;
	}
}
