/*
 * Sends a request as a plain URL-encoded form POST and ignores the file maps that the base class
 * collected. A new HttpRequest is built inside doRequest, so the stored session id is read when
 * the request runs, not when this object is created. Any exception from the post is printed and
 * turned into a null response, which the base class's default parser reports as a failure.
 */
package fwork.net008.http;

import android.content.Context;

import fwork.net008.base.BaseBean;
import fwork.net008.base.HtParser;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HtReqPostStringThread extends HtReqThread {

    Context context;

    public HtReqPostStringThread(Context context, HtReq mHtReq, Class<? extends BaseBean> clazz, HtCallBack callback) {
        super(mHtReq, clazz, callback, mHtReq.reqId);
        this.context = context;
    }

    public HtReqPostStringThread(Context context, HtReq mHtReq, Class<? extends BaseBean> clazz, HtParser mParser, HtCallBack callback) {
        super(mHtReq, clazz, mParser, callback, mHtReq.reqId);
        this.context = context;
    }

    @Override
    public HtResp doRequest(HtReq req, Map<String, String> params, Map<String, File> files, Map<String, List<File>> multiFiles) {
        HttpRequest httpRequest = new HttpRequest(context);
        HtResp htResp;
        try {
            htResp = httpRequest.post(req, params);
        } catch (Exception e) {
            e.printStackTrace();
            htResp = null;
        }
        return htResp;
    }
}
