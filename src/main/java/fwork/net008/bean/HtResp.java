/*
 * Response holder; setCode returns this so the status code can be set within a chained expression.
 */
package fwork.net008.bean;

import fwork.net008.base.BaseBean;

import org.apache.http.client.methods.HttpRequestBaseHC4;

public class HtResp{
	
	public int statusCode;
	public HttpRequestBaseHC4 request;
	public BaseBean bean;
	public String httpResponse;
	
	
	public HtResp setCode(int code){
		this.statusCode=code;
		return this;
	}
	
	
	
}
