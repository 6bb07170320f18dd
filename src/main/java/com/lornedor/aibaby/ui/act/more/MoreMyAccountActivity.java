/*
 * Shows the account's phone, email, QQ and WeChat values and lets the user edit the last three.
 * initView shows the phone from Config.userInfo and requests account info, whose reply fills the
 * three fields, the shared Config.userInfo and the text views. Each row opens
 * MoreMyMsgEditAvtivity with a request code from 2001 to 2003 and the current value. A result with
 * code 200 carries the edited value in the extra "v", and onActivityResult routes it to the
 * matching field and view by request code.
 */
package com.lornedor.aibaby.ui.act.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.StringBean;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.net008.bean.ResultBean;
import fwork.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class MoreMyAccountActivity extends MyBaseActivity {
	private String mQq, mWeixin, mEmail;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_more_my_account);
		topManager.init("我的账号");
		ViewUtils.setText(tvPhone, Config.userInfo.defaultPhone, this);
		getData();
	}

	@Override
	public void setListener() {
		super.setListener();
		// Registers the three rows for clicks; onClick tells them apart by view id.
		setClicker(R.id.llQQ, R.id.llWeiChat, R.id.llMail);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.llQQ:
			Bundle bundle = new Bundle();
			// The same number goes in "t" and in the request code, so the edit screen knows which
			// field it edits and onActivityResult can route the returned value.
			bundle.putInt("t", 2001);
			bundle.putString("BASE_INTENT_DATA", mQq);
			jumpResultData(MoreMyMsgEditAvtivity.class, 2001, bundle);
			break;
		case R.id.llWeiChat:
			Bundle bundles = new Bundle();
			bundles.putInt("t", 2002);
			bundles.putString("BASE_INTENT_DATA", mWeixin);
			jumpResultData(MoreMyMsgEditAvtivity.class, 2002, bundles);
			break;
		case R.id.llMail:
			Bundle bundlem = new Bundle();
			bundlem.putInt("t", 2003);
			bundlem.putString("BASE_INTENT_DATA", mEmail);
			jumpResultData(MoreMyMsgEditAvtivity.class, 2003, bundlem);
			break;
		}
	}

	private void getData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/space!accountInfo.action");
		request(params, StringBean.class, new OnReqBackListener() {
			public void onReqSuccess(int reqId, ResultBean res) {
				StringBean bean = (StringBean) res;
				try {
					// The data is expected to be a JSON array string whose first object holds
					// email, qq and weixin; bad JSON or an empty array throws, and the catch
					// leaves the fields and views unchanged.
					JSONArray jar = JSONArray.parseArray(bean.getData());
					JSONObject jobj = jar.getJSONObject(0);
					mEmail = jobj.getString("email");
					mQq = jobj.getString("qq");
					mWeixin = jobj.getString("weixin");
					Config.userInfo.setEmail(mEmail);
					Config.userInfo.setQq(mQq);
					Config.userInfo.setWeixin(mWeixin);
					ViewUtils.setText(tvEmail, mEmail, MoreMyAccountActivity.this);
					ViewUtils.setText(tvQQ, mQq, MoreMyAccountActivity.this);
					ViewUtils.setText(tvWeiChat, mWeixin, MoreMyAccountActivity.this);
				} catch (Exception e) {
				}
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 200 is handled. For example, request 2002 with v set stores it in
		// mWeixin and shows it, while any other result code leaves everything unchanged.
		if (resultCode == 200) {
			String v = data.getStringExtra("v");
			switch (requestCode) {
			case 2001:
				mQq = v;
				ViewUtils.setText(tvQQ, mQq, this);
				break;
			case 2002:
				mWeixin = v;
				ViewUtils.setText(tvWeiChat, mWeixin, this);
				break;
			case 2003:
				mEmail = v;
				ViewUtils.setText(tvEmail, mEmail, this);
				break;
			}
		}
	};

	/**
	 * Declared here but assigned in find; the other methods use these views and need them bound
	 * first.
	 */
	private TextView tvPhone, tvEmail, tvWeiChat, tvQQ;

	@Override
	public void find() {
		tvPhone = (TextView) getViewById(R.id.tvPhone);
		tvEmail = (TextView) getViewById(R.id.tvEmail);
		tvWeiChat = (TextView) getViewById(R.id.tvWeiChat);
		tvQQ = (TextView) getViewById(R.id.tvQQ);
	}
}
