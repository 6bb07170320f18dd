/*
 * A code and name pair read from dictionary data. The no-arg constructor lets a mapper build an
 * instance and fill it through the setters, while the three-argument constructor also records a
 * type that no getter exposes.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

/**
 * 字典项（编码、名称），如与宝宝的关系、好友请求状态
 */
public class Dic implements Serializable {
	private static final long serialVersionUID = -4409870453960880736L;
	/** 编码 */
	private String code;
	/** 字典类型（只由构造函数设置，无人读取） */
	private String type;
	/** 名称 */
	private String name;

	/**
	 * Leaves code, type and name null until the setters run.
	 */
	public Dic() {
	}

	public Dic(String code, String type, String name) {
		this.code = code;
		this.type = type;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
