package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static backend.Backend.fail;
import static backend.Backend.now;
import static backend.Backend.ok;

/**
 * Backend area: the class space. Teachers' posts, posts and web shares by parents, the class
 * feed (with the public growth records of the class's children), forwarding a record into the
 * own child's growth record, and the unread counts of the class space.
 */
class ClassSpace {

	private final Backend b;

	ClassSpace(Backend b) {
		this.b = b;
		b.route("/space/space!query.action", true, this::query);
		b.route("/space/class-space-item!query.action", true, this::classQuery);
		b.route("/space/class-space-item!view.action", true, r -> b.growth.view(r));
		b.route("/space/class-space-item!delete.action", true, r -> b.growth.delete(r));
		b.route("/space/class-space-comment!create.action", true, r -> b.growth.comment(r));
		b.route("/space/class-space-comment!delete.action", true, r -> b.growth.deleteComment(r));
		b.route("/space/class-space-item!share.action", true, this::forward);
		b.route("/space/space!shareInner.action", true, this::shareInner);
		b.route("/space/space!share.action", true, this::share);
	}

	JSONObject addClassItem(String id, String classId, String authorId, int itemType, String content, long time) {
		JSONObject it = b.growth.newItem(id, 2, authorId, content, null, null, time);
		it.put("classId", classId);
		it.put("itemType", itemType == 0 ? 1 : itemType);
		return it;
	}

	/** 老师发的班级空间记录，推送给全班 */
	String teacherPost(String classId, String teacherId, int itemType, String content) {
		if (!b.classes.containsKey(classId) || !b.teachers.containsKey(teacherId))
			throw new IllegalArgumentException("no class " + classId + " or teacher " + teacherId);
		JSONObject it = addClassItem(null, classId, "t" + teacherId, itemType, content, now());
		b.push("class_" + classId, "班级空间", it.getString("id"), b.teachers.get(teacherId).getString("name") + "：" + content,
				"classSpaceNew");
		return it.getString("id");
	}

	/** 家长的孩子所在的班 */
	Set<String> classesOf(JSONObject u) {
		Set<String> s = new HashSet<>();
		for (JSONObject c : b.childrenOf(u))
			if (c.getString("classId") != null)
				s.add(c.getString("classId"));
		return s;
	}

	/** 班级空间：班里的记录，加上班里孩子公开的（和自己孩子的）成长记录；给了 itemType（2 食谱、3 课程）时只看这一类的班级记录 */
	private Object query(Backend.Req r) {
		Set<String> cids = classesOf(r.user);
		String type = r.p("itemType", "");
		boolean filter = !type.isEmpty();
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject it : b.items.values()) {
			if (it.getIntValue("spaceType") == 2) {
				if (cids.contains(it.getString("classId")) && (!filter || type.equals(it.getString("itemType"))))
					l.add(it);
			} else if (!filter) {
				JSONObject c = b.children.get(it.getString("childId"));
				if (c != null && cids.contains(c.getString("classId"))
						&& ("1".equals(it.getString("scope")) || b.isParentOf(r.uid, c.getString("id"))))
					l.add(it);
			}
		}
		if (r.i("pageNo", 1) == 1)
			r.user.getJSONObject("seen").put("class", now());
		return b.growth.page(l, r, 15, r.uid, 0);
	}

	private Object classQuery(Backend.Req r) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject it : b.items.values())
			if (it.getIntValue("spaceType") == 2 && it.getString("classId").equals(r.p("classId", "")))
				l.add(it);
		return b.growth.page(l, r, 15, r.uid, 2);
	}

	/** 孩子资料里班级空间的未读数 */
	void counts(JSONObject o, JSONObject child, String viewer) {
		long seen = b.parents.get(viewer).getJSONObject("seen").getLongValue("class");
		int items = 0, comments = 0;
		for (JSONObject it : b.items.values()) {
			if (it.getIntValue("spaceType") != 2 || !it.getString("classId").equals(child.getString("classId")))
				continue;
			if (!it.getString("authorId").equals(viewer) && it.getLongValue("time") > seen)
				items++;
			for (Object x : it.getJSONArray("comments")) {
				JSONObject c = (JSONObject) x;
				if (!c.getString("userId").equals(viewer) && c.getLongValue("time") > seen
						&& (it.getString("authorId").equals(viewer) || viewer.equals(c.getString("toUserId"))))
					comments++;
			}
		}
		o.put("classSpace", items);
		o.put("classSpaceItem", items);
		o.put("classSpaceComment", comments);
	}

	/** 把一条记录（选中的图片、视频）转到自己孩子的成长记录 */
	private Object copy(Backend.Req r, String text, String fileUrls, String videoUrls, boolean all) {
		JSONObject it = b.items.get(r.p("itemId", ""));
		if (it == null)
			return fail("该记录已被删除");
		String childId = r.p("childId", "");
		if (!b.isParentOf(r.uid, childId))
			return fail("请先完善宝宝信息");
		JSONArray pics = pick(it.getJSONArray("pics"), fileUrls, all);
		JSONArray videos = pick(it.getJSONArray("videos"), videoUrls, all);
		b.growth.addGrowth(childId, r.uid, text == null || text.trim().isEmpty() ? it.getString("content") : text,
				pics, videos, "1");
		return ok("已经成功转发到成长记录");
	}

	/** 按 fileUrl 挑文件；没给 fileUrls 时 all 为 true 取全部，否则一个不取 */
	private static JSONArray pick(JSONArray files, String urls, boolean all) {
		if (urls == null || urls.isEmpty())
			return all ? new JSONArray(new ArrayList<Object>(files)) : new JSONArray();
		Set<String> want = new HashSet<>(Arrays.asList(urls.split(",")));
		JSONArray a = new JSONArray();
		for (Object f : files)
			if (want.contains(((JSONObject) f).getString("fileUrl")))
				a.add(f);
		return a;
	}

	private Object forward(Backend.Req r) {
		return copy(r, null, r.p("fileUrls"), null, true);
	}

	private Object shareInner(Backend.Req r) {
		return copy(r, r.p("text"), r.p("fileUrls"), r.p("videoUrls"), false);
	}

	/** 把网页（资讯、空中课堂）分享到班级空间 */
	private Object share(Backend.Req r) {
		String classId = r.p("classId");
		Set<String> cids = classesOf(r.user);
		if (!cids.contains(classId))
			classId = cids.isEmpty() ? null : cids.iterator().next();
		if (classId == null)
			return fail("请先完善宝宝信息");
		String url = r.p("url", "");
		if (url.isEmpty())
			return fail("没有分享的内容");
		JSONObject it = addClassItem(null, classId, r.uid, 1, r.p("text", ""), now());
		JSONObject share = new JSONObject(true);
		share.put("type", "资讯".equals(r.p("srcType")) ? 31 : 32);
		share.put("url", url);
		share.put("desc", r.p("desc", ""));
		share.put("imgUrl", r.p("imageUrl", ""));
		it.put("share", share);
		b.push("class_" + classId, "班级空间", it.getString("id"),
				b.displayName(r.user) + "分享了：" + share.getString("desc"), "classSpaceNew");
		return ok("分享成功");
	}
}
