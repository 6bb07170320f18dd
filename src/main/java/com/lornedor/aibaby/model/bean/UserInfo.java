/*
 * Describes a user in two roles, the logged-in account and a participant in records, comments and
 * chat. Only the fields each payload carries are filled, and the rest stay null or 0. Public
 * fields hold the current child, notification settings, phone numbers, counters and chat image
 * data. Private fields go through getters and setters. The current child is held apart from the
 * children list, and nodeIds lists the pubsub nodes to subscribe.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 用户信息。登录返回的当前用户，也用于记录、评论的用户和聊天消息的发送人("u")。
 * The logged-in user's id is id; users inside records, comments and chat payloads carry userId.
 */
public class UserInfo implements Serializable {
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized under the
	 * old id unreadable.
	 */
	private static final long serialVersionUID = -3360285640381094520L;
	/** 当前选中的孩子 */
	public UserChild babyInfo;
	/** 通知设置 */
	public InfomationNotifySetting setting;
	/** 默认手机号 */
	public String defaultPhone;
	/** 手机号 */
	public String phone;
	/**
	 * Stored apart from phone and defaultPhone; nothing here copies one into another.
	 */
	public String mobilephone;
	/** 备注 */
	public String remark;
	/** 登录名，也是聊天账号 */
	public String username;
	/** 新的好友请求数，数字字符串 */
	public String contactCount;
	/** 好友请求最后时间 */
	public String contactLastTime;
	/** 空间未读评论数 */
	public int spaceCommentCount;
	/** 空间消息最后时间 */
	public String spaceLastTime;
	/** 未激活数量 */
	public int inactiveCount;
	/** 聊天图片消息的文件信息 */
	public String fileType;
	/**
	 * Together with fileType these fields describe an image in a chat message; width and height
	 * are strings, so parse them before sizing a view.
	 */
	public String fileUrl;
	public String genre;
	public String smallFileUrl;
	public String width;
	public String height;

	/** 当前登录用户id */
	private String id;
	/** 用户id（记录、评论、聊天中的用户） */
	private String userId;
	/** 显示名称，当前用户为“我” */
	private String displayName;
	/** 昵称 */
	private String nicky;
	/** 姓名 */
	private String name;
	/** 真实姓名 */
	private String realName;
	/** 身份（与宝宝的关系） */
	private String identity;
	/** 宝宝称呼 */
	private String bbNamed;
	/** 宝宝id */
	private String bbId;
	/** 班级id */
	private String classId;
	/** 年龄 */
	private String age;
	/** 城市 */
	private String city;
	/** 邮箱 */
	private String email;
	/** QQ */
	private String qq;
	/** 微信 */
	private String weixin;
	/** 个性签名 */
	private String signature;
	/** 爱好 */
	private String faviorites;
	/** 性别 1：男；2：女 */
	private int sex;
	/** 用户类别 */
	private int userType;
	/** 头像全路径 */
	private String imgUrl;
	/** 头像全路径 小图 */
	private String imgSmallUrl;
	/** 头像类型 */
	private String imgType;
	/** 订阅的通知节点id，逗号分隔 */
	private String nodeIds;
	/** 孩子列表 */
	private List<UserChild> children;

	/**
	 * Filled for the logged-in user, while getUserId is the one filled for users inside records,
	 * comments and chat.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNicky() {
		return nicky;
	}

	public void setNicky(String nicky) {
		this.nicky = nicky;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getBbNamed() {
		return bbNamed;
	}

	public void setBbNamed(String bbNamed) {
		this.bbNamed = bbNamed;
	}

	public String getBbId() {
		return bbId;
	}

	public void setBbId(String bbId) {
		this.bbId = bbId;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getFaviorites() {
		return faviorites;
	}

	public void setFaviorites(String faviorites) {
		this.faviorites = faviorites;
	}

	/**
	 * Sex is an int code, where 1 is male and 2 is female, and 0 means the response had none.
	 */
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgSmallUrl() {
		return imgSmallUrl;
	}

	public void setImgSmallUrl(String imgSmallUrl) {
		this.imgSmallUrl = imgSmallUrl;
	}

	public String getImgType() {
		return imgType;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	/**
	 * Returned as one string; callers split it on commas themselves, so "a,b" gives two nodes.
	 */
	public String getNodeIds() {
		return nodeIds;
	}

	public void setNodeIds(String nodeIds) {
		this.nodeIds = nodeIds;
	}

	public List<UserChild> getChildren() {
		return children;
	}

	public void setChildren(List<UserChild> children) {
		this.children = children;
	}

	/**
	 * Returns the stored reference; changes made through it show wherever the same UserChild
	 * object is held.
	 */
	public UserChild getBabyInfo() {
		return babyInfo;
	}

	public void setBabyInfo(UserChild babyInfo) {
		this.babyInfo = babyInfo;
	}

	/**
	 * remark and username have getters but no setters; they are public fields assigned directly.
	 */
	public String getRemark() {
		return remark;
	}

	public String getUsername() {
		return username;
	}
}
