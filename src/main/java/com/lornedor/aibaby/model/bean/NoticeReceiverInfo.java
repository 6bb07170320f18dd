/*
 * Holds one recipient's state for a notice: the receipt id, read and response flags, creation time
 * in milliseconds with its display text, and the id of the response statistics. It implements
 * BaseBean, so subclasses inherit these fields and accessors together.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.base.BaseBean;

/**
 * 通知的接收信息（NoticeBean.NoticeInfo 的父类）
 */
public class NoticeReceiverInfo implements BaseBean {
	/**
	 * Serialization id; subclasses that add fields declare their own.
	 */
	private static final long serialVersionUID = 7421873961206253312L;
	/** 接收记录id */
	private String id;
	/** 是否已读 */
	private int isRead;
	/** 是否已回执 */
	private int isResponse;
	/** 创建时间，毫秒 */
	private long createTime;
	/** 显示时间 */
	private String showTime;
	/** 回执统计id */
	private String responseStatId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * isRead and isResponse are int flags, so callers compare them with numbers instead of testing
	 * a boolean.
	 */
	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getIsResponse() {
		return isResponse;
	}

	public void setIsResponse(int isResponse) {
		this.isResponse = isResponse;
	}

	/**
	 * Milliseconds as a long, fit for ordering, while showTime is the matching display string.
	 */
	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	/**
	 * Links this receipt to the statistics entry for responses; null when none was sent.
	 */
	public String getResponseStatId() {
		return responseStatId;
	}

	public void setResponseStatId(String responseStatId) {
		this.responseStatId = responseStatId;
	}

}
