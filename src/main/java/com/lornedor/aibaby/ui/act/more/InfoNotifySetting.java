/*
 * Shows two switches that read and edit the shared Config.userInfo.setting flags pushSound and
 * pushPopup, which are stored as the strings "1" for on and "0" for off. initView sets both
 * switches from the stored values, writing "1" where a value is empty or the setting object is
 * absent, and then attaches listeners that copy each change straight into that shared setting. The
 * popup switch gates the sound switch: with popup off, sound is unchecked and disabled. On finish
 * the switch states are sent to the server and saved locally.
 */
package com.lornedor.aibaby.ui.act.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CompoundButton;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.InfomationNotifySetting;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.net008.bean.ResultBean;
import fwork.view.SwitchButton;

import java.util.HashMap;
import java.util.Map;

public class InfoNotifySetting extends MyBaseActivity {
	SwitchButton switch_main_7, switch_main_8;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.infonotifysetting);
		topManager.init("消息设置");
		switch_main_7 = (SwitchButton) getViewById(R.id.switch_main_7);// 声音开关
		switch_main_8 = (SwitchButton) getViewById(R.id.switch_main_8);// 消息推送提示开关
		
		// Both switches start checked, so "on" is the default whichever branch below runs.
		switch_main_7.setChecked(true);// 声音开关
		switch_main_8.setChecked(true);// 推送提示开关
		
		
		
		// Only the exact string "0" turns sound off; an empty pushSound is treated as on and
		// written back as "1".
		if (Config.userInfo != null && Config.userInfo.setting != null) {
			if (!TextUtils.isEmpty(Config.userInfo.setting.pushSound)) {
				if (Config.userInfo.setting.pushSound.equals("0")) {
					switch_main_7.setChecked(false);
				} else {
					switch_main_7.setChecked(true);
				}
			} else {
				Config.userInfo.setting.pushSound = "1";
				switch_main_7.setChecked(true);
			}
		} else {
			// With no setting object, a new one with both flags at "1" is installed, so the
			// pushPopup read just below has a value.
			InfomationNotifySetting ins = new InfomationNotifySetting();
			ins.pushPopup = "1";
			ins.pushSound = "1";
			Config.userInfo.setting = ins;
			switch_main_7.setChecked(true);
		}

		// No listener is attached yet, so these setChecked calls change only the views and not the
		// stored pushSound.
		if (Config.userInfo.setting.pushPopup.equals("1")) {
			// 消息推送开关
			switch_main_8.setChecked(true);
			switch_main_7.setEnabled(true);
		} else {
			// 消息推送开关
			switch_main_8.setChecked(false);
			switch_main_7.setChecked(false);
			// 声音设置开关
			switch_main_7.setEnabled(false);
		}

		switch_main_7
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							if (isChecked) {
								Config.userInfo.setting.pushSound = "1";
							} else {
								Config.userInfo.setting.pushSound = "0";
							}
						} catch (Exception e) {
						}
					}
				});
		// The sound switch's listener is attached by now, so unchecking it in the "0" branch also
		// stores pushSound as "0".
		if (Config.userInfo != null && Config.userInfo.setting != null) {
			if (!TextUtils.isEmpty(Config.userInfo.setting.pushPopup)) {
				if (Config.userInfo.setting.pushPopup.equals("0")) {
					switch_main_8.setChecked(false);
					switch_main_7.setChecked(false);
					switch_main_7.setEnabled(false);
				} else {
					switch_main_8.setChecked(true);
				}
			} else {
				Config.userInfo.setting.pushPopup = "1";
				switch_main_8.setChecked(true);
			}
		} else {
			InfomationNotifySetting ins = new InfomationNotifySetting();
			ins.pushPopup = "1";
			ins.pushSound = "1";
			Config.userInfo.setting = ins;
			switch_main_8.setChecked(true);
		}

		switch_main_8
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							if (isChecked) {
								Config.userInfo.setting.pushPopup = "1";
								switch_main_7.setEnabled(true);
							} else {
								// Unchecking the sound switch fires its own listener, which
								// already stores pushSound as "0"; disabling it keeps the user
								// from turning sound on while popup is off.
								switch_main_7.setChecked(false);
								switch_main_7.setEnabled(false);
								Config.userInfo.setting.pushSound = "0";
								Config.userInfo.setting.pushPopup = "0";
							}
						} catch (Exception e) {
						}
					}
				});

	}
	
	@Override
	public void finish() {
		// Every exit sends the switches' current state to the server, then copies the same "1"/"0"
		// values into the local setting, which is saved with the profile for the next start.
		setting();
		Config.userInfo.setting.pushSound=switch_main_7.isChecked()?"1":"0";
		Config.userInfo.setting.pushPopup=switch_main_8.isChecked()?"1":"0";
		UserInfoUtils.saveLoginfo(mAct, JSON.toJSONString(Config.userInfo));
		Log.e("声音开关",switch_main_7.isChecked()?"1":"0");
		Log.e("声音开关",switch_main_8.isChecked()?"1":"0");
		super.finish();
	}
	
	/**
	 * url_action picks the server endpoint, and both flags are taken from the switches' current
	 * checked state as "1"/"0"; finish does not wait for or check the reply, whose msg is only
	 * logged.
	 */
	private void setting() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/custom/user-setting!save.action");
		params.put("pushSound",switch_main_7.isChecked()?"1":"0");
		params.put("pushPopup",switch_main_8.isChecked()?"1":"0");
		request(false, params, ResultBean.class, new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				try {
					Log.e("消息设置====", res.msg);
				} catch (Exception e) {
				}
			}
		});
	}

}
