/*
 * Response listing attendance days, one QuerySwipCard per day in bean.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.util.List;

public class QuerySwipCardBean extends ResultBean {
	private static final long serialVersionUID = 1L;
	public List<QuerySwipCard> bean;
}
