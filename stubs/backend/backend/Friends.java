package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Backend.fail;
import static backend.Backend.now;
import static backend.Backend.ok;

/**
 * Backend area: contacts and chat files. The grouped friends list is one's family (the other
 * parents of one's children) and accepted friends, under the class they share with one (else
 * under "好友"), synced by time (updateFlag); parents of one class are offered to each other in
 * the friend requests; the class chat rooms; and the files (pictures) sent in chats.
 */
public class Friends {

	private final Backend b;
	/** 好友请求 {fromId, toId, status 2 待通过 3 已通过 4 已拒绝 5 已忽略, addReason, time} */
	public final List<JSONObject> requests = new ArrayList<>();
	/** "小id/大id" -> 成为好友的时间 */
	private final Map<String, Long> friendSince = new HashMap<>();

	Friends(Backend b) {
		this.b = b;
		b.route("/openfire/chat!getGroupedFriends.action", true, this::grouped);
		b.route("/openfire/roster-history!requestList.action", true, this::requestList);
		b.route("/openfire/roster-history!create.action", true, this::request);
		b.route("/openfire/roster-history!manage.action", true, this::manage);
		b.route("/base/base-file!upload.action", true, this::upload);
	}

	private static String pair(String a, String c) {
		return a.compareTo(c) < 0 ? a + "/" + c : c + "/" + a;
	}

	boolean isFriend(String a, String c) {
		return a != null && friendSince.containsKey(pair(a, c));
	}

	/** 同班家长 -> 加入同一个班的时间，按班分组 */
	private Map<String, Map<String, Long>> classmates(JSONObject u) {
		Map<String, Map<String, Long>> m = new LinkedHashMap<>();
		for (JSONObject mine : b.childrenOf(u)) {
			String cid = mine.getString("classId");
			if (cid == null)
				continue;
			Map<String, Long> g = m.get(cid);
			if (g == null)
				m.put(cid, g = new LinkedHashMap<>());
			for (JSONObject c : b.children.values())
				if (cid.equals(c.getString("classId")))
					for (JSONObject p : b.parentsOf(c.getString("id")))
						if (!p.getString("id").equals(u.getString("id")))
							g.merge(p.getString("id"), Math.max(mine.getLongValue("created"), c.getLongValue("created")),
									Math::min);
		}
		return m;
	}

	/** 通讯录：同班家长和好友 */
	Set<String> contacts(String uid) {
		Set<String> s = new LinkedHashSet<>();
		for (Map<String, Long> g : classmates(b.parents.get(uid)).values())
			s.addAll(g.keySet());
		for (String k : friendSince.keySet())
			if (k.startsWith(uid + "/") || k.endsWith("/" + uid))
				s.add(k.startsWith(uid + "/") ? k.substring(uid.length() + 1) : k.substring(0, k.length() - uid.length() - 1));
		return s;
	}

	int pendingCount(String uid) {
		int n = 0;
		for (JSONObject q : requests)
			if (q.getString("toId").equals(uid) && q.getIntValue("status") == 2)
				n++;
		return n;
	}

	/** 客户端的 Friend；updateFlag 1 新增，2 更新 */
	private JSONObject friend(JSONObject p, JSONObject viewer, int flag) {
		JSONObject o = new JSONObject(true);
		String name = p.getString("phone") + "_1";
		o.put("jid", name);
		o.put("username", name);
		o.put("userId", p.getString("id"));
		o.put("displayName", b.displayName(p));
		JSONObject rm = viewer.getJSONObject("remarks").getJSONObject(p.getString("id"));
		String remark = rm == null ? null : rm.getString("remark");
		o.put("showName", remark == null || remark.isEmpty() ? b.displayName(p) : remark);
		o.put("nick", p.getString("nicky"));
		o.put("name", p.getString("name"));
		o.put("imgUrl", p.getString("imgUrl"));
		o.put("imgSmallUrl", p.getString("imgSmallUrl"));
		o.put("imgType", p.getString("imgType"));
		o.put("sex", p.getIntValue("sex"));
		o.put("userType", 1);
		o.put("phone", b.phoneSeenBy(p, viewer.getString("id")));
		o.put("updateFlag", flag);
		return o;
	}

	/** 自上次 (lastTime) 以来有变化的联系人；没有 lastTime 时给全部 */
	private JSONArray members(Map<String, Long> joined, JSONObject viewer, long since) {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Long> e : joined.entrySet()) {
			JSONObject p = b.parents.get(e.getKey());
			JSONObject rm = viewer.getJSONObject("remarks").getJSONObject(e.getKey());
			long changed = Math.max(p.getLongValue("updated"), rm == null ? 0 : rm.getLongValue("time"));
			if (since <= 0 || e.getValue() > since)
				a.add(friend(p, viewer, 1));
			else if (changed > since)
				a.add(friend(p, viewer, 2));
		}
		return a;
	}

	private Object grouped(Backend.Req r) {
		long since;
		try {
			since = Long.parseLong(r.p("lastTime", "0"));
		} catch (NumberFormatException e) {
			since = 0;
		}
		Map<String, Long> fs = new LinkedHashMap<>();
		for (Map.Entry<String, Long> e : friendSince.entrySet()) {
			String[] ab = e.getKey().split("/");
			if (ab[0].equals(r.uid) || ab[1].equals(r.uid))
				fs.put(ab[0].equals(r.uid) ? ab[1] : ab[0], e.getValue());
		}
		Set<String> family = new HashSet<>(), shown = new HashSet<>();
		for (JSONObject c : b.childrenOf(r.user))
			for (JSONObject p : b.parentsOf(c.getString("id")))
				family.add(p.getString("id"));
		JSONArray rooms = new JSONArray(), groups = new JSONArray();
		for (Map.Entry<String, Map<String, Long>> g : classmates(r.user).entrySet()) {
			JSONObject cl = b.classes.get(g.getKey());
			rooms.add(cl.getString("room"));
			// 同班的家人和好友（成为好友的时间起算）
			Map<String, Long> joined = new LinkedHashMap<>();
			for (Map.Entry<String, Long> e : g.getValue().entrySet())
				if (family.contains(e.getKey()))
					joined.put(e.getKey(), e.getValue());
				else if (fs.containsKey(e.getKey()))
					joined.put(e.getKey(), Math.max(e.getValue(), fs.get(e.getKey())));
			shown.addAll(joined.keySet());
			JSONObject group = new JSONObject(true);
			group.put("groupName", cl.getString("name"));
			group.put("members", members(joined, r.user, since));
			groups.add(group);
		}
		fs.keySet().removeAll(shown);
		if (!fs.isEmpty()) {
			JSONObject group = new JSONObject(true);
			group.put("groupName", "好友");
			group.put("members", members(fs, r.user, since));
			groups.add(group);
		}
		JSONObject d = new JSONObject(true);
		d.put("rooms", rooms);
		d.put("roomIDs", rooms);
		d.put("groups", groups);
		JSONObject o = Backend.one("data", d);
		o.put("now", "" + now());
		return o;
	}

	/** 两人之间最近的一条请求 */
	private JSONObject latest(String a, String c) {
		JSONObject last = null;
		for (JSONObject q : requests)
			if (q.getString("fromId").equals(a) && q.getString("toId").equals(c)
					|| q.getString("fromId").equals(c) && q.getString("toId").equals(a))
				last = q;
		return last;
	}

	private static final String[] STATUS = { "添加", "添加", "待通过", "已通过", "已拒绝", "已忽略" };

	private Object requestList(Backend.Req r) {
		Map<String, String> people = new LinkedHashMap<>();
		for (JSONObject q : requests)
			if (q.getString("toId").equals(r.uid) && q.getIntValue("status") == 2)
				people.put(q.getString("fromId"), q.getString("addReason"));
		for (Map.Entry<String, Map<String, Long>> g : classmates(r.user).entrySet())
			for (String p : g.getValue().keySet())
				people.putIfAbsent(p, b.classes.get(g.getKey()).getString("name") + "家长");
		for (JSONObject q : requests)
			if (q.getString("fromId").equals(r.uid))
				people.putIfAbsent(q.getString("toId"), q.getString("addReason"));
		JSONArray a = new JSONArray();
		for (Map.Entry<String, String> e : people.entrySet()) {
			JSONObject p = b.parents.get(e.getKey());
			JSONObject q = latest(r.uid, e.getKey());
			int code = isFriend(r.uid, e.getKey()) ? 3 : q == null ? 0 : q.getIntValue("status");
			JSONObject st = new JSONObject(true);
			st.put("code", "" + code);
			st.put("name", STATUS[code]);
			JSONObject o = new JSONObject(true);
			o.put("id", e.getKey());
			o.put("type", code == 2 && q.getString("toId").equals(r.uid) ? 1 : 2);
			o.put("status", st);
			o.put("addReason", q != null && q.getString("addReason") != null && !q.getString("addReason").isEmpty()
					? q.getString("addReason") : e.getValue());
			o.put("userDisplayName", b.displayName(p));
			o.put("userImgUrl", p.getString("imgUrl"));
			o.put("userImgSmallUrl", p.getString("imgSmallUrl"));
			o.put("userImgType", p.getString("imgType"));
			a.add(o);
		}
		return Backend.list("data", a);
	}

	private Object request(Backend.Req r) {
		String to = r.p("model.id", "");
		if (!b.parents.containsKey(to) || to.equals(r.uid))
			return fail("用户不存在");
		if (isFriend(r.uid, to))
			return fail("你们已经是好友了");
		JSONObject q = latest(r.uid, to);
		if (q != null && q.getIntValue("status") == 2 && q.getString("fromId").equals(r.uid))
			return ok("已发送请求");
		q = new JSONObject(true);
		q.put("id", b.id());
		q.put("fromId", r.uid);
		q.put("toId", to);
		q.put("status", 2);
		q.put("addReason", r.p("model.addReason", ""));
		q.put("time", now());
		requests.add(q);
		return ok("已发送请求");
	}

	private Object manage(Backend.Req r) {
		JSONObject q = latest(r.uid, r.p("model.id", ""));
		if (q == null || q.getIntValue("status") != 2 || !q.getString("toId").equals(r.uid))
			return fail("没有这个好友请求");
		int status = r.i("model.status", 3);
		if (status < 3 || status > 5)
			return fail("处理方式错误");
		q.put("status", status);
		q.put("rejectReason", r.p("model.rejectReason"));
		if (status == 3) {
			friendSince.put(pair(q.getString("fromId"), r.uid), now());
			// 两人互相进入对方 XMPP 花名册的“好友”组
			JSONObject from = b.parents.get(q.getString("fromId"));
			Backend.xmpp(() -> XmppAdmin.roster(from.getString("phone") + "_1", r.user.getString("phone") + "_1", b.displayName(r.user), "好友"));
			Backend.xmpp(() -> XmppAdmin.roster(r.user.getString("phone") + "_1", from.getString("phone") + "_1", b.displayName(from), "好友"));
		}
		return ok("处理成功");
	}

	/** 聊天里发的文件 */
	private Object upload(Backend.Req r) {
		JSONArray a = new JSONArray();
		for (Backend.Upload u : r.files("upload"))
			a.add(b.saveFile(u, u.name != null && u.name.endsWith(".mp4")));
		if (a.isEmpty())
			return fail("没有收到文件");
		return Backend.list("data", a);
	}
}
