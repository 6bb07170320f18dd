/*
 * Feedback screen that pre-fills the phone field from an intent extra and checks the description
 * and phone number. It then posts both, with a fixed userType of 1, to the feedback action and
 * closes itself when the response code is "100". setListener uses the views that initView binds,
 * so initView has to run first.
 */
package com.lornedor.aibaby.ui.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.utils.EtLength;

import fwork.net008.bean.ResultBean;
import fwork.utils.VerifyCheck;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends MyBaseActivity {
	
	private EditText et_phone,et_question;
	private TextView bt_commmit;

	@Override
	public void initView(final Bundle savedInstanceState) {
		setContentView(R.layout.feedbackactivity);
		isGotoLogin=false;
		topManager.init("问题反馈");
		et_phone=(EditText) getViewById(R.id.et_phone);
		et_question=(EditText) getViewById(R.id.et_question);
		bt_commmit=(TextView) getViewById(R.id.bt_commmit);
	}

	@Override
	public void setListener() {
		super.setListener();
		// The phone number comes from the intent extra keyed "185". If that extra is absent,
		// getStringExtra returns null and the field is shown empty.
		String phone=getIntent().getStringExtra("185");
		et_phone.setText(phone);
		bt_commmit.setOnClickListener(this);
		// Hands EtLength the 500-character limit for the question field and the message it is
		// given for that limit.
		EtLength.LimitLength(mAct, 500, et_question, "问题描述最多五百字");
	}

	@Override
	public void onClick(View v) {
		// Only bt_commmit is registered in this class, so its clicks reach this handler.
		super.onClick(v);
		String phone=et_phone.getText().toString();
		String content=et_question.getText().toString();
		// The description is checked before the phone number. An empty description is therefore
		// reported even when the phone number is also invalid.
		if(TextUtils.isEmpty(content)){
			toast("问题描述不能为空");
		}else if(!VerifyCheck.isMobilePhoneVerify(phone)){
			toast("请输入1到100位账号");
		}else{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url_action", "/open/open!feedback.action");
			params.put("phone", phone);
			params.put("content", content);
			int userType=1;
			params.put("userType", userType);
			request(params, ResultBean.class, new OnReqBackListener() {

				@Override
				public void onReqSuccess(int reqId, ResultBean res) {
					// Only code "100" shows the thank-you toast and finishes. Any other code
					// leaves the form open without a message.
					if (res.code.equals("100")) {
						toast("非常感谢您的反馈，我们会尽快与您联系");
						finish();
					}
				}
			});
		}
	}
}
