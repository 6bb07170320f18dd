/*
 * Receives request outcomes; subclasses must handle success, while failure is ignored unless
 * overridden.
 */
package fwork.net008.http;

import fwork.net008.bean.HtResp;

public abstract class HtCallBack {

	public abstract void onSuccess(HtResp htResp, int reqId);

	public void onFail(HtResp htResp, int reqId) {
	}
}
