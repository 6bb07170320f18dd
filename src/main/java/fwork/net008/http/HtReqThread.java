/*
 * Prepares and runs one server request and delivers its parsed result. The constructor splits the
 * request's params into text values, existing single files and file lists, and may append a
 * url_action suffix to the URL; requestServer then calls the subclass's doRequest and hands the
 * response to the parser. When no parser is supplied, a non-null bean class installs a default
 * parser that posts its work to a Handler, so the JSON decoding and the callback run on the thread
 * that built this object, which needs a Looper.
 */
package fwork.net008.http;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.model.bean.Picture;

import fwork.net008.base.BaseBean;
import fwork.net008.base.HtParser;
import fwork.net008.base.HtThread;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class HtReqThread extends HtThread {

    private int reqId;
    private Map<String, String> params = new HashMap<String, String>();
    private Map<String, File> files = new HashMap<String, File>();
    private Map<String, List<File>> multiFiles = new HashMap<String, List<File>>();
    /**
     * Overwritten by each Picture that initParams meets, so the last one wins; subclasses use it
     * to pick the upload Content-Type.
     */
    protected int type = 1;// 图片类型
    private HtParser mParser;
    private HtReq mHtReq;
    private HtCallBack mCallback;
    private Class<? extends BaseBean> clazz;
    private Handler mHandler;
    public HtResp htResp;

    public HtReqThread(HtReq mHtReq, Class<? extends BaseBean> clazz, HtParser mParser,
                       HtCallBack callback, int reqId) {
        init(mHtReq, clazz, mParser, callback, reqId);
    }

    public HtReqThread(HtReq mHtReq, Class<? extends BaseBean> clazz, HtCallBack callback,
                       int reqId) {
        this.mHtReq = mHtReq;
        this.mCallback = callback;
        this.clazz = clazz;
        this.reqId = reqId;
        // Passing a null parser lets init install the default Handler-based parser when clazz is
        // given.
        init(mHtReq, clazz, null, callback, reqId);
    }

    @Override
    public void requestServer() {
        htResp = doRequest(mHtReq, params, files, multiFiles);
        // With a caller-supplied parser, this class never invokes the stored callback; with
        // neither a parser nor a class, the response is only kept in htResp.
        if (mParser != null) {
            mParser.parseObject(htResp);
        }
    }

    private void init(HtReq mHtReq, Class<? extends BaseBean> clazz, HtParser mParser,
                      HtCallBack callback, int reqId) {
        this.reqId = reqId;
        this.mHtReq = mHtReq;
        this.mParser = mParser;
        this.mCallback = callback;
        this.clazz = clazz;
        if (mHtReq.params != null) {
            initParams();
        }
        if (mParser == null && clazz != null) {
            initParser();
        }
        // new Handler() binds to the constructing thread's Looper and throws if that thread has
        // none.
        mHandler = new Handler();
    }

    /**
     * 初始化请求参数
     */
    private void initParams() {
        Set<Entry<String, Object>> set = mHtReq.params.entrySet();
        for (Entry<String, Object> en : set) {
            String key = en.getKey();
            Object value = en.getValue();
            if (value instanceof File) {
                if (((File) value).exists()) {
                    files.put(key, (File) value);
                }
            } else if (value instanceof List) {
                try {
                    List<Object> ps = (List<Object>) value;// 强转
                    List<File> fs = new ArrayList<File>();
                    for (Object obj : ps) {
                        if (obj instanceof Picture) {
                            Picture picture = (Picture) obj;
                            String locAddress = "";
                            type = picture.type;
                            if (picture.type == 1) {
                                locAddress = picture.getLocAddress();
                            } else if (picture.type == 2) {
                                locAddress = picture.videoLocAddress;
                            }
                            // A Picture of any other type leaves the path empty, and that File
                            // does not exist, so it is dropped; list items that are neither
                            // Picture nor File are ignored.
                            File f = new File(locAddress);
                            if (f.exists()) {
                                fs.add(f);
                            }
                        } else if (obj instanceof File) {
                            if (((File) obj).exists()) {
                                fs.add((File) obj);
                            }
                        }
                    }

                    multiFiles.put(key, fs);
                } catch (Exception e) {

                    // On failure the whole key is skipped and nothing is put into multiFiles for
                    // it.
                    Log.e("文件上传====", e.toString());
                }

            } else {
                // Any other value becomes its string form, so a null value is sent as "null".
                params.put(key, value + "");
            }
        }

        // The url_action entry is never sent as a parameter; it extends the shared HtReq's URL in
        // place, e.g. url "base" with url_action "/save" becomes "base/save".
        String action = params.remove("url_action");// 扩展请求地址
        if (!TextUtils.isEmpty(action)) {
            mHtReq.url += action;
        }
    }

    /**
     * 初始化Bean解析器
     */
    private void initParser() {
        mParser = new HtParser() {// 匿名内部类

            @Override
            public void parseObject(final HtResp htResp) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        parseBean(htResp);
                    }
                });
            }
        };
    }

    /**
     * 解析BaseBean
     *
     * @param htResp
     */
    private void parseBean(final HtResp htResp) {
        if (htResp != null) {
            // HttpRequest rewrites any 2xx status to 200, so a 201 reply, for example, also
            // reaches parsing here.
            if (htResp.statusCode == 200) {
                try {
                    BaseBean baseBean = JSON.parseObject(htResp.httpResponse, clazz);
                    htResp.bean = baseBean;
                } catch (Exception e) {
                    // A body that fastjson cannot map to clazz counts as a failure, and
                    // onSuccessReq is skipped.
                    onFailReq(htResp);
                    return;
                }
                onSuccessReq(htResp);
            } else {
                onFailReq(htResp);
            }
        } else {
            onFailReq(htResp);
        }
    }

    /**
     * 成功回调
     *
     * @param htResp
     */
    private void onSuccessReq(HtResp htResp) {
        if (mCallback != null) {
            mCallback.onSuccess(htResp, this.reqId);
        }
    }

    /**
     * 失败回调
     *
     * @param resp
     */
    private void onFailReq(HtResp resp) {
        if (mCallback != null) {
            mCallback.onFail(htResp, this.reqId);
        }
    }

    /**
     * 执行请求
     */
    public abstract HtResp doRequest(HtReq req, Map<String, String> params,
                                     Map<String, File> files, Map<String, List<File>> multiFiles);

}
