/*
 * Splash screen that reads the first-launch flag, waits in the background for at least two
 * seconds, then opens the guide, login or main screen and finishes itself. The wait covers
 * readConfigInfo, which is empty here.
 */
package com.lornedor.aibaby.ui.act;

import android.os.Bundle;
import android.os.SystemClock;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.Prefer;
import fwork.utils.MyAsyncTask;

/**启动页
 * 
 */

public class MainSplashActivity extends MyBaseActivity {
	private boolean isFirst;

	@Override
	public void initView(Bundle savedInstanceState) {
		tranStatusBar = true;
		setContentView(R.layout.activity_main_splash);
		// Defaults to true, so a fresh install goes to MainNavActivity until the guide's ivGo
		// clears the flag.
		isFirst = Prefer.getInstense(mAct).getBoolean("is_first_o", true);
		startAsynTask();
	}

	private void startAsynTask() {
		new MyAsyncTask() {
			@Override
			public void doInBackground() {
				long start = System.currentTimeMillis();
				readConfigInfo();
				long costTime = System.currentTimeMillis() - start;
				// Pads to a two-second minimum: if readConfigInfo took 300 ms the task sleeps 1700
				// ms, and if it took 2500 ms it does not sleep.
				long waitTime = 2000 - costTime;
				if (waitTime > 0) {
					SystemClock.sleep(waitTime);
				}
			}

			@Override
			public void onPostExecute() {
				if (isFirst) {
					jump(MainNavActivity.class);
				} else {
					if (Config.userInfo == null) {
						jump(LoginActivity.class);
					} else {
						jump(MainActivity.class);
					}
				}
				finish();
			}
		}.execute();
	}

	/**
	 * Does nothing here, so the splash always waits about the full 2000 ms.
	 */
	protected void readConfigInfo() {
	}
}
