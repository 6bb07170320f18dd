/*
 * Runs the backend's own XMPP admin session and writes accounts straight into the server's file
 * store. start boots the server, writes the admin account with the MD5 hex of a fresh random
 * password, connects without TLS, logs in and binds pubsub on the pubsub subdomain. ensureNode,
 * publish and roster use that shared connection, so they need start to have run first, and all of
 * them are synchronized on the class.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * 后端自己的 XMPP 账号（prosody 配置里的 admins）：写 prosody 的 accounts 存储，建 pubsub 节点，发布通知。
 */
public class XmppAdmin {
	/** XMPP 域，等于应用的 xmppHost */
	public static final String HOST = "localhost";
	public static final String ADMIN = "admin";

	private static XMPPTCPConnection conn;
	private static PubSubManager pubsub;

	/** 启动 XMPP 服务器，建好后端自己的账号并登录（只做一次） */
	public static synchronized void start() throws Exception {
		if (conn != null && conn.isAuthenticated())
			return;
		XmppServer.start();
		String password = UUID.randomUUID().toString();
		account(ADMIN, StringUtils.encodeHex(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))));
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, XmppServer.PORT);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		conn = new XMPPTCPConnection(config);
		conn.connect();
		conn.login(ADMIN, password, "backend");
		pubsub = new PubSubManager(conn, "pubsub." + HOST);
	}

	/**
	 * 建立或更新账号：写 <data_path>/localhost/accounts/<name>.dat，内容 return {["md5"] = "<hex>"};
	 * 名字小写，[A-Za-z0-9] 以外的每个字节写成 %xx。先写临时文件再改名，prosody 不用重载。
	 */
	public static void account(String username, String md5hex) throws IOException {
		StringBuilder name = new StringBuilder();
		for (byte b : username.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)) {
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9')
				name.append((char) b);
			else
				name.append(String.format("%%%02x", b & 0xff));
		}
		File dir = new File(XmppServer.DATA, HOST + "/accounts");
		dir.mkdirs();
		File tmp = File.createTempFile("account", ".tmp", dir);
		Files.write(tmp.toPath(), ("return {[\"md5\"] = \"" + md5hex.toLowerCase(Locale.ROOT) + "\"};\n").getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), new File(dir, name + ".dat").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** 节点不存在就建：投递 payload，事件用 normal 消息，离线的订阅者之后可经 XEP-0013 取到 */
	public static synchronized void ensureNode(String nodeId) throws Exception {
		try {
			pubsub.getNode(nodeId);
			return;
		} catch (XMPPErrorException e) {
			if (!"item-not-found".equals(e.getXMPPError().getCondition()))
				throw e;
		}
		ConfigureForm form = new ConfigureForm(FormType.submit);
		form.setDeliverPayloads(true);
		FormField type = new FormField("pubsub#notification_type");
		type.addValue("normal");
		form.addField(type);
		pubsub.createNode(nodeId, form);
	}

	/** 发布一条通知：payload 里有 title、messageID、content、notifyMessageType（IMXmppService 按元素名读） */
	public static synchronized void publish(String nodeId, String title, String messageID, String content, String notifyMessageType) throws Exception {
		String xml = "<notice xmlns='urn:aibaby:notice'>" + el("title", title) + el("messageID", messageID)
				+ el("content", content) + el("notifyMessageType", notifyMessageType) + "</notice>";
		LeafNode node = pubsub.getNode(nodeId);
		node.send(new PayloadItem<SimplePayload>(null, nodeId, new SimplePayload("notice", "urn:aibaby:notice", xml)));
	}

	/** 把 contact（裸 JID 的名字部分）放进 user 的花名册：双向订阅，在 group 组里（prosody 的 mod_roster_admin） */
	public static synchronized void roster(String user, String contact, String name, String group) throws Exception {
		IQ iq = new IQ() {
			@Override
			public CharSequence getChildElementXML() {
				return "<item xmlns='urn:aibaby:roster' user='" + StringUtils.escapeForXML(user) + "' jid='"
						+ StringUtils.escapeForXML(contact + "@" + HOST) + "' name='" + StringUtils.escapeForXML(name)
						+ "' group='" + StringUtils.escapeForXML(group) + "'/>";
			}
		};
		iq.setType(IQ.Type.SET);
		iq.setTo(HOST);
		conn.createPacketCollectorAndSend(iq).nextResultOrThrow();
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + (value == null ? "" : StringUtils.escapeForXML(value)) + "</" + name + ">";
	}
}
