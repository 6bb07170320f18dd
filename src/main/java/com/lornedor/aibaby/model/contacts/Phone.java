/*
 * An immutable pair of a phone number and its raw type value. Both are fixed by the constructor
 * and read through the two getters.
 */
package com.lornedor.aibaby.model.contacts;

/**
 * 联系人的一个电话号码
 */
public class Phone {
	/** 号码（已去掉空格和-） */
	private String number;
	/** 类型，通讯录 data2 原值 */
	private String type;

	public Phone(String number, String type) {
		this.number = number;
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}
}
