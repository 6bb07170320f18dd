/*
 * Basic info for a notice receiver: their own contact and avatar fields plus the linked mother,
 * father and child records.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

/**
 * 通知消息接受者基本信息(家长，老师)
 * 
 */
public class UnResponseList implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 家长id */
	public int id;
	/** 手机号 */
	public String defaultPhone;

	public Parent mother;

	public Parent father;

	/** 孩子信息 */
	public Child child;
	/** 真实姓名 */
	public String realName;
	/** 头像全路径 */
	public String imgUrl;
	/** 头像类型 0：男；1：女 */
	public String imgType;
	/** 头像全路径 小图 */
	public String imgSmallUrl;
	/**
	 * jid, enabled and sex sit beside the nested Parent records, which keep their own copies of
	 * these fields.
	 */
	public String jid;
	/** 是否开通app使用权限1为开通0为没有 */
	public boolean enabled;
	public int sex;

}
