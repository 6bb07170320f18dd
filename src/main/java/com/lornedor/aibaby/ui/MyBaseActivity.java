/*
 * Base activity for the app's screens. On create it sends the user to the login screen when no
 * user info is held, except on the login, splash and forgot-password screens. Each setContentView
 * call then builds the top bar and runs find(), optionally drawing under a translucent status bar.
 * The request overloads fill in defaults and meet in one method that starts an HtReqPostThread,
 * manages the progress dialog and treats result code "100" as success.
 */
package com.lornedor.aibaby.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.StringBean;
import com.lornedor.aibaby.model.net.HtReqUtils;
import com.lornedor.aibaby.ui.act.LogForgetPassActivity;
import com.lornedor.aibaby.ui.act.LoginActivity;
import com.lornedor.aibaby.ui.act.MainSplashActivity;

import fwork.base.BaseActivity;
import fwork.base.TopManager;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.DensityUtil;
import fwork.utils.PromptUtils;
import fwork.utils.StrUtils;

import java.util.List;
import java.util.Map;

public abstract class MyBaseActivity extends BaseActivity {
	public TopManager topManager;
	/**true则沉浸在状态栏内*/
	public boolean tranStatusBar = false;
	
	/**true没有登录则跳转登录页面*/
	protected boolean isGotoLogin = true;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These three screens are excluded so that reaching them without a user does not redirect
		// to login again.
		if (!(this instanceof LoginActivity) && !(this instanceof MainSplashActivity) && !(this instanceof LogForgetPassActivity)) {
			// isGotoLogin must already be false when this check runs for a screen to stay open
			// without login.
			if(isGotoLogin && Config.userInfo == null){
				finish();
				jump(LoginActivity.class);
			}
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// initTop looks up views in the new layout, so it must run after the content is set.
		initTop();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initTop();
	}

	private void initTop() {
		// tranStatusBar has to be set before setContentView, since it is read only here.
		if(tranStatusBar) {
			initViewData();
		}
		try {
			// If the layout lacks R.id.inTop or construction throws, the exception is swallowed
			// and topManager keeps its earlier value, null at first.
			topManager = new TopManager(mAct, findViewById(R.id.inTop));
		} catch (Exception e) {
		}
		// Subclass find() overrides run here, each time content is set.
		find();
	}
	
	@SuppressLint("InlinedApi")
	private void initViewData() {
		// Translucent status needs API 19; rlTopContent is then pushed down by the status bar
		// height so it does not sit under the bar.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			try {
				RelativeLayout rlTopContent = (RelativeLayout) getViewById(R.id.rlTopContent);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlTopContent.getLayoutParams();
				layoutParams.topMargin = DensityUtil.getStatusBarHeight(mAct);
				rlTopContent.setLayoutParams(layoutParams);
			} catch (Exception e) {
			}
		}
	}
	
	/**请求网络
	 * 
	 * @param param 只需要传参数和请求码
	 * @param clazz 要转换的实体类型
	 * @param liser 监听类
	 * @return*/
	public HtReqPostThread request(Map<String, Object> param, Class<? extends ResultBean> clazz, final OnReqBackListener liser) {
		// Defaults: progress dialog shown, request id 0, dialog dismissed on any outcome.
		return request(true, param, clazz, liser);
	}
	
	/**请求网络
	 * 
	 * @param showDlog true显示进度窗
	 * @param param 只需要传参数和请求码
	 * @param clazz 要转换的实体类型
	 * @param liser 监听类
	 * @return*/
	public HtReqPostThread request(boolean showDlog, Map<String, Object> param, Class<? extends ResultBean> clazz, final OnReqBackListener liser) {
		return request(0, showDlog, param, clazz, liser);
	}
	
	/**请求网络
	 * 
	 * @param reqId 请求码
	 * @param showDlog true显示进度窗
	 * @param param 只需要传参数和请求码
	 * @param clazz 要转换的实体类型
	 * @param liser 监听类
	 * @return*/
	public HtReqPostThread request(int reqId, boolean showDlog, Map<String, Object> param, final Class<? extends ResultBean> clazz, final OnReqBackListener liser) {
		return request(reqId, showDlog, true, param, clazz, liser);
	}
	
	/**请求网络
	 * 
	 * @param reqId 请求码
	 * @param showDlog true显示进度窗
	 * @param dismiss true无论成功失败都关闭进度窗
	 * @param param 只需要传参数和请求码
	 * @param clazz 要转换的实体类型
	 * @param liser 监听类
	 * @return*/
	public HtReqPostThread request(int reqId, final boolean showDlog, final boolean dismiss, final Map<String, Object> param, final Class<? extends ResultBean> clazz, final OnReqBackListener liser) {
		HtReq mHtReq = new HtReq();
		mHtReq.reqId = reqId;
		return request(mHtReq, showDlog, dismiss, param, clazz, liser);
	}
	
	/**请求网络
	 * 
	 * @param mHtReq 需要设置请求码，可以在这添加文件
	 * @param showDlog true显示进度窗
	 * @param dismiss true无论成功失败都关闭进度窗
	 * @param param 只需要传参数和请求码
	 * @param clazz 要转换的实体类型
	 * @param liser 监听类
	 * @return*/
	public HtReqPostThread request(HtReq mHtReq, final boolean showDlog, final boolean dismiss, Map<String, Object> param, final Class<? extends ResultBean> clazz, final OnReqBackListener liser) {
		// The given map replaces any params already on mHtReq.
		mHtReq.params = param;
		if(showDlog) show();
		// The application context is passed so the request does not hold this activity as its
		// context.
		HtReqPostThread postThread = HtReqUtils.req(mAct.getApplicationContext(), mHtReq, clazz, new HtCallBack() {
			@Override
			public void onSuccess(HtResp resp, int reqId) {
				if(dismiss) dismiss();
				ResultBean bean = (ResultBean) resp.bean;
				// With no listener, a response only dismisses the dialog; failure codes are not
				// prompted.
				if (liser != null) {
					// Only code "100" counts as success; any other code or a null bean shows the
					// failure prompt and passes the response to onReqFail.
					if(bean != null && "100".equals(bean.code)) {
						liser.onReqSuccess(reqId, bean);
						//若为空提示返回状态
						try {
							// The raw response is parsed again: if its data or bean field is a
							// JSON array with no items, e.g. "[]", bean.msg is toasted. Parse
							// errors, such as a non-array field, are ignored.
							StringBean stringBean = JSON.parseObject(resp.httpResponse, StringBean.class);
							String data = stringBean.getData();
							if(!StrUtils.isNull(data)) {
								List<String> ds = JSON.parseObject(data, new TypeReference<List<String>>(){});
								if(ds != null && ds.size() == 0) toast(bean.msg);
							}
							String bb = stringBean.getBean();
							if(!StrUtils.isNull(bb)) {
								List<String> ds = JSON.parseObject(bb, new TypeReference<List<String>>(){});
								if(ds != null && ds.size() == 0) toast(bean.msg);
							}
						} catch (Exception e) {
						}
					} else {
						PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
						liser.onReqFail(reqId, resp);
					}
				}
			}
			
			@Override
			public void onFail(HtResp resp, int reqId) {
				if(dismiss) dismiss();
				PromptUtils.onHtReqFail(mAct, clazz, resp);
				if (liser != null) {
					liser.onReqFail(reqId, null);
				}
			}
		});
		return postThread;
	}

	/**网络请求监听接口*/
	public abstract class OnReqBackListener {
		/**请求成功*/
		public abstract void onReqSuccess(int reqId, ResultBean res);
		/**请求成功，json字符串*/
		public void onReqSuccess(int reqId, String response) {}
		
		public void onReqFail(int reqId, HtResp res){}
	}
}
