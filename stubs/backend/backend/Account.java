package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static backend.Backend.fail;
import static backend.Backend.now;
import static backend.Backend.ok;

/**
 * Backend area: login and session, register and password reset with SMS codes, the parent's
 * profile and account details, notification settings, feedback, devices and the update check.
 */
public class Account {

	private final Backend b;
	/** 手机号 -> {code, codeType, validated} */
	private final Map<String, JSONObject> codes = new HashMap<>();
	public final List<JSONObject> feedback = new ArrayList<>();
	public final List<JSONObject> devices = new ArrayList<>();
	private final Random random = new Random();

	Account(Backend b) {
		this.b = b;
		b.route("/ajax_login", false, this::ajaxLogin);
		b.route("/custom/custom!login.action", true, this::login);
		b.route("/custom/custom!logout.action", true, this::logout);
		b.route("/custom/custom!getCode.action", false, this::getCode);
		b.route("/custom/custom!validation.action", false, this::validation);
		b.route("/custom/custom!register.action", false, this::register);
		b.route("/custom/custom!resetpass.action", false, this::resetpass);
		b.route("/userdevice/user-device!create.action", true, this::device);
		b.route("/open/open-dic!load.action", false, r -> Backend.list("data", b.relations));
		b.route("/open/open!feedback.action", false, this::feedback);
		b.route("/space/space!accountInfo.action", true, this::accountInfo);
		b.route("/space/space!editAccountInfo.action", true, this::editAccountInfo);
		b.route("/space/space!editParentInfo.action", true, this::editParentInfo);
		b.route("/space/space!parentInfo.action", true, this::parentInfo);
		b.route("/custom/user-setting!save.action", true, this::setting);
		b.route("/app/app!checkUpdate.action", false, this::checkUpdate);
		b.routeGet("/space/space!showHead.action", this::showHead);
	}

	/** 新家长（种子或注册）的缺省字段 */
	public void init(JSONObject u) {
		if (u.getJSONArray("children") == null)
			u.put("children", new JSONArray());
		JSONObject set = new JSONObject(true);
		set.put("id", Integer.parseInt(u.getString("id")));
		set.put("pushSound", "1");
		set.put("pushPopup", "1");
		u.put("setting", set);
		u.put("remarks", new JSONObject());
		u.put("seen", new JSONObject());
		u.put("updated", now());
	}

	private Object ajaxLogin(Backend.Req r) {
		String name = r.p("j_username", "");
		JSONObject u = b.parentByPhone(name.endsWith("_1") ? name.substring(0, name.length() - 2) : name);
		if (u == null || !u.getString("password").equalsIgnoreCase(r.p("j_password", "")))
			return fail("用户名或密码错误");
		return b.newSession(r, u.getString("id"), ok("登录成功"));
	}

	private Object login(Backend.Req r) {
		devices.add(device(r.uid, r));
		JSONObject o = ok("登录成功");
		o.put("bean", userInfo(r.user, r.uid));
		return o;
	}

	private Object logout(Backend.Req r) {
		b.sessions.remove(r.sessionId);
		return ok("已退出");
	}

	private Object getCode(Backend.Req r) {
		String phone = r.p("model.defaultPhone", "");
		String type = r.p("codeType", "1");
		if (!phone.matches("1\\d{10}"))
			return fail("请输入正确的手机号");
		if (type.equals("1") && b.parentByPhone(phone) != null)
			return fail("该手机号已注册");
		if (type.equals("2") && b.parentByPhone(phone) == null)
			return fail("该手机号未注册");
		JSONObject c = new JSONObject();
		c.put("code", String.format("%06d", random.nextInt(1000000)));
		c.put("codeType", type);
		codes.put(phone, c);
		// 不发短信：needValidate 为 true 时客户端把 msg 里的验证码显示给用户
		JSONObject o = ok("验证码：" + c.getString("code"));
		o.put("needValidate", true);
		return o;
	}

	private Object validation(Backend.Req r) {
		JSONObject c = codes.get(r.p("defaultPhone", ""));
		if (c == null || !c.getString("code").equals(r.p("inputCode", "").trim()))
			return fail("验证码错误");
		c.put("validated", true);
		return ok("验证成功");
	}

	/** 已验证过验证码的手机号 */
	private boolean verified(String phone, String type) {
		JSONObject c = codes.get(phone);
		return c != null && c.getBooleanValue("validated") && c.getString("codeType").equals(type);
	}

	private Object register(Backend.Req r) {
		String phone = r.p("defaultPhone", "");
		if (b.parentByPhone(phone) != null)
			return fail("该手机号已注册");
		if (!verified(phone, "1"))
			return fail("请先验证手机号");
		String pass = r.p("model.password", "");
		if (!pass.matches("[0-9a-fA-F]{32}"))
			return fail("密码格式错误");
		JSONObject u = new JSONObject(true);
		u.put("id", b.id());
		u.put("phone", phone);
		u.put("password", pass.toLowerCase());
		init(u);
		String rel = r.p("relativeType");
		String relName = b.relationName(rel);
		u.put("relativeType", relName == null ? null : rel);
		u.put("bbNamed", relName != null ? relName : r.p("bbNamed"));
		u.put("identity", u.getString("bbNamed"));
		u.put("sex", relName == null ? 2 : relation(rel).getIntValue("sex"));
		b.parents.put(u.getString("id"), u);
		codes.remove(phone);
		b.xmppAccount(u);
		// 设备由客户端注册成功后另行调用 user-device!create 登记
		JSONObject o = ok("注册成功");
		o.put("bean", userInfo(u, u.getString("id")));
		return o;
	}

	private Object resetpass(Backend.Req r) {
		String phone = r.p("defaultPhone", "");
		JSONObject u = b.parentByPhone(phone);
		if (u == null)
			return fail("该手机号未注册");
		if (!verified(phone, "2"))
			return fail("请先验证手机号");
		String pass = r.p("model.password", "");
		if (!pass.matches("[0-9a-fA-F]{32}"))
			return fail("密码格式错误");
		u.put("password", pass.toLowerCase());
		codes.remove(phone);
		b.xmppAccount(u);
		JSONObject o = ok("密码已重置");
		o.put("bean", userInfo(u, u.getString("id")));
		return o;
	}

	private JSONObject relation(String code) {
		for (Object o : b.relations)
			if (((JSONObject) o).getString("code").equals(code))
				return (JSONObject) o;
		return null;
	}

	private JSONObject device(String uid, Backend.Req r) {
		JSONObject d = new JSONObject(true);
		d.put("userId", uid);
		for (String k : new String[] { "deviceOSType", "phoneNumber", "version_release", "version_sdk_int" })
			d.put(k, r.p(k));
		d.put("time", now());
		return d;
	}

	private Object device(Backend.Req r) {
		devices.add(device(r.uid, r));
		return ok();
	}

	private Object feedback(Backend.Req r) {
		String content = r.p("content", "").trim();
		if (content.isEmpty())
			return fail("请输入反馈内容");
		JSONObject f = new JSONObject(true);
		f.put("phone", r.p("phone"));
		f.put("content", content);
		f.put("userType", r.p("userType"));
		f.put("time", now());
		feedback.add(f);
		return ok("感谢您的反馈");
	}

	private Object accountInfo(Backend.Req r) {
		JSONObject a = new JSONObject(true);
		for (String k : new String[] { "email", "qq", "weixin" })
			a.put(k, r.user.getString(k) == null ? "" : r.user.getString(k));
		return Backend.one("data", a);
	}

	private Object editAccountInfo(Backend.Req r) {
		for (String k : new String[] { "qq", "weixin", "email" })
			if (r.p("model." + k) != null)
				r.user.put(k, r.p("model." + k));
		r.user.put("updated", now());
		return ok("保存成功");
	}

	private Object editParentInfo(Backend.Req r) {
		JSONObject u = r.user;
		if (!r.files("head").isEmpty()) {
			JSONObject f = b.saveFile(r.files("head").get(0), false);
			u.put("imgUrl", f.getString("fileUrl"));
			u.put("imgSmallUrl", f.getString("smallFileUrl"));
			u.put("imgType", f.getString("fileType"));
			u.put("updated", now());
			return Backend.one("data", f);
		}
		String other = r.p("userId");
		if (other != null && !other.isEmpty() && !other.equals(r.uid)) {
			// 给好友写备注，只有自己看得到
			if (!b.parents.containsKey(other))
				return fail("用户不存在");
			JSONObject m = new JSONObject();
			m.put("remark", r.p("remark", ""));
			m.put("time", now());
			u.getJSONObject("remarks").put(other, m);
			return ok("保存成功");
		}
		if (r.p("nickName") != null)
			u.put("nicky", r.p("nickName"));
		if (r.p("realName") != null) {
			u.put("realName", r.p("realName"));
			u.put("name", r.p("realName"));
		}
		String id = r.p("identity");
		if (id != null && b.relationName(id) != null) {
			u.put("relativeType", id);
			u.put("bbNamed", b.relationName(id));
			u.put("identity", b.relationName(id));
		}
		for (String k : new String[] { "age", "faviorites", "signature", "remark" })
			if (r.p(k) != null)
				u.put(k, r.p(k));
		if (r.p("sex") != null)
			u.put("sex", r.i("sex", u.getIntValue("sex")));
		for (String k : new String[] { "qq", "weixin", "email" })
			if (r.p("model." + k) != null)
				u.put(k, r.p("model." + k));
		u.put("updated", now());
		return ok("保存成功");
	}

	private Object parentInfo(Backend.Req r) {
		JSONObject u = b.parents.get(r.p("userId", r.uid));
		if (u == null)
			return fail("用户不存在");
		return Backend.one("data", userInfo(u, r.uid));
	}

	private Object setting(Backend.Req r) {
		JSONObject set = r.user.getJSONObject("setting");
		for (String k : new String[] { "pushSound", "pushPopup" })
			if (r.p(k) != null)
				set.put(k, r.p(k).equals("1") ? "1" : "0");
		return ok("设置已保存");
	}

	private Object checkUpdate(Backend.Req r) {
		JSONObject v = new JSONObject(true);
		v.put("versionCode", b.app.getIntValue("versionCode"));
		v.put("versionName", b.app.getString("versionName"));
		v.put("description", b.app.getString("description"));
		v.put("url", b.app.getString("url"));
		return Backend.one("data", v);
	}

	/** 安装包下载：带 Content-Length */
	Object apk(Backend.Req r) throws Exception {
		File f = new File(b.app.getString("apk"));
		if (!f.isFile())
			return Backend.text(NanoHTTPD.Response.Status.NOT_FOUND, "no apk");
		byte[] d = Files.readAllBytes(f.toPath());
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
				"application/vnd.android.package-archive", new java.io.ByteArrayInputStream(d), d.length);
	}

	/** 按手机号取家长头像 */
	private Object showHead(Backend.Req r) {
		JSONObject u = b.parentByPhone(r.p("phone", ""));
		byte[] d = u == null || u.getString("imgUrl") == null ? null : b.fileData(u.getString("imgUrl"));
		if (d == null)
			return Backend.text(NanoHTTPD.Response.Status.NOT_FOUND, "no head");
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, b.fileType(u.getString("imgUrl")),
				new java.io.ByteArrayInputStream(d), d.length);
	}

	/** 家长资料；给本人的是登录时客户端保存的完整 UserInfo */
	JSONObject userInfo(JSONObject u, String viewer) {
		String id = u.getString("id");
		boolean self = id.equals(viewer);
		JSONObject me = b.parents.get(viewer);
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("userId", id);
		o.put("username", u.getString("phone") + "_1");
		o.put("displayName", b.displayName(u));
		o.put("userType", 1);
		for (String k : new String[] { "nicky", "name", "realName", "identity", "bbNamed", "age", "city",
				"signature", "faviorites", "imgUrl", "imgSmallUrl", "imgType" })
			o.put(k, u.getString(k));
		o.put("sex", u.getIntValue("sex"));
		String phone = b.phoneSeenBy(u, viewer);
		o.put("defaultPhone", phone);
		o.put("phone", phone);
		o.put("mobilephone", phone);
		JSONObject rm = me == null ? null : me.getJSONObject("remarks").getJSONObject(id);
		o.put("remark", self ? u.getString("remark") : rm == null ? "" : rm.getString("remark"));
		JSONArray cs = new JSONArray();
		List<JSONObject> kids = b.childrenOf(u);
		for (JSONObject c : kids)
			cs.add(b.growth.childJson(c, u, viewer));
		o.put("children", cs);
		if (!self)
			return o;
		for (String k : new String[] { "email", "qq", "weixin" })
			o.put(k, u.getString(k));
		if (!kids.isEmpty()) {
			o.put("bbId", kids.get(0).getString("id"));
			o.put("classId", kids.get(0).getString("classId"));
		}
		Set<String> nodes = new LinkedHashSet<>();
		nodes.add("parent_" + id);
		for (JSONObject c : kids)
			if (c.getString("classId") != null)
				nodes.add("class_" + c.getString("classId"));
		for (String n : nodes)
			b.ensureNode(n);
		o.put("nodeIds", String.join(",", nodes));
		o.put("setting", u.getJSONObject("setting"));
		o.put("contactCount", "" + b.friends.pendingCount(id));
		o.put("contactLastTime", "" + now());
		long seenMsg = u.getJSONObject("seen").getLongValue("msg");
		int n = 0;
		for (JSONObject m : b.growth.messages(u, null, null))
			if (m.getLongValue("time") > seenMsg)
				n++;
		o.put("spaceCommentCount", n);
		o.put("spaceLastTime", seenMsg == 0 ? "" : Backend.fmt("yyyy-MM-dd HH:mm:ss", seenMsg));
		o.put("inactiveCount", u.getIntValue("inactiveCount"));
		return o;
	}
}
