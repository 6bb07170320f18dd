/*
 * Shows toasts and one shared progress dialog, and maps failed HTTP responses to user messages or
 * a forced return to the login screen.
 */
package fwork.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.act.LoginActivity;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.AcManager;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;

public class PromptUtils {
	
	/**
	 * Built on the first showReqDlog call with that call's context and reused by every later call,
	 * whatever context they pass.
	 */
	private static Dialog mDlog;
	
	public static void showReqDlog(Context mAct){
		if(mDlog==null){
			ProgressBar bar = new ProgressBar(mAct);
			mDlog = new Dialog(mAct,R.style.MyDialog);
			mDlog.setContentView(bar);	
		}
		mDlog.show();
	}
  
	public static void disReqDlog() {
		if (mDlog != null && mDlog.isShowing()) {
			mDlog.dismiss();
		}
	}
 
    /**
     * handle the http request becomes failed 
     * 
     * @param context
     * @param clazz
     * @param resp
     */
    public static void onHtReqFail(Context context,Class<? extends ResultBean> clazz,HtResp resp){
    	// Checks run in order and only the first match acts: no response, 302 or 401, any other
    	// non-200 status, a missing bean when a class was expected, then the bean's own message; a
    	// 200 with no bean and a null clazz shows nothing.
    	if (resp == null) {
		    PromptUtils.toast(context, "服务器连接失败");
		} else if (resp.statusCode == 302 || resp.statusCode==401) {
		    // 302:登录过期
		    UserInfoUtils.onLogout(context);
		    PromptUtils.toast(context, "登录过期，请重新登录");
		    AcManager.clearAndFinsh();
		    Intent intent = new Intent(context, LoginActivity.class);
		    context.startActivity(intent);
		} else if (resp.statusCode != 200) {
		    PromptUtils.toast(context, "数据请求失败");
		} else if (resp.bean == null && clazz != null) {
		    toast(context, "数据解析失败");
		} else if (resp.bean != null) { 
		    ResultBean bean = (ResultBean) resp.bean;  
		    if (!TextUtils.isEmpty(bean.msg)) { 
				toast(context, bean.msg);
		    }
		}
    }
    
    public static void toast(Context context, String msg) {
    	Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

}
