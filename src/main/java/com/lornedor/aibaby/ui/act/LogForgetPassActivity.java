/*
 * Runs a multi-step phone account flow that serves both registration and password reset, chosen by
 * the BASE_INTENT_DATA boolean extra. mStep holds the current screen: 0 asks for the account, 1
 * for the SMS code, 2 for the registration password and 3 for the reset password. clickBottom acts
 * on mStep and goBack steps it back. Each step moves the UI forward only in a request's success
 * callback: getVerifyCode leads to fillCode, validateCode to the password screen, and regist or
 * setForget to getSessionId, onGetSessionSuccess and saveDeviceInfo. A Timer posts one tick per
 * second to the Countdown handler, which keeps the resend button disabled for a while.
 */
package com.lornedor.aibaby.ui.act;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.Dic;
import com.lornedor.aibaby.model.bean.DicBean;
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
import fwork.utils.VerifyCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogForgetPassActivity extends MyBaseActivity {
	/**
	 * Serves two purposes: it is the intent extra key for a prefilled account, and SmsReceiver
	 * compares it with the sender address before it accepts a code.
	 */
	public static final String verifyCodeFrom = "185";
	@Override
	public void initView(Bundle savedInstanceState) {
		// initDic must run before find, because find reads dics.size(). With the two local entries
		// the size is 2, so find does not request the server dictionary.
		initDic();
		setContentView(R.layout.activity_main_forget);

		find();
	}

	
	/**
	 * 初始化字典表
	 */
	private void initDic() {
		// Holds the local role list, which selRules offers until getTitleInfo replaces it with
		// server data.
		dics = new ArrayList<Dic>();
		dics.add(new Dic("1", "", "妈妈"));
		dics.add(new Dic("2", "", "爸爸"));
	}

	private LinearLayout ll_etUser_queren;
	private EditText etUser_queren;

	private TextView tvPrompt;
	private TextView btnGetVerifyAgain;
	private TextView btnGetVerify;
	private EditText etUser;
	private ImageButton ibtnClear;

	private View llSetPass;
	private View llForget;
	private View llSelRule;
	private TextView tvPass;
	private TextView tvPassCon;
	private TextView tvRule;
	private TextView tvRuled;
	private List<Dic> dics;
	/**
	 * Stays null until a role is picked in selRules; regist sends it as relativeType.
	 */
	private String selRuleId;
	private String selRuleName;

	@Override
	public void find() {
		ll_etUser_queren = (LinearLayout) getViewById(R.id.ll_etUser_queren);
		etUser_queren = (EditText) getViewById(R.id.etUser_queren);
		tvPrompt = (TextView) getViewById(R.id.tvPrompt);
		btnGetVerifyAgain = (TextView) getViewById(R.id.btnGetVerifyAgain);
		btnGetVerify = (TextView) getViewById(R.id.btnGetVerify);
		etUser = (EditText) getViewById(R.id.etUser);
		ibtnClear = (ImageButton) getViewById(R.id.ibtnClear);

		llSetPass = getViewById(R.id.llSetPass);
		llForget = getViewById(R.id.llForget);
		llSelRule = getViewById(R.id.llSelRule);

		tvPass = (TextView) getViewById(R.id.tvPass);
		tvPassCon = (TextView) getViewById(R.id.tvPassCon);
		tvRule = (TextView) getViewById(R.id.tvRule);
		tvRuled = (TextView) getViewById(R.id.tvRuled);

		// The same activity serves registration when this extra is true and password reset
		// otherwise, and many later branches depend on it.
		isRegist = getIntent().getBooleanExtra("BASE_INTENT_DATA", false);
		if (isRegist) {
			topManager.init("注册");
			if (dics.size() == 0) {
				getTitleInfo();
			}
		} else {
			topManager.init("找回密码");
		}
		// Prefills the account field from the caller. If the extra is absent, setText receives
		// null.
		String phone = getIntent().getStringExtra(verifyCodeFrom);
		etUser.setText(phone);
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.tvRuled, R.id.tvRule, R.id.btnLeft, R.id.ibtnClear, R.id.btnGetVerifyAgain, R.id.btnGetVerify);
		// Only the account/code/password field drives the clear button's visibility.
		etUser.addTextChangedListener(new OnTextChanger());
	}

	private void getTitleInfo() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/open/open-dic!load.action");
		params.put("dic", "relativeType");
		
		request(false,params, DicBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean bean) {
				DicBean dicbean = (DicBean) bean;
				// Replaces the whole list on success. On failure the previous list stays.
				dics = dicbean.getData();
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ibtnClear:
			etUser.setText("");
			v.setVisibility(View.GONE);
			break;
		case R.id.btnLeft:
			goBack();
			break;
		case R.id.btnGetVerifyAgain:
			// Resends to the account stored in step 0, not to whatever the field now holds.
			getVerifyCode(mobile);
			break;
		case R.id.tvRule:
			selRules();
			break;
		case R.id.btnGetVerify:
			clickBottom();
			break;

		default:
			break;
		}
	}

	/**
	 * 筛选身份
	 */
	private void selRules() {
		// On a null or empty list no dialog opens. The user is told to retry and the dictionary is
		// fetched again, so a later tap can succeed.
		if (dics != null && dics.size() > 0) {
			final String[] items = new String[dics.size()];
			for (int i = 0; i < dics.size(); i++) {
				items[i] = dics.get(i).getName();
			}
			new AlertDialog.Builder(mAct).setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The index of the tapped item maps straight back into dics, because items was
					// built in the same order.
					Dic dic = dics.get(which);
					selRuleName = dic.getName();
					tvRule.setText(selRuleName);
				
					selRuleId =  dic.getCode();
					
					// Both labels get the chosen name. regist sends the tvRuled text as bbNamed.
					tvRuled.setText(selRuleName);
				}
			}).show();
		} else {
			toast("数据有误，请稍后重试");
			getTitleInfo();
		}
	}

	/**
	 * 底部点击事件
	 */
	private void clickBottom() {
		// Each step reads etUser, which holds different content per step: the account at 0, the
		// code at 1, and the new password at 3.
		switch (mStep) {
		case (0):
			// Stored in a field, because validateCode, regist, setForget, getSessionId and goBack
			// all reuse it after the field has been cleared.
			mobile = etUser.getText().toString().trim();
			if (isNull(mobile)) {
				toast("请输入账号");
				return;
			}

			if (!VerifyCheck.isMobilePhoneVerify(mobile)) {
				toast("请输入1到100位账号");
				return;
			}

			getVerifyCode(mobile);
			break;
		case (1):

			code = etUser.getText().toString().trim();
			if (isNull(code)) {
				toast("请输入验证码");
				return;
			}
			validateCode(mobile, code);

			break;

		case (2):
			// Step 2 is reached only during registration, since validateCode sets 2 when isRegist
			// and 3 otherwise. The checks below allow lengths 6 to 16: a 5-character password is
			// refused, while 6 and 16 pass.
			if (isRegist) {
				String pass = tvPass.getText().toString();
				String pc = tvPassCon.getText().toString();
				if (isNull(pass)) {
					toast("密码不能空");
					return;
				}
				if (isNull(pc)) {
					toast("确认密码不能空");
					return;
				}
				if (!pass.equals(pc)) {
					toast("两次密码必须一致");
					return;
				}
				if (pass.length() < 6) {
					toast("密码少于六位");
					return;
				}
				if (pass.length() > 16) {
					toast("密码太长，最多16位");
					return;
				}
				sendPass2Server();
			}

			break;
		case (3):
			// The reset flow skips the pre-check and relies on the checks inside sendPass2Server.
			sendPass2Server();
			break;
		}
	}

	/**
	 * 收到验证码，到服务器验证
	 * @param mobile2
	 * @param code2
	 */
	private void validateCode(String mobile2, String code2) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/custom/custom!validation.action");
		params.put("defaultPhone", mobile2);
		params.put("inputCode", code2);
		
		// The UI is reshaped only when the server accepts the code. On failure the user stays on
		// step 1 and can edit the code.
		request(params, ResultBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean bean) {
				toast("验证成功");
				tvPrompt.setVisibility(View.VISIBLE);
				tvPrompt.setText("提示：密码应包括字母和数字");
				btnGetVerifyAgain.setVisibility(View.GONE);
				btnGetVerify.setText("完成");
				etUser.setHint("请输入6-16位密码");
				ll_etUser_queren.setVisibility(View.VISIBLE);
				// Clears the verified code so the same field can take the new password in the
				// reset flow.
				etUser.setText("");
				if (isRegist) {
					btnGetVerify.setText("完成");
					llForget.setVisibility(View.GONE);
					llSetPass.setVisibility(View.VISIBLE);
					mStep = 2;
				} else {
					mStep = 3;
					etUser.setHint("新密码");
					// The reset flow reuses etUser for the new password and etUser_queren for its
					// confirmation, so the input is masked here.
					etUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
	}

	/**
	 * 把密码和手机号传到服务器,调用注册或者忘记密码
	 */
	private void sendPass2Server() {
		// Registration reads the dedicated password views, while reset reads etUser and its
		// confirmation field. In the reset branch the match check comes last, so the length errors
		// show first.
		String pass;
		if (isRegist) {
			pass = tvPass.getText().toString();
			String pc = tvPassCon.getText().toString();
			if (isNull(pass)) {
				toast("密码不能空");
			} else if (isNull(pc)) {
				toast("确认密码不能空");
			} else if (!pass.equals(pc)) {
				toast("两次密码必须一致");
			} else if (pass.length() < 6) {
				toast("密码少于六位");
			} else if (pass.length() > 16) {
				toast("密码太长，最多16位");
			} else {

				regist(mobile, pass);

			}
		} else {
			pass = etUser.getText().toString();
			String passqueren = etUser_queren.getText().toString();
			if (isNull(pass)) {
				toast("密码不能空");
			} else if (pass.length() < 6) {
				toast("密码少于六位");
			} else if (pass.length() > 16) {
				toast("密码太长，最多16位");
			} else if (!passqueren.equals(pass)) {
				toast("两次密码不一致");
			} else {
				setForget(mobile, pass);
			}

		}

	}

	/**
	 * 忘记密码
	 * @param mobile2
	 * @param pass
	 */
	private void setForget(String mobile2, final String pass) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/custom/custom!resetpass.action");
		params.put("defaultPhone", mobile2);
		// The password is passed through DataUtils.md5 before sending, as in regist and
		// getSessionId.
		params.put("model.password", DataUtils.md5(pass));

		String model = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.RELEASE;
		int sdk = android.os.Build.VERSION.SDK_INT;

		params.put("deviceOSType", "Android " + model);
		params.put("version_release", version);
		params.put("version_sdk_int", sdk);

		request(0, true, false, params, LoginBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean bean) {
				toast("重置成功");
				// A successful reset then logs in with the new password through the same session
				// path as registration.
				onLoginSuccess(bean, pass);
			}
		});

	}

	/**
	 * 注册
	 * 
	 * @param mobile
	 * @param pass
	 */
	private void regist(final String mobile, final String pass) {
		// The name shown after picking a role, or whatever tvRuled already showed if no role was
		// picked.
		String selRuledName = tvRuled.getText().toString().trim();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/custom/custom!register.action");
		params.put("defaultPhone", mobile);
		params.put("model.password", DataUtils.md5(pass));
		params.put("model.userType", "1");
		params.put("relativeType", selRuleId);
		params.put("bbNamed", selRuledName);

		String model = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.RELEASE;
		int sdk = android.os.Build.VERSION.SDK_INT;

		params.put("deviceOSType", "Android " + model);
		params.put("version_release", version);
		params.put("version_sdk_int", sdk);

		request(0, true, true, params, LoginBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean bean) {
				dismiss();
				toast("注册成功");
				// Remembers the registered account under user_phone before the session request
				// starts.
				Prefer.getInstense(mAct).putString("user_phone", mobile);

				onLoginSuccess(bean, pass);
			}

			@Override
			public void onReqFail(int reqId, HtResp res) {
				// Closes the progress display itself, then lets the base handler deal with the
				// failure.
				dismiss();
				super.onReqFail(reqId, res);
			}
			
			@Override
			public void onReqSuccess(int reqId, String response) {
				super.onReqSuccess(reqId, response);
				
			}
		});

	}
	
	/**
	 * 将设备信息存入数据库
	 */
	protected void saveDeviceInfo() {
		String model = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.RELEASE;
		int sdk = android.os.Build.VERSION.SDK_INT;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The line number may be absent on the device. The value is sent as is.
		String line1Number = tm.getLine1Number();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/userdevice/user-device!create.action");
		params.put("deviceOSType", "Android " + model);
		params.put("phoneNumber", line1Number);
		params.put("version_release", version);
		params.put("version_sdk_int", sdk);
		// Reads the current user, so this must run only after the login result has been handed to
		// UserInfoUtils. getSessionId makes that call order.
		params.put("user_id", Config.userInfo.getId());

		// Fire and forget: the result is ignored and any failure does not affect the flow.
		request(0, false, false, params, ResultBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
			}
		});
	}

	/**
	 * 注册或登录成功
	 * 
	 * @param result
	 * @param pass
	 */
	private void onLoginSuccess(ResultBean result, String pass) {
		// 获取sessionid
		getSessionId(result, pass);
		
		
	}

	/**
	 * 成功获取到sessionid
	 * @param result
	 * @param pass
	 */
	private void onGetSessionSuccess(ResultBean result, String pass) {
		// Passes the login result, the stored account and the plain password on, then opens
		// MainActivity and closes this screen.
		UserInfoUtils.onLoginSuccess(mAct, result, mobile, pass);

		jump(MainActivity.class);
		finish();
	}

	private void getSessionId(final ResultBean result, final String pass) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/ajax_login");
		// The login user name is the account with _1 appended, for example 13800000000_1, with the
		// hashed password.
		params.put("j_username", mobile + "_1");
		params.put("j_password", DataUtils.md5(pass));

		HtReq req = new HtReq();
		req.reqId = 108;
		req.params = params;

		// show() is paired with dismiss() in both the success and failure callbacks, so the
		// progress display always closes.
		show();
		new HtReqPostStringThread(mAct, req, ResultBean.class, new HtCallBack() {

			@Override
			public void onSuccess(HtResp resp, int reqId) {
				dismiss();
				if (resp.bean != null && resp.bean instanceof ResultBean) {
					ResultBean rs = (ResultBean) resp.bean;
					// The app proceeds only on result code 100. Any other code just closes the
					// progress display and leaves the user on the password screen.
					if ("100".equals(rs.code)) {
						onGetSessionSuccess(result, pass);
						// Runs after onGetSessionSuccess, so Config.userInfo is read only after
						// the login result has been handed to UserInfoUtils.
						saveDeviceInfo();
					}

				}
			}
			@Override
			public void onFail(HtResp resp, int reqId) {
				dismiss();
				super.onFail(resp, reqId);
			}
		}).start();

	}

	/**
	 * 获取验证码
	 * @param mobile
	 */
	private void getVerifyCode(final String mobile) {

		if (isNull(mobile)) {
			toast("亲，请先输入账号");
			return;
		}

		// Applies the same checks as step 0 of clickBottom, because the resend button calls this
		// directly with the stored account.
		if (!VerifyCheck.isMobilePhoneVerify(mobile)) {
			toast("亲，请输入1到100位账号");
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/custom/custom!getCode.action");
		// codeType 1 asks for a registration code and 2 for a reset code.
		params.put("codeType", isRegist ? 1 : 2);
		params.put("model.userType", 1);
		params.put("model.defaultPhone", mobile);

		request(108, true, params, ResultBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean bean) {
				// When the server wants the code entered by hand, the screen switches only after
				// the user confirms the dialog. Otherwise it switches at once.
				if (bean.needValidate) {//需要手动填写验证码
					tellUserCode(bean);
				} else {
					toast(bean.msg);
					fillCode(mobile);
				}
			}
		});
	}

	/**
	 * At most one timer runs at a time. dealBtnAgain cancels the old one and Countdown sets the
	 * field to null when the count ends.
	 */
	Timer timer = null;

	/**
	 * 处理倒计时
	 */
	private void dealBtnAgain() {
		btnGetVerifyAgain.setVisibility(View.VISIBLE);
		btnGetVerifyAgain.setEnabled(false);
		btnGetVerifyAgain.setText(timeCountDown + "秒后重新获取");

		// Cancels the earlier timer and drops any queued tick, so two timers never decrement the
		// same counter. timeCountDown is not reset here, so a restart goes on from the current
		// count.
		if (timer != null) {
			timer.cancel();
			countdown.removeMessages(0);
		}
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				countdown.sendEmptyMessage(0);
			}
		};
		// The first tick comes after one second and then every second. Each tick only posts a
		// message, so the view is updated on the handler's thread, not on the Timer thread.
		timer.schedule(timerTask, 1000, 1000);

	}

	private Countdown countdown = new Countdown();
	/**
	 * Seconds left before a resend is allowed. Countdown counts it down from 100 and sets it back
	 * to 100 when it reaches zero.
	 */
	int timeCountDown = 100;

	class Countdown extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// From 100, the hundredth tick brings the count to 0. That tick re-enables the button,
			// restores its label, resets the count and stops the timer.
			timeCountDown--;
			if (timeCountDown > 0) {
				btnGetVerifyAgain.setText(timeCountDown + "秒后重新获取");
			} else {
				timeCountDown = 100;
				btnGetVerifyAgain.setEnabled(true);
				btnGetVerifyAgain.setText("获取验证码");
				timer.cancel();
				timer = null;
			}
		}
	}

	private String code;
	private String mobile;
	/**
	 * The flow step: 0 account, 1 code, 2 registration password, 3 reset password.
	 */
	private int mStep;
	private boolean isRegist;

	/**
	 * 提醒用户自动填充
	 * @param bean
	 */
	protected void tellUserCode(ResultBean bean) {
		new AlertDialog.Builder(mAct).setMessage(bean.msg).setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the mobile field, not the bean, so the code screen shows the account stored
				// in step 0.
				fillCode(mobile);
			}
		}).show();
	}

	private void goBack() {
		// Each case restores the previous screen, and the mStep-- after the switch moves back one
		// step. At step 0 the activity simply finishes.
		switch (mStep) {
		case 0:
			finish();
			break;
		case 1:
			ll_etUser_queren.setVisibility(View.GONE);
			etUser.setImeOptions(EditorInfo.IME_ACTION_SEND);
			tvPrompt.setVisibility(View.GONE);
			btnGetVerifyAgain.setVisibility(View.GONE);
			ll_etUser_queren.setVisibility(View.GONE);
			btnGetVerify.setText("获取验证码");
			etUser.setText(mobile);

			break;

		case 2:
			tvPrompt.setText("验证码已发送至" + mobile);
			btnGetVerifyAgain.setVisibility(View.VISIBLE);
			btnGetVerify.setText("验证");
			ll_etUser_queren.setVisibility(View.GONE);
			etUser.setHint("");
			// Puts the verified code back, so the user returns to step 1 with the code still
			// filled in.
			etUser.setText(code);
			if (isRegist) {
				llForget.setVisibility(View.VISIBLE);
				llSetPass.setVisibility(View.GONE);
			}
			break;
		case 3:
			if (isRegist) {
				llSetPass.setVisibility(View.VISIBLE);
				llSelRule.setVisibility(View.GONE);
				btnGetVerify.setText("下一步");
				ll_etUser_queren.setVisibility(View.GONE);
			} else {
				// In the reset flow this extra decrement plus the one at the end takes step 3 to
				// 1, the code entry screen. For example, mStep 3 becomes 2 here and then 1.
				mStep--;
				llSetPass.setVisibility(View.GONE);
				llSelRule.setVisibility(View.GONE);
				tvPrompt.setText("验证码已发送至" + mobile);
				btnGetVerifyAgain.setVisibility(View.VISIBLE);
				btnGetVerify.setText("验证");
				ll_etUser_queren.setVisibility(View.GONE);
				etUser.setHint("");
				etUser.setText(code);
				// Unmasks the field again, because it now holds the code instead of a password.
				etUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			break;
		}
		// Puts the cursor after the restored text.
		etUser.setSelection(etUser.getText().toString().length());
		mStep--;
	}

	private class OnTextChanger implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Shows the clear button only while the field has content, whatever the current step
			// holds.
			if (isNull(s.toString())) {
				ibtnClear.setVisibility(View.GONE);
			} else {
				ibtnClear.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only when a receiver was created. A null field means nothing is registered
		// here.
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
	}

	private SmsReceiver smsReceiver;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back presses go through goBack, so the user steps back through the flow and leaves only
		// from step 0.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * 当收到预期获取到验证码
	 * @param mobile
	 */
	public void fillCode(String mobile) {

		// Records when the code was sent under verify_code_time.
		Prefer.getInstense(mAct).putLong("verify_code_time", System.currentTimeMillis());

		tvPrompt.setVisibility(View.VISIBLE);
		tvPrompt.setText("验证码已发送至： " + mobile);
		btnGetVerify.setText("验证");
		etUser.setHint("验证码");
		etUser.setText("");
		etUser.setImeOptions(EditorInfo.IME_ACTION_SEND);
		// The code field shows its text unmasked.
		etUser.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		// Moves to code entry and starts the resend countdown.
		mStep = 1;
		dealBtnAgain();
	}

	private class SmsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One SMS can arrive as several PDUs. Their bodies are joined in order into con, and
			// the sender of the last PDU is kept.
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");// 短信为pdu格式
			synchronized (this) {
				String con = "";
				String phone = "";
				for (Object pdu : pdus) {
					byte[] pdu1 = (byte[]) pdu;
					SmsMessage message = SmsMessage.createFromPdu(pdu1);// 封装短信参数
					String content = message.getMessageBody(); // 得到短信内容
					phone = message.getOriginatingAddress();// 得到发信息的电话号码
					con += content;
				}
				// matches() requires the whole joined body to be exactly six digits: "123456" is
				// accepted, while "code 123456" is not.
				Pattern pattern = Pattern.compile("\\d{6}");
				Matcher matcher = pattern.matcher(con);
				if (verifyCodeFrom.equals(phone) && matcher.matches()) {
					String code = matcher.group(); // 得到验证码
					// Fills the code only on step 1 and only when the field is empty, so it never
					// overwrites what the user typed.
					if (mStep == 1 && isNull(etUser.getText().toString().trim())) {
						etUser.setText(code);
					}

				}

			}
		}
	}
}
