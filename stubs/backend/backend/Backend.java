package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stands in for the school's HTTP backend (xtg_web): core part. Routing, sessions, multipart
 * forms, stored files, JSON replies, shared look-ups and the seed (stubs/seed.json). The
 * endpoints live in one class per area: Account, Growth, ClassSpace, Notices, Friends.
 * All data is kept in memory; every request is handled under this object's lock.
 */
public class Backend {

	public static final String BASE = "/xtg_web";
	public static final String IMG_URL = "http://127.0.0.1:8080/xtg_web/v1/tfs/";
	private static Backend instance;

	/** 一个上传的文件：表单字段名、文件名、内容 */
	public static class Upload {
		public String field, name;
		public byte[] data;
		int order;
	}

	/** 一次请求：路径、文本参数、文件、当前家长 */
	public static class Req {
		public Map<String, String> p = new HashMap<>();
		public Map<String, List<Upload>> files = new HashMap<>();
		public JSONObject user;
		public String uid;
		public String sessionId;

		/** 参数值，缺省或客户端发来的 "null" 都当作没有 */
		public String p(String name) {
			String v = p.get(name);
			return v == null || v.equals("null") ? null : v;
		}

		public String p(String name, String def) {
			String v = p(name);
			return v == null || v.isEmpty() ? def : v;
		}

		public int i(String name, int def) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		public List<Upload> files(String field) {
			List<Upload> l = files.get(field);
			return l == null ? new ArrayList<Upload>() : l;
		}
	}

	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	interface Call {
		void run() throws Exception;
	}

	private final Map<String, Handler> routes = new HashMap<>();
	private final Map<String, Boolean> needSession = new HashMap<>();
	private final Map<String, Handler> gets = new HashMap<>();
	/** JSESSIONID -> 家长 id */
	final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Object[]> files = new HashMap<>();
	private final Set<String> nodes = new HashSet<>();
	private long nextId = 1000;

	// 学校录入的数据与运行中产生的数据
	public final Map<String, JSONObject> orgs = new LinkedHashMap<>();
	public final Map<String, JSONObject> classes = new LinkedHashMap<>();
	public final Map<String, JSONObject> teachers = new LinkedHashMap<>();
	public final Map<String, JSONObject> parents = new LinkedHashMap<>();
	public final Map<String, JSONObject> children = new LinkedHashMap<>();
	/** 成长记录 (spaceType 1) 与班级空间记录 (spaceType 2) */
	public final Map<String, JSONObject> items = new LinkedHashMap<>();
	public JSONArray relations = new JSONArray();
	public JSONObject app = new JSONObject();

	public final Account account;
	public final Growth growth;
	public final ClassSpace classSpace;
	public final Notices notices;
	public final Friends friends;

	/** HTTP 服务，127.0.0.1:8080 */
	private final NanoHTTPD http = new NanoHTTPD("127.0.0.1", 8080) {
		@Override
		public Response serve(IHTTPSession s) {
			return Backend.this.serve(s);
		}
	};

	private Backend() {
		account = new Account(this);
		growth = new Growth(this);
		classSpace = new ClassSpace(this);
		notices = new Notices(this);
		friends = new Friends(this);
	}

	/** 启动后端（只启动一次）：读种子数据，启动 XMPP 管理连接，再启动 HTTP */
	public static synchronized Backend start() {
		if (instance != null)
			return instance;
		try {
			Backend b = new Backend();
			b.loadSeed(new File("stubs/seed.json"));
			xmpp(() -> XmppAdmin.start());
			for (JSONObject u : b.parents.values()) {
				b.xmppAccount(u);
				b.ensureNode("parent_" + u.getString("id"));
			}
			for (String cid : b.classes.keySet())
				b.ensureNode("class_" + cid);
			b.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			instance = b;
			return b;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Backend get() {
		return instance;
	}

	void route(String path, boolean session, Handler h) {
		routes.put(path, h);
		needSession.put(path, session);
	}

	void routeGet(String path, Handler h) {
		gets.put(path, h);
	}

	// ---------------------------------------------------------------- HTTP

	private Response serve(IHTTPSession s) {
		String uri = s.getUri();
		if (!uri.startsWith(BASE + "/"))
			return text(Response.Status.NOT_FOUND, "not found");
		String path = uri.substring(BASE.length());
		try {
			Req r = new Req();
			if (s.getMethod() == Method.POST) {
				// 文本部分没有 charset 时 NanoHTTPD 按 ASCII 解码，这里补上 UTF-8
				String ct = s.getHeaders().get("content-type");
				if (ct != null && ct.startsWith("multipart/") && !ct.contains("charset"))
					s.getHeaders().put("content-type", ct + "; charset=UTF-8");
				Map<String, String> tmp = new HashMap<>();
				try {
					s.parseBody(tmp);
				} catch (NanoHTTPD.ResponseException e) {
					// 没有字段的表单只有结尾一行分隔符，NanoHTTPD 不收；按空表单处理
					if (!e.getMessage().contains("less than two boundary strings"))
						throw e;
				}
				readForm(s, tmp, r);
			} else {
				for (Map.Entry<String, List<String>> e : s.getParameters().entrySet())
					r.p.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
			}
			r.sessionId = cookie(s.getHeaders().get("cookie"));
			synchronized (this) {
				if (r.sessionId != null && sessions.containsKey(r.sessionId)) {
					r.uid = sessions.get(r.sessionId);
					r.user = parents.get(r.uid);
				}
				if (path.startsWith("/v1/tfs/"))
					return file(path.substring(8));
				Handler h = s.getMethod() == Method.GET ? gets.get(path) : null;
				if (h == null)
					h = routes.get(path);
				if (h == null)
					return text(Response.Status.NOT_FOUND, "no such action: " + path);
				if (Boolean.TRUE.equals(needSession.get(path)) && r.user == null)
					return text(Response.Status.UNAUTHORIZED, "{\"code\":\"401\",\"msg\":\"登录过期\"}");
				Object res = h.handle(r);
				if (res instanceof Response)
					return (Response) res;
				boolean cookie = res instanceof JSONObject && ((JSONObject) res).remove("_cookie") != null;
				// 同一个对象（如转发后共用的图片）出现两次时不能写成 $ref
				Response out = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json;charset=UTF-8",
						JSON.toJSONString(res, SerializerFeature.DisableCircularReferenceDetect));
				if (cookie)
					out.addHeader("Set-Cookie", "JSESSIONID=" + r.sessionId + "; Path=" + BASE);
				return out;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return text(Response.Status.INTERNAL_ERROR, "{\"code\":\"500\",\"msg\":\"" + e + "\"}");
		}
	}

	/** 把 NanoHTTPD 解析出的表单分成文本参数和文件；带 Content-Type 而无文件名的部分是文本 */
	private void readForm(IHTTPSession s, Map<String, String> tmp, Req r) throws Exception {
		Map<String, List<String>> ps = s.getParameters();
		for (Map.Entry<String, List<String>> e : ps.entrySet()) {
			String key = e.getKey();
			String v = e.getValue().isEmpty() ? null : e.getValue().get(0);
			String path = tmp.get(key);
			if (path == null) {
				r.p.put(key, v == null ? "" : v);
			} else if (v == null) {
				// 空的文本部分 NanoHTTPD 不存临时文件，路径为 ""
				r.p.put(key, path.isEmpty() ? "" : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
			} else {
				// 同名的多个文件被 NanoHTTPD 命名为 upload, upload1, upload2 ...
				String field = key.replaceAll("\\d+$", "");
				if (!ps.containsKey(field))
					field = key;
				Upload u = new Upload();
				u.field = field;
				u.order = key.equals(field) ? 0 : Integer.parseInt(key.substring(field.length()));
				u.name = v;
				u.data = Files.readAllBytes(new File(path).toPath());
				List<Upload> l = r.files.get(field);
				if (l == null)
					r.files.put(field, l = new ArrayList<>());
				l.add(u);
			}
		}
		for (List<Upload> l : r.files.values())
			l.sort((a, b) -> a.order - b.order);
	}

	private static String cookie(String header) {
		if (header == null)
			return null;
		for (String c : header.split(";")) {
			c = c.trim();
			if (c.startsWith("JSESSIONID="))
				return c.substring(11);
		}
		return null;
	}

	static Response text(Response.Status st, String body) {
		return NanoHTTPD.newFixedLengthResponse(st, "application/json;charset=UTF-8", body);
	}

	/** 新会话，回复时带上 Set-Cookie: JSESSIONID=...; */
	JSONObject newSession(Req r, String uid, JSONObject reply) {
		r.sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(r.sessionId, uid);
		reply.put("_cookie", true);
		return reply;
	}

	// ---------------------------------------------------------------- 文件

	/** 存一个文件，返回 Picture 的字段 (fileId, fileUrl, smallFileUrl, fileType, width, height) */
	JSONObject saveFile(Upload u, boolean video) {
		String type = video ? "video/mp4" : imageType(u.data);
		String id = id();
		files.put(id, new Object[] { u.data, type });
		JSONObject f = new JSONObject(true);
		f.put("id", id);
		f.put("fileId", id);
		f.put("fileUrl", id);
		f.put("fileType", type);
		f.put("fileName", u.name);
		f.put("smallFileUrl", "");
		if (!video) {
			f.put("tfsSmallUrl", IMG_URL + id + (type.equals("image/png") ? ".png" : type.equals("image/gif") ? ".gif" : ".jpg"));
			try {
				BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(u.data));
				if (img != null) {
					f.put("width", "" + img.getWidth());
					f.put("height", "" + img.getHeight());
					// 缩略图：最长边 200 像素的 JPEG
					double k = Math.min(1.0, 200.0 / Math.max(img.getWidth(), img.getHeight()));
					int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
					BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
					small.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ImageIO.write(small, "jpg", out);
					String sid = id();
					files.put(sid, new Object[] { out.toByteArray(), "image/jpeg" });
					f.put("smallFileUrl", sid);
					f.put("tfsSmallUrl", IMG_URL + sid + ".jpg");
				}
			} catch (Exception e) {
				// 读不出的图片没有缩略图，客户端改用原图
			}
		}
		return f;
	}

	static String imageType(byte[] d) {
		if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P')
			return "image/png";
		if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F')
			return "image/gif";
		return "image/jpeg";
	}

	/** GET /v1/tfs/<id>.<ext> */
	private Response file(String name) {
		int dot = name.lastIndexOf('.');
		Object[] f = files.get(dot < 0 ? name : name.substring(0, dot));
		if (f == null)
			return text(Response.Status.NOT_FOUND, "no file");
		byte[] d = (byte[]) f[0];
		return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, (String) f[1], new java.io.ByteArrayInputStream(d), d.length);
	}

	byte[] fileData(String id) {
		Object[] f = files.get(id);
		return f == null ? null : (byte[]) f[0];
	}

	String fileType(String id) {
		Object[] f = files.get(id);
		return f == null ? null : (String) f[1];
	}

	// ---------------------------------------------------------------- JSON 回复

	static JSONObject ok() {
		return ok("操作成功");
	}

	static JSONObject ok(String msg) {
		JSONObject o = new JSONObject(true);
		o.put("code", "100");
		o.put("msg", msg);
		return o;
	}

	static JSONObject fail(String msg) {
		JSONObject o = new JSONObject(true);
		o.put("code", "101");
		o.put("msg", msg);
		return o;
	}

	/** 列表回复；空列表的 msg 是客户端认的 "没有数据" */
	static JSONObject list(String key, Collection<?> l) {
		JSONObject o = ok(l.isEmpty() ? "没有数据" : "成功");
		o.put(key, l instanceof JSONArray ? l : new JSONArray(new ArrayList<Object>(l)));
		return o;
	}

	static JSONObject one(String key, Object v) {
		JSONArray a = new JSONArray();
		a.add(v);
		return list(key, a);
	}

	/** 第 pageNo 页（从 1 开始） */
	static <T> List<T> page(List<T> all, Req r, int defSize) {
		int size = Math.max(1, r.i("pageSize", defSize)), no = Math.max(1, r.i("pageNo", 1));
		int from = Math.min(all.size(), (no - 1) * size);
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
	}

	static String fmt(String pattern, long t) {
		return new SimpleDateFormat(pattern).format(t);
	}

	static long parse(String pattern, String s) {
		try {
			return new SimpleDateFormat(pattern).parse(s).getTime();
		} catch (Exception e) {
			return -1;
		}
	}

	/** 与客户端 DateUtils.getShowTime 相同的写法：刚刚 / N分钟前 / N小时前 / N天前 */
	static String showTime(long t) {
		long m = (System.currentTimeMillis() - t) / 60000;
		if (m < 5)
			return "刚刚";
		if (m < 60)
			return m + "分钟前";
		return m / 60 < 24 ? m / 60 + "小时前" : m / 60 / 24 + "天前";
	}

	synchronized String id() {
		return String.valueOf(nextId++);
	}

	static long now() {
		return System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- 共用的查询

	JSONObject parentByPhone(String phone) {
		for (JSONObject u : parents.values())
			if (u.getString("phone").equals(phone))
				return u;
		return null;
	}

	List<JSONObject> childrenOf(JSONObject parent) {
		List<JSONObject> l = new ArrayList<>();
		for (Object id : parent.getJSONArray("children"))
			if (children.containsKey(id))
				l.add(children.get(id));
		return l;
	}

	List<JSONObject> parentsOf(String childId) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject u : parents.values())
			if (u.getJSONArray("children").contains(childId))
				l.add(u);
		return l;
	}

	boolean isParentOf(String uid, String childId) {
		JSONObject u = parents.get(uid);
		return u != null && u.getJSONArray("children").contains(childId);
	}

	/** 家长在别人眼里的名字：第一个孩子的名字加称呼，如“乐乐妈妈” */
	String displayName(JSONObject u) {
		List<JSONObject> cs = childrenOf(u);
		String rel = u.getString("bbNamed");
		if (!cs.isEmpty() && rel != null && !rel.isEmpty())
			return childName(cs.get(0)) + rel;
		for (String k : new String[] { "nicky", "name" })
			if (u.getString(k) != null && !u.getString(k).isEmpty())
				return u.getString(k);
		return u.getString("phone");
	}

	static String childName(JSONObject c) {
		String n = c.getString("petName1");
		return n == null || n.isEmpty() ? c.getString("childrenName") : n;
	}

	/** 记录、评论里的用户；看的人自己显示为“我” */
	JSONObject userRef(String uid, String viewer) {
		JSONObject o = new JSONObject(true);
		if (uid == null)
			return null;
		o.put("userId", uid);
		o.put("id", uid);
		if (uid.startsWith("t")) {
			JSONObject t = teachers.get(uid.substring(1));
			o.put("displayName", t == null ? "老师" : t.getString("name"));
			o.put("userType", 2);
			o.put("sex", t == null ? 2 : t.getIntValue("sex"));
			return o;
		}
		JSONObject u = parents.get(uid);
		if (u == null)
			return o;
		o.put("displayName", uid.equals(viewer) ? "我" : displayName(u));
		o.put("username", u.getString("phone") + "_1");
		o.put("userType", 1);
		o.put("sex", u.getIntValue("sex"));
		o.put("imgUrl", u.getString("imgUrl"));
		o.put("imgSmallUrl", u.getString("imgSmallUrl"));
		o.put("imgType", u.getString("imgType"));
		return o;
	}

	/** 手机号只给本人和好友看全 */
	String phoneSeenBy(JSONObject u, String viewer) {
		String phone = u.getString("phone");
		if (u.getString("id").equals(viewer) || friends.isFriend(viewer, u.getString("id")) || phone.length() < 11)
			return phone;
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	String relationName(String code) {
		for (Object o : relations)
			if (((JSONObject) o).getString("code").equals(code))
				return ((JSONObject) o).getString("name");
		return null;
	}

	// ---------------------------------------------------------------- XMPP

	static void xmpp(Call c) {
		try {
			c.run();
		} catch (Throwable e) {
			System.err.println("backend: XMPP call failed: " + e);
		}
	}

	void xmppAccount(JSONObject u) {
		xmpp(() -> XmppAdmin.account(u.getString("phone") + "_1", u.getString("password").toLowerCase()));
	}

	void ensureNode(String node) {
		if (nodes.contains(node))
			return;
		try {
			XmppAdmin.ensureNode(node);
			nodes.add(node);
		} catch (Throwable e) {
			System.err.println("backend: node " + node + " not created: " + e);
		}
	}

	/** 推送到一个 pubsub 节点（通知、刷卡、空间动态） */
	void push(String node, String title, String messageID, String content, String type) {
		ensureNode(node);
		xmpp(() -> XmppAdmin.publish(node, title, messageID, content, type));
	}

	// ---------------------------------------------------------------- 种子数据

	private void loadSeed(File f) throws Exception {
		JSONObject s = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		long now = now();
		for (Object o : s.getJSONArray("orgs"))
			orgs.put(((JSONObject) o).getString("id"), (JSONObject) o);
		for (Object o : s.getJSONArray("classes"))
			classes.put(((JSONObject) o).getString("id"), (JSONObject) o);
		for (Object o : s.getJSONArray("teachers"))
			teachers.put(((JSONObject) o).getString("id"), (JSONObject) o);
		relations = s.getJSONArray("relations");
		app = s.getJSONObject("app");
		routeGet("/" + app.getString("url"), account::apk);
		for (Object o : s.getJSONArray("children")) {
			JSONObject c = (JSONObject) o;
			c.put("created", now - 30L * 86400000);
			children.put(c.getString("id"), c);
		}
		for (Object o : s.getJSONArray("parents")) {
			JSONObject u = (JSONObject) o;
			account.init(u);
			u.put("bbNamed", relationName(u.getString("relativeType")));
			u.put("identity", u.getString("bbNamed"));
			parents.put(u.getString("id"), u);
		}
		for (Object o : s.getJSONArray("classPosts")) {
			JSONObject p = (JSONObject) o;
			classSpace.addClassItem(p.getString("id"), p.getString("classId"), "t" + p.getString("teacherId"),
					p.getIntValue("itemType"), p.getString("content"), now - p.getLongValue("minutesAgo") * 60000);
		}
		for (Object o : s.getJSONArray("notices")) {
			JSONObject n = (JSONObject) o;
			n.put("time", now - n.getLongValue("minutesAgo") * 60000);
			notices.add(n);
		}
		for (Object o : s.getJSONArray("swipes")) {
			JSONObject w = (JSONObject) o;
			long day = parse("yyyy-MM-dd", fmt("yyyy-MM-dd", now - w.getLongValue("daysAgo") * 86400000));
			long t = day + parse("HH:mm", w.getString("time")) - parse("HH:mm", "00:00");
			growth.addSwipe(w.getString("childId"), "in".equals(w.getString("type")), t, w.getString("owner"), null);
		}
	}

	// ---------------------------------------------------------------- 测试用的入口

	/** 刷卡机刷了一次卡（in 入园 / out 离园），推送给孩子的家长；owner 为接送人，photo 为刷卡机拍的照片（JPEG/PNG 字节，可为 null） */
	public synchronized String swipeCard(String childId, boolean in, long time, String owner, byte[] photo) {
		return growth.swipe(childId, in, time, owner, photo);
	}

	/** 老师发一条通知 (messageType 1 通知, 2 投票; votes 为投票题目的 JSON 数组，可为 null; pictures 为附带的图片) */
	public synchronized String publishNotice(String classId, String teacherId, String title, String content,
			int messageType, String votes, byte[]... pictures) {
		List<Upload> files = new ArrayList<>();
		for (byte[] p : pictures) {
			Upload u = new Upload();
			u.data = p;
			files.add(u);
		}
		return notices.publish(classId, teacherId, title, content, messageType, votes, files);
	}

	/** 老师在班级空间发一条记录 (itemType 1 普通, 2 食谱, 3 课程) */
	public synchronized String postClassItem(String classId, String teacherId, int itemType, String content) {
		return classSpace.teacherPost(classId, teacherId, itemType, content);
	}

	/** 用手机号找家长（测试检查用） */
	public synchronized JSONObject parent(String phone) {
		return parentByPhone(phone);
	}
}
