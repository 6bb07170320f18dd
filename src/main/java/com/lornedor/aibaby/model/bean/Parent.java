package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

/**
 * 家长信息
 * 
 */
public class Parent implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * enabled defaults to false until assigned.
	 */
	public int id;
	/** 手机号 */
	public String defaultPhone;
	/** 真实姓名 */
	public String realName;
	/** 头像全路径 */
	public String imgUrl;
	/** 头像id */
	public String tfsUrl;
	/** 头像类型0：男；1：女同用户表 */
	public String imgType;
	/** 头像全路径 小图 */
	public String imgSmallUrl;
	/** 头像id 小图 */
	public String tfsSmallUrl;
	public String jid;
	/** 是否开通app使用权限1为开通0为没有 */
	public boolean enabled = false;
	public int sex;
}
