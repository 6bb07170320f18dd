/*
 * Starts HTTP requests for the framework's HtReqPostThread. Each builder method fills a fresh
 * parameter map, including the "url_action" path the request is routed by, and hands it to req.
 * req starts the thread and returns it.
 */
package com.lornedor.aibaby.model.net;

import android.content.Context;

import fwork.net008.base.BaseBean;
import fwork.net008.bean.HtReq;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;

import java.util.HashMap;

public class HtReqUtils {

	public static void clazzRecAll(Context context, int pageNo, int size, int classId, int type, Class<? extends BaseBean> clazz, HtCallBack back) {
		HtReq htReq = initHtReq();
		htReq.params.put("url_action", "/space/class-space-item!query.action");
		htReq.params.put("pageNo", pageNo);
		htReq.params.put("pageSize", size);
		htReq.params.put("classId", classId);
		// The page size is sent under both "pageSize" and "size".
		htReq.params.put("size", size);
		req(context, htReq, clazz, back);
	}
	
	private static HtReq initHtReq() {
		HtReq req = new HtReq();
		req.params = new HashMap<String, Object>();
		return req;
	}

	/**
	 * The thread is already started when returned, so the callback may fire before the caller uses
	 * the result.
	 */
	public static HtReqPostThread req(Context context, HtReq req, Class<? extends BaseBean> clazz, HtCallBack back) {
		HtReqPostThread postThread = new HtReqPostThread(context, req, clazz, back);
		postThread.start();
		return postThread;
	}
	
}
