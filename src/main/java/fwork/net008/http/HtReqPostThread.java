/*
 * Sends a request as a multipart POST carrying the text params, single files and file lists
 * gathered by the base class. The HttpRequest, and with it the session id, is fixed in the
 * constructor, so a session change after construction does not reach this request.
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

public class HtReqPostThread extends HtReqThread {

    Context context;
    HttpRequest httpRequest;

    public HtReqPostThread(Context context, HtReq mHtReq, Class<? extends BaseBean> clazz, HtCallBack callback) {
        super(mHtReq, clazz, callback, mHtReq.reqId);
        this.context = context;
        httpRequest = new HttpRequest(context);
    }

    public HtReqPostThread(Context context, HtReq mHtReq, Class<? extends BaseBean> clazz, HtParser mParser, HtCallBack callback) {
        super(mHtReq, clazz, mParser, callback, mHtReq.reqId);
        this.context = context;
        httpRequest = new HttpRequest(context);
    }

    @Override
    public HtResp doRequest(HtReq req, Map<String, String> params, Map<String, File> files, Map<String, List<File>> multiFiles) {
        HtResp htResp;
        try {
            // type was already set by the base constructor while it read Picture entries, and it
            // picks one Content-Type for every file part; any exception becomes a null response,
            // which the default parser reports as a failure.
            htResp = httpRequest.post(req, params, files, multiFiles, type);
        } catch (Exception e) {
            e.printStackTrace();
            htResp = null;
        }
        return htResp;
    }
}
