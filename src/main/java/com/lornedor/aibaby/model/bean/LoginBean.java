/*
 * Response holder for login-type calls: bean carries one UserInfo and data a list of them, and
 * each stays null unless the response filled that key.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.util.List;

/**
 * 登录、注册、重置密码返回bean（当前用户），查看家长信息返回data（只用第一个）
 */
public class LoginBean extends ResultBean {
	private static final long serialVersionUID = 2093376425093615733L;
	private UserInfo bean;
	private List<UserInfo> data;

	public UserInfo getBean() {
		return bean;
	}

	public void setBean(UserInfo bean) {
		this.bean = bean;
	}

	public List<UserInfo> getData() {
		return data;
	}

	public void setData(List<UserInfo> data) {
		this.data = data;
	}
}
