/*
 * Signs a parent in with two server requests in a row, after checking the account and password
 * locally. First it posts to /ajax_login on its own HtReqPostStringThread. Only when that returns
 * code "100" does it send the full login through the base class's request(), with device details
 * added. The result then goes to UserInfoUtils before MainActivity opens. The last account tried
 * is kept in Prefer under "user_phone" and prefilled on the next visit. The register,
 * forgot-password and feedback buttons each forward whatever account text is currently typed.
 */
package com.lornedor.aibaby.ui.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.LoginBean;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.Prefer;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostStringThread;
import fwork.utils.DataUtils;
import fwork.utils.StrUtils;
import fwork.utils.VerifyCheck;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页
 *
 */

public class LoginActivity extends MyBaseActivity {


	/** 账号,密码, bt_question问题反馈,btnForget忘记密码 ,btnLogin登录*/
	private EditText etUser, etPass;
	private TextView bt_question;
	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main_login);
		topManager.init(false, "家长登录", -1, null);
		etUser = getViewById(R.id.etUser);
		etPass = getViewById(R.id.etPass);
		bt_question = getViewById(R.id.bt_question);
		// testPhone is written first and then replaced by the saved account whenever one exists,
		// so a previously used account always wins.
		etUser.setText(mApp.testPhone);
		String phone = Prefer.getInstense(mAct).getString("user_phone", "");
		if (!StrUtils.isNull(phone)) {
			etUser.setText(phone);
		}
	}

	@Override
	public void setListener() {
		super.setListener();
		// bt_question is not in this setClicker call; it is registered separately below with the
		// activity as its listener.
		setClicker(R.id.btnRegist, R.id.btnLogin, R.id.btnForget);
		bt_question.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRegist:// 新用户注册
			// Registration and forgot-password both open LogForgetPassActivity; the two intents
			// differ only in the BASE_INTENT_DATA true extra.
			Intent registIntent = new Intent(mAct, LogForgetPassActivity.class);
			// The account text is forwarded under the key "185" as typed, untrimmed and possibly
			// empty.
			registIntent.putExtra("185", etUser.getText().toString());
			registIntent.putExtra("BASE_INTENT_DATA", true);
			jump(registIntent);
			break;
		case R.id.btnForget:// 忘记密码
			Intent forgetIntent = new Intent(mAct, LogForgetPassActivity.class);
			forgetIntent.putExtra("185", etUser.getText().toString());
			jump(forgetIntent);
			break;
		case R.id.btnLogin:
			login();
			break;
		case R.id.bt_question:// 问题反馈
			Intent qintent = new Intent(mAct, FeedbackActivity.class);
			qintent.putExtra("185", etUser.getText().toString());
			jump(qintent);
			break;

		}
	}

	private void login() {
		// Only the account is trimmed; leading or trailing spaces in the password are kept and
		// hashed.
		String user = etUser.getText().toString().trim();
		String pass = etPass.getText().toString();

		// Checks run in order (empty account, account format, empty password); the first failure
		// shows a toast and stops before any request.
		if (isNull(user)) {
			toast("请输入账号");
			return;
		} else if (!VerifyCheck.isMobilePhoneVerify(user)) {
			toast("请输入1到100位账号");
			return;
		} else if (isNull(pass)) {
			toast("请输入密码");
			return;
		}
		// The account is saved before the network call, so it is prefilled next time even if the
		// login fails.
		Prefer.getInstense(mAct).putString("user_phone", user);
		Log.e("login", user);
		prepare(user, pass);
	}


	private void prepare(final String user, final String pass) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("url_action", "/ajax_login");
		// The account gets "_1" appended here only, e.g. 13800000000 is sent as 13800000000_1, and
		// the password is sent as its MD5 hash.
		map.put("j_username", user + "_1");
		map.put("j_password", DataUtils.md5(pass));
		HtReq req = new HtReq();
		req.reqId = 108;
		req.params = map;
		// Every failure branch below calls dismiss(); the success path leaves the progress shown
		// and moves straight on to the second request.
		show();

		new HtReqPostStringThread(mAct, req, ResultBean.class,
				new HtCallBack() {

					@Override
					public void onSuccess(HtResp htResp, int reqId) {
						// There are three outcomes: code "100" continues, another code means bad
						// credentials, and a missing or non-ResultBean body counts as a general
						// failure.
						if (htResp.bean != null
								&& htResp.bean instanceof ResultBean) {
							if ("100".equals(((ResultBean) htResp.bean).code)) {
								prepared2Login(user, pass);
							} else {
								dismiss();
								toast("用户名或密码错误");
							}
						}else {
							dismiss();
							toast("登录失败");
						}
					}

					@Override
					public void onFail(HtResp htResp, int reqId) {
						dismiss();
						toast("登录失败");
						super.onFail(htResp, reqId);
					}
				}).start();
	}

	private void prepared2Login(final String user, final String pass) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The second request sends the plain account without the "_1" suffix, userType "1" and the
		// same MD5 hash, plus the device model and OS version.
		params.put("url_action", "/custom/custom!login.action");
		params.put("model.defaultPhone", user);
		params.put("model.userType", "1");
		params.put("model.password", DataUtils.md5(pass));

		String device = android.os.Build.MODEL;
		String systemVersion = android.os.Build.VERSION.RELEASE;
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		params.put("deviceOSType", "Android " + device);
		params.put("version_release", systemVersion);
		params.put("version_sdk_int", sdkVersion);

		// Only success is overridden, so failures of this request fall to the default
		// OnReqBackListener handling.
		request(true, params, LoginBean.class, new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean result) {
				onLoginSuccess(result, user, pass);
			}
		});
	}

	private void onLoginSuccess(ResultBean result, String user, String pass) {
		// User info is stored before MainActivity opens, and finish() removes the login screen
		// from the back stack.
		UserInfoUtils.onLoginSuccess(mAct, result, user, pass);
		jump(MainActivity.class);
		finish();
	}

}
