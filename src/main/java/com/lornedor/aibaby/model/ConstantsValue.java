/*
 * Keys and fixed values shared across the app: preference keys, SDK identifiers, chat room
 * suffixes and a message timeout, plus a lookup of the saved session id.
 */
package com.lornedor.aibaby.model;

import android.content.Context;
import android.text.TextUtils;

import fwork.Prefer;

public class ConstantsValue {
	/** 微信 AppID */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/** 微博 AppKey */
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	/** XmlCache 对应文件名称 */
	public static final String CACHE_PREFER = "cache_prefer_xml";
	public static final String CACHE_PREFER_ASK_RESAON = "cache_ask_resaon";
	public static final String IS_FIRST = "is_first_o";

	public static final String REDIRECT_URL = "http://www.sina.com";// 微博回调地址
	// 应用申请的SCOPE权限
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write," + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	/** 保存家长或老师session_id */
	public static final String JSESSIONID = "jsessionId";
	public static final String REMEMBER_PASS = "remember_pass";
	public static final String USER_INFO = "user_info";
	/** 登录的家长绑定的班级id */
	public static final String USER_CLASS_ID = "user_info_class_id";
	/** 登录的家长绑定的宝宝id */
	public static final String USER_BABY_ID = "user_info_baby_id";
	/** 记住验证码 */
	public static final String VERIFY_CODE_TIME = "verify_code_time";
	/** 每个群对应的群id的key在preference中所对应的键值 */
	public static final String GROUP_ID = "group_id";
	/** 老师登录后对应的teacherId */
	public static final String TEACHER_ID = "teacher_id";
	public static final String HOME_HEAD_BG_PIC = "home_head_bg_pic";
	/** 请假页面跳转类别：从请假记录页面:1,从记录是→请假页面:0 */
	public static final String JUMP_V_CODE = "jump_v_code";
	/** 用户登录输入的手机号码 */
	public static final String USER_PHONE = "user_phone";
	/**
	 * Not final, because the static block below may prefix it with the user's phone.
	 */
	public static String GROUP_CHAT_HISTORY_TIME = "groupChatHistoryTime";
	public static final String roomExt = "@conference.";
	public static final String roomExtLast = "im.example";

	/**
	 * Mutable, so other code can change the timeout at run time; no unit is given here.
	 */
	public static int maxMessageTimedOut = 30;// 消息等待超时时间
	
	
	static {
		// Runs once, when the class is first loaded, so the key gets the phone prefix only if
		// Config.userInfo was already set by then. For phone 123 the key becomes
		// 123_groupChatHistoryTime. A later login does not run this again.
		if (Config.userInfo != null && !TextUtils.isEmpty(Config.userInfo.defaultPhone))
			GROUP_CHAT_HISTORY_TIME = new StringBuilder(Config.userInfo.defaultPhone).append("_").append(GROUP_CHAT_HISTORY_TIME).toString();
	}
	
	public static String getSession(Context context) {
		// Reads the stored session id from the Prefer store under the jsessionId key, and returns
		// an empty string when none was saved.
		return Prefer.getInstense(context).getString(JSESSIONID, "");
	}

	
}
