package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

/**
 * 孩子信息
 * 
 */
public class Child implements Serializable {
	/**
	 * Changing this value breaks reading previously serialized Child objects.
	 */
	private static final long serialVersionUID = 1L;
	public int id;
	/** 真实姓名 */
	public String childrenName;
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
	/** 当前,1为当前,非当前为0。没值为0 */
	public boolean active;

	public int sex;
}
