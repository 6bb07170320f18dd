/*
 * Settings screen whose buttons open account, about, help, feedback, notification and password
 * screens, check for updates, and log out. update asks the server for the latest version and hands
 * a differing version to downloadFile. logout confirms with a dialog, then notifies the server,
 * closes the activity stack, opens login and clears local session and push state, in that order.
 */
package com.lornedor.aibaby.ui.act.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.push.PubSubUtilsFinal;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.StringBean;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.FeedbackActivity;
import com.lornedor.aibaby.ui.act.LogForgetPassActivity;
import com.lornedor.aibaby.ui.act.LoginActivity;
import com.lornedor.aibaby.ui.act.MainNavActivity;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.AcManager;
import fwork.net008.NetData;
import fwork.net008.bean.ResultBean;
import fwork.view.NotifyDownload;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreSettingActivity extends MyBaseActivity{

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_mine_setting);
		topManager.init("设置");
		// 版本升级推送从主页带着消息id(DATA)进来时，直接检查更新
		if (getIntent().hasExtra(DATA)) update();

	}



	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnAccount,R.id.btnAbout,R.id.btnAlarm,R.id.btnTextSize,R.id.btnBlackList,R.id.btnWifiLoad,
				R.id.btnHelp,R.id.btnLogout,R.id.btnUpdate,R.id.btn_question,R.id.btn_info_notify,R.id.btn_forget_pass);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnAccount:// 我的账户
			jump(MoreMyAccountActivity.class);
			break;

		case R.id.btnAbout:
			jump(MoreAboutActivity.class);
			break;
		case R.id.btnUpdate:
			update();
			break;
		case R.id.btnHelp:
			jumpData(MainNavActivity.class,true);
			break;
		case R.id.btn_question:{
			Intent feedbackIntent = new Intent(mAct,FeedbackActivity.class);
			// Prefills the phone number under the extra key "185" only when a non-empty default
			// phone is known; the password-reset branch below does the same.
			if(Config.userInfo!=null && !TextUtils.isEmpty(Config.userInfo.defaultPhone)){
				feedbackIntent.putExtra("185", Config.userInfo.defaultPhone);
			}
			jump(feedbackIntent);
			break;
		}
			case R.id.btn_info_notify:{
				Intent intent = new Intent(mAct,InfoNotifySetting.class);
				jump(intent);
				break;
			}

			case R.id.btn_forget_pass:{
				Intent intent = new Intent(mAct,LogForgetPassActivity.class);
				if(Config.userInfo!=null && !TextUtils.isEmpty(Config.userInfo.defaultPhone)){
					intent.putExtra("185", Config.userInfo.defaultPhone);
				}
				jump(intent);
				break;
			}

		case R.id.btnLogout:// 退出登陆
			logout();
			break;
		default:
			break;
		}
	}

	/**
	 * The response data is a JSON array string, and only its first object is used. Any version
	 * code other than the installed one, higher or lower, offers a download. A parse error or a
	 * missing field ends silently with no toast.
	 */
	private void update() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/app/app!checkUpdate.action");
		params.put("clientType", "1");
		request(params, StringBean.class, new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				StringBean bean = (StringBean) res;
				String datas = bean.getData();
				try {
					JSONObject jobj = new JSONArray(datas).getJSONObject(0);
					int code = jobj.getInt("versionCode");
					String description = jobj.getString("description");
					int locCode = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionCode;
					if (code == locCode) {
						toast("已经是最新版本");
					} else {
						String url = jobj.getString("url");
						downloadFile(url, description);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The positive "later" button has no listener, so it only closes the dialog. The negative
	 * "update now" button downloads from NetData.serUrl joined to the relative url with "/".
	 */
	protected void downloadFile(final String url, String description) {
		new AlertDialog.Builder(mAct).setTitle("发现新版本").setMessage(description)
				.setPositiveButton("稍后下载", null)
				.setNegativeButton("现在更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NotifyDownload download = new NotifyDownload(mAct);
						String u = NetData.serUrl + "/" + url;
						download.downAndNotify(u);
					}
				}).show();
	}

	private void logout() {
		new AlertDialog.Builder(mAct).setTitle("提示").setMessage("确定退出吗？")
		.setNegativeButton("取消", null).
		setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 通知后台（先于清除登录信息，请求要带着会话）
				send2Server();
				// 关闭打开的窗口
				AcManager.clearAndFinsh();
				// 跳转到首界面
				jump(LoginActivity.class);
				// 清除登录信息
				UserInfoUtils.onLogout(mAct);
				// 释放推送
				PubSubUtilsFinal.releaseInstance();


				finish();
			}
		}).show();
	}

	/**
	 * Passes null for both the result class and the callback, so the response is not handled.
	 */
	protected void send2Server() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/custom/custom!logout.action");
		request(params, null, null);
	}
}
