/*
 * News notification settings for the user. Both flags use 0 for on and 1 for off.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

/**
 * 资讯消息设置
 * 
 */
public class InfomationNotifySetting implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 当前登录用id */
	public int id;
	/** 是否开启通知声音：是：0；否：1 */
	public String pushSound;
	/** 是否开启通知横幅：是：0；否：1 */
	public String pushPopup;
}
