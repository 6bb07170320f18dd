/*
 * Keeps a response's data and bean as plain strings instead of typed objects.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

/**
 * data and bean hold the raw JSON text of the response's "data"/"bean", for callers to parse.
 */
public class StringBean extends ResultBean {
	private static final long serialVersionUID = -1425563027185434671L;
	private String data;
	private String bean;

	/**
	 * Both fields stay null when the response omits them, so callers must check before parsing.
	 */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getBean() {
		return bean;
	}

	public void setBean(String bean) {
		this.bean = bean;
	}
}
