/*
 * Request description; the no-argument constructor defaults url to NetData.serUrl, the other keeps
 * the url given.
 */
package fwork.net008.bean;

import fwork.net008.NetData;
import fwork.net008.base.BaseBean;

import java.util.Map;

public class HtReq{
	public int reqId;
	public String url;
	public Map<String, Object> params;
	public BaseBean bean;
	
	public HtReq() {
		url=NetData.serUrl;
	}
	public HtReq(String url) {
		this.url = url;
	}
}
