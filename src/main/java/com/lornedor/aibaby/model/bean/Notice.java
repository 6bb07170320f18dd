/*
 * Describes one notice or vote. Server fields go through getters and setters, while the public
 * flags fromUserName, isLock and isResponse are read directly. A two-argument constructor builds a
 * minimal notice from a pushed title and content and leaves every other field at its default.
 * Fields declared below the methods are still set up before any constructor body runs, so the
 * assignments in the constructors are valid.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 通知内容
 */
public class Notice implements Serializable {
	private static final long serialVersionUID = -5175520919960436618L;
	/** 发布人 */
	public String fromUserName;
	/** 是否锁定 */
	public int isLock;
	/** 是否需要回执 */
	public int isResponse;
	/** 是否已结束 */
	private int isFinish;
	/** 机构id */
	private String orgId;
	/** 创建时间 */
	private String createTime;

	/**
	 * Leaves every field null or 0, for a mapper to fill through the setters.
	 */
	public Notice() {
	}

	/**
	 * From a pushed notice: its title and content.
	 */
	public Notice(String title, String content) {
		// Only messageName and content are set, so id stays null and messageType stays 0, which is
		// neither 1 nor 2.
		this.messageName = title;
		this.content = content;
	}

	/**
	 * An int flag, compared as a number rather than tested as a boolean.
	 */
	public int getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	/**
	 * createTime can be set here but has no getter in this class.
	 */
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	/** 通知id */
	private String id;
	/** 标题 */
	private String messageName;
	/** 内容 */
	private String content;
	/** 类型 1：通知；2：投票 */
	private int messageType;
	/** 通知时间 */
	private String notifytime;
	/** 时间戳 */
	private int timestamp;
	/** 附件图片 */
	private List<Picture> userPicFiles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessageName() {
		return messageName;
	}

	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getNotifytime() {
		return notifytime;
	}

	public void setNotifytime(String notifytime) {
		this.notifytime = notifytime;
	}

	/**
	 * An int value as delivered; nothing here converts or compares it.
	 */
	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Null unless the response or a caller set attachments; check before iterating.
	 */
	public List<Picture> getUserPicFiles() {
		return userPicFiles;
	}

	public void setUserPicFiles(List<Picture> userPicFiles) {
		this.userPicFiles = userPicFiles;
	}

}
