/*
 * Builds and sends HTTP POSTs, either URL-encoded forms or multipart uploads, and wraps the reply
 * in an HtResp. Both post paths build the body and then call sendRequest, which adds the session
 * cookie and client headers, applies the timeouts, and executes the request with a new client that
 * it closes afterwards. The shared responseHandler reads successful bodies as UTF-8 and saves any
 * JSESSIONID from Set-Cookie under the jsessionId key. The session id that is sent is the one read
 * in the constructor, so an instance uses that id for all its requests.
 */
package fwork.net008.http;

import android.content.Context;
import android.text.TextUtils;

import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.Prefer;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.client.methods.HttpRequestBaseHC4;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

    private static final String TAG = "HttpRequest";
    private static final String APPVERSION = "appversion";
    /**
     * Timeouts are in milliseconds, so each is 140 seconds.
     */
    private static final int CONN_REQ_OUT = 140000;// 请求超时
    private static final int CONN_TIME_OUT = 140000;// 服务器连接超时
    private static final int SOCK_TIME_OUT = 140000;// 传输超时
    private static final String CHARSET = "UTF-8";
    private Context context;
    /** 会话在创建请求时读取：退出登录先建好通知后台的请求再清会话，请求仍带着它 */
    private String sId;

    private static final String OSTYPE_STR = "client";
    private static final String OSTYPE = "1";

    public HttpRequest(Context context) {
        this.context = context;
        sId = UserInfoUtils.readPrefer(context, "jsessionId");
    }

    /**
     * Never returns null: a non-2xx reply keeps its real status and leaves httpResponse unset.
     */
    ResponseHandler<HtResp> responseHandler = new ResponseHandler<HtResp>() {

        @Override
        public HtResp handleResponse(HttpResponse response) throws ClientProtocolException,
                IOException {
            HtResp htResp = new HtResp();
            try {
                // EntityUtils.toString can throw ParseException; it is caught, and the HtResp is
                // returned with whatever status and body were set before the error.
                int status = response.getStatusLine().getStatusCode();
                htResp.statusCode = status;
                if (status >= 200 && status < 300) {
                    String strRes = EntityUtils.toString(response.getEntity(), CHARSET);
                    // Normalizing every 2xx to 200 lets callers test a single value; e.g. 204 is
                    // stored as 200.
                    htResp.statusCode = 200;
                    htResp.httpResponse = strRes;
                    try {
                        System.out.println("返回数据====" + strRes);
                        // A missing Set-Cookie header throws here and is caught, so the response
                        // is still returned. The value is cut from after the "JSESSIONID=" prefix
                        // up to the first ";", e.g. "JSESSIONID=abc; Path=/" gives "abc". It is
                        // stored as jsessionId for later requests to read.
                        String setCookie = response.getFirstHeader("Set-Cookie").getValue();
                        String JSESSIONID = setCookie.substring("JSESSIONID=".length(),
                                setCookie.indexOf(";"));
                        // 存储JSESSIONID
                        Prefer.getInstense(context).putString("jsessionId", JSESSIONID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return htResp;
        }
    };

    /**
     * params must not be null; EntityBuilder.setParameters turns the pairs into a URL-encoded form
     * body.
     */
    public HtResp post(HtReq req, Map<String, String> params) throws Exception {
        String url = req.url;
        HttpPostHC4 request = new HttpPostHC4(url);
        // 接收参数列表
        EntityBuilder entityBuilder = EntityBuilder.create();
        // 模拟表单
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        for (Entry<String, String> en : params.entrySet()) {
            String key = en.getKey();
            String value = en.getValue();
            NameValuePair pair = new BasicNameValuePair(key, value);
            parameters.add(pair);
        }
        HttpEntity httpEntity = entityBuilder.setParameters(parameters).build();
        // 表单设置参数
        request.setEntity(httpEntity);

        // sendRequest sets these headers again with the same values, and setHeader replaces rather
        // than duplicates them.
        request.setHeader(OSTYPE_STR, OSTYPE);
        // getPackageInfo can throw when the package name is not found, and that escapes as the
        // declared Exception.
        request.setHeader(
                APPVERSION,
                "android"
                        + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        HtResp htResp = sendRequest(request, req);
        return htResp;
    }

    public HtResp post(HtReq req, Map<String, String> params, Map<String, File> files, int type)
            throws Exception {
        // Same multipart upload without file lists.
        return post(req, params, files, null, type);
    }

    public HtResp post(HtReq req, Map<String, String> params, Map<String, File> files,
                       Map<String, List<File>> multiFiles, int type) throws Exception {
        String url = req.url;
        HttpPostHC4 request = new HttpPostHC4(url);
        // 创建实体的建造者对象
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

        // 普通参数
        if (params != null) {
            for (Entry<String, String> en : params.entrySet()) {
                String key = en.getKey();
                String value = en.getValue();
                // Each text part is declared text/plain in UTF-8, so the server decodes non-ASCII
                // values as UTF-8.
                entityBuilder.addTextBody(key, value, ContentType.create(
                        ContentType.TEXT_PLAIN.getMimeType(), CHARSET));
            }
        }

        // 文件
        String contentType = "";
        // One Content-Type applies to every file part: 2 gives video/mp4, while 1 and any other
        // value give image/jpeg.
        if (type == 1) { // 图片
            contentType = "image/jpeg";
        } else if (type == 2) { // 视频
            contentType = "video/mp4";
        } else {
            contentType = "image/jpeg";
        }
        if (files != null) {
            for (Entry<String, File> en : files.entrySet()) {
                String key = en.getKey();
                File value = en.getValue();
                // The part's filename is the file's own name, without its directory.
                entityBuilder.addBinaryBody(key, value, ContentType.create(contentType),
                        value.getName());
            }
        }
        if (multiFiles != null) {//多文件上传
            for (Entry<String, List<File>> en : multiFiles.entrySet()) {
                String key = en.getKey();
                List<File> value = en.getValue();
                // Each file in a list becomes its own part under the same field name, so a list of
                // three files yields three parts named key.
                for(File file : value){
                    entityBuilder.addBinaryBody(key, file, ContentType.create(contentType),
                            file.getName());
                }
            }
        }

        HttpEntity httpEntity = entityBuilder.build();
        request.setEntity(httpEntity);

        request.setHeader(OSTYPE_STR, OSTYPE);
        request.setHeader(
                APPVERSION,
                "android"
                        + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

        HtResp htResp = sendRequest(request, req);
        return htResp;
    }

    /**
     * Returns null when execution fails, because the exception is only printed; HtReqThread's
     * default parser then reports failure. An exception thrown by close() is not caught and
     * propagates.
     */
    private HtResp sendRequest(HttpRequestBaseHC4 request, HtReq req) throws Exception {
        // 设置请求和传输超时时间
        RequestConfig.Builder configBuilder = RequestConfig.copy(RequestConfig.DEFAULT)
                .setSocketTimeout(SOCK_TIME_OUT).setConnectTimeout(CONN_TIME_OUT)
                .setConnectionRequestTimeout(CONN_REQ_OUT);

        // No Cookie header is sent when the stored id is null or empty.
        if (!TextUtils.isEmpty(sId)) {
            request.setHeader("Cookie", "JSESSIONID=" + sId);
        }
        request.setHeader("ajax", "true");//标记该请求为ajax请求
        request.setHeader(OSTYPE_STR, OSTYPE);//客户端类型
        request.setHeader(
                APPVERSION,
                "android"
                        + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);//客户端版本
        RequestConfig requestConfig = configBuilder.build();
        request.setConfig(requestConfig);

        // A new client is created and closed for every request, so no connections are reused
        // between calls.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HtResp htResp = null;
        try {
            htResp = httpClient.execute(request, responseHandler);
            htResp.request = request;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.close();
        }
        return htResp;

    }
}
