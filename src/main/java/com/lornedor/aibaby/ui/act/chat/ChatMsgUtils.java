/*
 * Converts between the app's chat Message objects and XMPP packets whose body is JSON, with the
 * text under b and the sender's UserInfo under u. getMsg2Send and getImg2Send build such bodies
 * from the logged-in Config.userInfo. getMessageBean and getMsgOneBean parse incoming packets,
 * derive the sender and ids from the from address, and drop messages from the user or the user's
 * children. Both take the send time from an x extension's stamp through getMessageTime. offlinemsg
 * pulls stored offline messages, pairs each with its header time, converts them with getMsgOneBean
 * and then deletes them on the server. Parse failures end in a null Message rather than an
 * exception.
 */
package com.lornedor.aibaby.ui.act.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.FileUploadResultBean;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.chat.bean.Message;
import com.lornedor.aibaby.ui.act.chat.emoji.EmojiParser;

import fwork.utils.MessageUtils;
import fwork.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.offline.OfflineMessageHeader;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChatMsgUtils {
	public static String emojiBack(Context ctx,String cs) {
		EmojiParser parser = EmojiParser.getInstance(ctx);
		String s = parser.convertEmoji(cs);
		return s;
	}
	/**
	 * 过滤emoji 或者 其他非文字类型的字符
	 * @param cs
	 * @return String
	 */
	public static String emojiFilter(Context ctx,String cs) {
		EmojiParser parser = EmojiParser.getInstance(ctx);
		String s =parser.parseEmoji(cs);
		return s;
	}

	/**
	 * 查询消息  并在此处转化格式
	 * @param conn
	 * @return
	 */
	public static List<Message> offlinemsg(XMPPConnection conn){
		OfflineMessageManager offlineMessageManager = new OfflineMessageManager(conn);
		try {
			// The count is only logged, and a failure here does not stop the fetch.
			Log.e("离线消息个数====",String.valueOf(offlineMessageManager.getMessageCount()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned even when reading fails, so callers get an empty or partial list, never null.
		// Entries may be null where getMsgOneBean rejects a message.
		List<Message> mms = new ArrayList<Message>();
		try {
			ArrayList<org.jivesoftware.smack.packet.Message> it = (ArrayList<org.jivesoftware.smack.packet.Message>)
					offlineMessageManager.getMessages();
			ArrayList<OfflineMessageHeader> headers = (ArrayList<OfflineMessageHeader>) offlineMessageManager
					.getHeaders();
			Map<String, Long> ts = new HashMap<String, Long>();		// 存储时间 对应每一个单聊
			int size = headers.size();
			// Walking the headers backwards means that when one JID has several headers, the one
			// nearest the start of the list is written last and wins.
			for (int i = size-1; i >= 0; i--) {
				// 以下转换时间用的
				OfflineMessageHeader header = headers.get(i);
				String stamp = header.getStamp();
				// A stamp shaped yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyy-MM-dd HH:mm:ss.SSS and is
				// parsed in the device's default time zone. A fixed 28800000 ms is then added, so
				// map values are milliseconds.
				stamp = stamp.replace("T", " ").replace("Z", "");
				SimpleDateFormat date = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS", Locale.UK);
				long time = date.parse(stamp).getTime()+28800000;
				String jid = header.getJid();
				ts.put(jid, time);
			}
			for (org.jivesoftware.smack.packet.Message message : it) {
				Log.e("收到单聊离线消息","Received from 【" + message.getFrom() + "】 message: "
						+ message.getBody());
				// The lookup is keyed by the full from address, which must equal the header JID
				// exactly. A missing entry passes 0, so getMsgOneBean falls back to the packet's
				// own x stamp.
				Long time = ts.get(message.getFrom());
				if (time == null) {
					time = 0l;
				}
				mms.add(getMsgOneBean(message, time));
			}
			// Reached only after every message has been converted; an exception earlier skips
			// deletion and returns what was collected.
			offlineMessageManager.deleteMessages();
			return mms;
		} catch (Exception e) {
			Log.e("离线消息===", e.toString());
		}
		return mms;
	}



	/**
	 * 返回json数据
	 * @param username
	 * @param content
	 * @return String
	 */
	@SuppressWarnings("unchecked")
	public static String getMsg2Send(String username,String content) {
		// Produces {"b": content, "u": {...}}, the shape getMessageBean and getMsgOneBean parse.
		// Config.userInfo and its babyInfo must be non-null. displayName comes from babyInfo while
		// username comes from the argument, unlike getImg2Send.
		JSONObject jobj = new JSONObject();
		jobj.put("b", content);
		JSONObject user = new JSONObject();
		user.put("userId", Config.userInfo.getId());
		user.put("username", username);
		user.put("displayName", Config.userInfo.babyInfo.displayName);
		user.put("imgUrl", Config.userInfo.getImgUrl());
		user.put("imgType", Config.userInfo.getImgType());
		user.put("imgSmallUrl", Config.userInfo.getImgSmallUrl());
		user.put("userType", 1);
		user.put("sex", Config.userInfo.getSex());
		jobj.put("u", user);
		return jobj.toJSONString();
	}
	public static Message getMsgOneBean(org.jivesoftware.smack.packet.Message message) {
		// A zero time makes the full overload read the send time from the packet itself.
		return getMsgOneBean(message, 0l);
	}
	/**
	 * 解析离线消息 返回Message对象
	 * @param message
	 * @return
	 */
	public static Message getMsgOneBean(org.jivesoftware.smack.packet.Message message,long time) {
		// Returns null for an empty body, for a sender display name equal to the user's own, and
		// for any failure while splitting the from address.
		Message mm = null;
		String bb = message.getBody();
		if (StrUtils.isNull(bb)) {
			return mm;
		}else {
			bb = MessageUtils.dealMessage(bb);
			Log.e("家长单聊body", bb);
		}
		String body = bb,sender ="";
		UserInfo info = null;
		try {
			// A body that is not JSON with b and u keeps the processed text as content and an
			// empty sender, and the failure is silent.
			org.json.JSONObject jobj = new org.json.JSONObject(bb);
			body = jobj.getString("b");
			info = JSON.parseObject(jobj.getString("u"),UserInfo.class);
			sender = info.getDisplayName();
		} catch (Exception e1) {
		}

		// The part before '/' is cut at '@' to give mid, and the part of mid before the last '_'
		// becomes sName. For example, abc_12@host/res gives mid abc_12 and sName abc. A missing
		// '@' or '_' throws inside the try and yields null.
		String [] ss = message.getFrom().split("/");

		try {
			String mid = ss[0];
			mid = mid.substring(0,mid.indexOf("@"));
			String sName = mid.substring(0, mid.lastIndexOf("_"));
			if (TextUtils.isEmpty(sender)) {
				sender = sName;
			}
			// A sender ending in 1 followed by twelve digits loses those thirteen characters, e.g.
			// Tom1234567890123 becomes Tom.
			if (sender.matches("\\S*[1][\\d]{12}")) {
				sender = sender.substring(0, sender.length()-13);
			}

			// time is in milliseconds here. getMessageTime answers in seconds, hence the scaling,
			// and the Message receives seconds again as an int; without a stamp the time stays 0.
			if (time == 0) {
				time = getMessageTime(message, time) * 1000;
			}
			String senderid = mid;
			if(sender.equals(Config.userInfo.getDisplayName())){
				return mm;
			}
			// The leading 2 is the received msgtype that ChatMsgAdapter lays out on the left.
			mm = new Message(2, mid, sName, sender, senderid, body, 0, 0,(int)(time / 1000));
			mm.packageId = message.getPacketID();
			if (info != null) {
			// Only non-empty fields are copied, so missing ones keep the Message defaults. A
			// non-numeric genre is stored but leaves contype unchanged.
			if (!TextUtils.isEmpty(info.fileType)) {
				mm.fileType = info.fileType;
			}
			if (!TextUtils.isEmpty(info.fileUrl)) {
				mm.fileUrl = info.fileUrl;
			}
			if (!TextUtils.isEmpty(info.genre)) {
				mm.genre = info.genre;
				try {
					mm.setContype(Integer.parseInt(mm.genre));
				} catch (Exception e) {}
			}
			if (!TextUtils.isEmpty(info.smallFileUrl)) {
				mm.smallFileUrl = info.smallFileUrl;
			}
			if (!TextUtils.isEmpty(info.width)) {
				mm.width = info.width;
			}
			if (!TextUtils.isEmpty(info.height)) {
				mm.height = info.height;
			}
			}
			mm.setSenderinfo(info);
		} catch (Exception e) {
			Log.e("getMsgOneBean===", e.toString());
			mm = null;
		}
		return mm;
	}

	/**
	 *  解析xmpp返回的Message  返回Message对象
	 * @param message
	 * @return
	 */
	public static Message getMessageBean(org.jivesoftware.smack.packet.Message message) {
		// Differs from getMsgOneBean in several ways: '@' is optional, a missing JSON sender falls
		// back to the resource after '/', and messages from the user's children are dropped
		// instead of the user's own. In addition, time stays in seconds, and file fields are
		// copied even when empty, without width or height.
		Message mm = null;
		String body = message.getBody();
		if (StrUtils.isNull(body)) {
			return mm;
		}else {
			body = MessageUtils.dealMessage(body);
		}
		String con =body,sender="";
		UserInfo info = null;
		try {
			//  根据Message中的body填充发送人和聊天内容
			org.json.JSONObject jobj = new org.json.JSONObject(body);
			con =jobj.getString("b");
			info = JSON.parseObject(jobj.getString("u"), UserInfo.class);
			sender = info.getDisplayName();
		} catch (Exception e) {
			Log.e("getMessageBean==json", e.toString());
		}

		String [] split = message.getFrom().split("/");

		try {
			String mid = split[0];
			int index = mid.lastIndexOf("@");
			if (index!= -1) {
				mid = mid.substring(0, index);
			}
			String sName = mid.substring(0, mid.lastIndexOf("_"));

			if (TextUtils.isEmpty(sender)) {
				// With no '/' in the from address, split[1] throws, which yields null.
				sender = split[1];
			}
			if (sender.matches("\\S*[1][\\d]{12}")) {
				sender = sender.substring(0, sender.length()-13);
			}
			// Returning null here drops messages whose sender name matches one of the logged-in
			// user's children.
			if (Config.userInfo != null) {
				List<UserChild> children = Config.userInfo.getChildren();
				for (int i = 0; children != null && i < children.size(); i++) {
					if (sender.equals(children.get(i).getDisplayName())) {
						return null;
					}
				}
			}
			// 获取消息时间
			long time = 0l;
			// Stays 0 when the packet carries no parsable x stamp.
			time = getMessageTime(message, time);

			mm = new Message(2, mid, sName, sender, sender, con, 0, 0,time);
			mm.packageId = message.getPacketID();
			if (info != null) {
			mm.fileType = info.fileType;
			mm.fileUrl = info.fileUrl;
			mm.genre = info.genre;
			mm.smallFileUrl = info.smallFileUrl;
			try {
				mm.setContype(Integer.parseInt(info.genre));
			} catch (Exception e) {}
			}
			mm.setSenderinfo(info);
		} catch (Exception e) {
			Log.e("getMessageBean==消息", e.toString());
			mm = null;
		}
		return mm;
	}

	/**
	 * Reads each extension named x, prefixes an XML declaration, parses it and takes the root's
	 * stamp attribute; with several such extensions, the last one parsed wins. Any failure is
	 * logged, and the method returns the time passed in or a value set by an earlier extension.
	 */
	public static long getMessageTime(org.jivesoftware.smack.packet.Message message, long time) {
		try {
			// 获取消息时间
			Collection<PacketExtension> extensions = message.getExtensions();
			for (PacketExtension stamps : extensions) {

				String elementName = stamps.getElementName();
								//这个是获取消息的时间戳
				if (elementName.equals("x")) {

					//得到xml的对象
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					// 禁止DOCTYPE声明, 防止外部实体注入
					try {
						// Parsers lacking this feature throw ParserConfigurationException, which
						// is ignored so parsing continues without it.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException ignored) {
					}
					//创建document
					Document doc = null;
					Calendar.getInstance();
					//封装成doc方法
					DocumentBuilder builder = dbf.newDocumentBuilder();
					InputStream in_nocode = new ByteArrayInputStream(
							("<?xml version=\"1.0\" encoding=\"UTF-8\"?> " + stamps.toXML()).getBytes());

					doc = builder.parse(in_nocode);
					//获取到根节点
					Element root = doc.getDocumentElement();

					//获取到值
					String stamp_time = root.getAttribute("stamp");
					// A stamp shaped yyyyMMddTHH:mm:ss loses its T and is cut at fixed offsets
					// into yyyy-MM-dd HH:mm:ss. It is parsed in the device's default zone and
					// returned as epoch seconds plus a fixed 28800. Shorter stamps throw at
					// substring and are caught.
					stamp_time = stamp_time.replace("T", "");
					String year = stamp_time.substring(0, 4);
					String month = stamp_time.substring(4, 6);
					String date_str = stamp_time.substring(6, 8);
					String time_tem = stamp_time.substring(8);
					stamp_time = year + "-" + month + "-" + date_str + " "
							+ time_tem;
					SimpleDateFormat form = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date date = form.parse(stamp_time);

					time = date.getTime()/1000+28800;
				}
			}
		} catch (Exception e) {
			Log.e("getMessageBean==时间戳", e.toString());
		}
		return time;
	}

	// 将时间转换为时间戳
	public static String getTime(String user_time) {
		// Parses yyyyMMdd HH:mm:ss in the default zone and keeps the first ten digits of the
		// millisecond value, which for 13-digit values equals epoch seconds. Returns null when
		// parsing fails.
		String re_time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		try {
			Date d = sdf.parse(user_time);
			long l = d.getTime();
			String str = String.valueOf(l);
			re_time = str .substring(0, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return re_time;
	}

	/**发送图片或者其他文件
	 * @param filePath
	 * @param fileUploadResult
	 * @return
	 */
	public static String getImg2Send(String filePath, FileUploadResultBean.FileUploadResult fileUploadResult) {
		// Uses the same envelope as getMsg2Send with a fixed image body text and genre "2".
		// Receivers turn that genre into contype 2, which ChatMsgAdapter renders as a tappable
		// image. The upload result supplies the URLs, file type and dimensions.
		JSONObject jobj = new JSONObject();
		jobj.put("b", "图片");
		JSONObject user = new JSONObject();
		user.put("userId", Config.userInfo.getId());
		user.put("username", Config.userInfo.username);
		user.put("displayName", Config.userInfo.babyInfo.displayName);
		user.put("imgUrl", Config.userInfo.getImgUrl());
		user.put("imgType", Config.userInfo.getImgType());
		user.put("imgSmallUrl", Config.userInfo.getImgSmallUrl());
		user.put("userType", 1);
		user.put("sex", Config.userInfo.getSex());
		user.put("genre", "2");
		user.put("fileType", fileUploadResult.fileType);
		user.put("fileUrl", fileUploadResult.fileUrl);
		user.put("smallFileUrl", fileUploadResult.smallFileUrl);
		user.put("width", fileUploadResult.width);
		user.put("height", fileUploadResult.height);

		jobj.put("u", user);
		return jobj.toJSONString();
	}

}
