/*
 * A plain holder for one address-book contact: its id, display name and list of phone numbers. All
 * three are set through setters and stay null until set.
 */
package com.lornedor.aibaby.model.contacts;

import java.util.List;

/**
 * 手机通讯录联系人
 */
public class Contact {
	/** 联系人id */
	private String contactId;
	/** 姓名 */
	private String name;
	/** 电话号码 */
	private List<Phone> phones;

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Phone> getPhones() {
		return phones;
	}

	public void setPhones(List<Phone> phones) {
		this.phones = phones;
	}
}
