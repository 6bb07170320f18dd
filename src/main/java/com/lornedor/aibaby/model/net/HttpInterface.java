/*
 * Builds HtReq objects with filled parameter maps but does not send them; callers pass the result
 * on to a request runner themselves.
 */
package com.lornedor.aibaby.model.net;

import fwork.net008.bean.HtReq;

import java.util.HashMap;

public class HttpInterface {

	/**
	 * Same paging keys as HtReqUtils.clazzRecAll, without a "url_action" entry.
	 */
	public static HtReq clazzRecAll(int pageNo, int size, int classId, int type) {
		HtReq htReq = initHtReq();
		htReq.params.put("pageNo", pageNo);
		htReq.params.put("pageSize", size);
		htReq.params.put("classId", classId);
		htReq.params.put("size", size);
		return htReq;
	}
	
	public static HtReq login(String user, String password) {
		HtReq htReq = initHtReq();
		htReq.params.put("", user);
		htReq.params.put("", password);
		return htReq;
	}

	private static HtReq initHtReq() {
		HtReq req = new HtReq();
		req.params = new HashMap<String, Object>();
		return req;
	}
}
