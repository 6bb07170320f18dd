/*
 * Logs the result of a Tencent tauth UI callback to Android's error log and does nothing else.
 */
package com.lornedor.aibaby.listener;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class MyIUiListener implements IUiListener {

	@Override
	public void onCancel() {
		Log.e("分享结果===", "取消");
	}

	@Override
	public void onComplete(Object response) {
		Log.e("邀请结果===", "成功");
		Log.e("分享结果===", response.toString());
	}

	@Override
	public void onError(UiError e) {
		Log.e("分享结果===errorCode", e.errorCode + "");

		// TextUtils.isEmpty treats null and empty the same, so a missing detail or message simply
		// produces no log line.
		if (!TextUtils.isEmpty(e.errorDetail)) {
			Log.e("分享结果===errorDetail", e.errorDetail);
		}

		if (!TextUtils.isEmpty(e.errorMessage)) {
			Log.e("分享结果===errorMessage", e.errorMessage);
		}
	}

}
