/*
 * Base class for the app's activities. onCreate registers the activity with AcManager, fills the
 * shared fields, then calls initView and setListener in that order, and onDestroy unregisters it.
 * It adds analytics page tracking in onResume and onPause, a progress dialog created on first use,
 * toast helpers, and start-activity helpers that put their payload under DATA. It also runs a help
 * tip whose shown-flag is stored in Prefer, keyed by class name plus "_firstShowHelp".
 */
package fwork.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.lornedor.aibaby.MyApplication;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;

import fwork.AcManager;
import fwork.Prefer;
import fwork.utils.DensityUtil;

import java.io.Serializable;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
	public MyApplication mApp;
	public BaseActivity mAct;
	public static final String DATA = "BASE_INTENT_DATA";
	public int VISIBLE;
	public int GONE;
	public int INVISIBLE;
	private String flag = "_firstShowHelp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AcManager.addAct(this);
		this.initBASEData();
		// initBASEData runs first, so subclasses can already use mAct, mApp and the visibility
		// fields inside initView.
		this.initView(savedInstanceState);
		setListener();
	}

	private void initBASEData() {
		this.mAct = this;
		this.mApp = (MyApplication) this.getApplication();
		this.INVISIBLE = View.INVISIBLE;
		this.VISIBLE = View.VISIBLE;
		this.GONE = View.GONE;
	}

	public abstract void initView(Bundle savedInstanceState);

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent统计
		MobclickAgent.onPageStart(this.getClass().getName()); // 手动统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent统计
		MobclickAgent.onPageEnd(this.getClass().getName()); // 页面名称与onPageStart中保持一致
		MobclickAgent.onPause(this);
	}

	public void find() {
	}

	public void setListener() {
	};

	@Override
	public void onClick(View view) {
	}

	public void show() {
		show("正在努力加载…");
	}

	private Dialog mCusDlog;
	public Dialog mDlog;

	/**
	 * The dialog is built once with a ProgressBar as its only content and is reused by later
	 * calls.
	 */
	public void show(String text) {
		if (this.mDlog == null) {
			ProgressBar pb = new ProgressBar(BaseActivity.this.mAct);
			this.mDlog = new Dialog(BaseActivity.this.mAct, R.style.MyDialog);
			this.mDlog.setContentView(pb);
		}
		this.mDlog.show();
	}

	public void dismiss() {
		if (this.mDlog != null) {
			if (this.mDlog.isShowing()) {
				this.mDlog.dismiss();
			}
		}
	}

	private Toast mToast;

	/**
	 * A single Toast is reused, and its view is replaced by the given view on each call.
	 */
	public void showPrompt(View view) {
		if (this.mToast == null) {
			this.mToast = Toast.makeText(mAct, "", Toast.LENGTH_SHORT);
		}
		this.mToast.setView(view);
		this.mToast.show();
	}

	@Override
	protected void onStop() {

		// Any dialog still showing is dismissed when the activity stops.
		if (this.mDlog != null) {
			if (this.mDlog.isShowing()) {
				this.mDlog.dismiss();
			}
		}

		if (this.mCusDlog != null) {
			if (this.mCusDlog.isShowing()) {
				this.mCusDlog.dismiss();
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		AcManager.removeAct(this);

		// Once baby info exists, leaving the screen stores false under the help-tip key, so the
		// tip shows only on the first visit. Any exception here is swallowed so that
		// super.onDestroy still runs.
		try {
			if (Config.userInfo != null) {
				if (Config.userInfo.babyInfo != null) {
					String name = getClass().getName() + flag;
					Prefer.getInstense(mAct).putBoolean(name, false);
				}
			}
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	public boolean isKeyBackDown(int keyCode, KeyEvent event) {
		// Returns true only for key code 4 with ACTION_DOWN; the key-up event returns false.
		if (keyCode == 4 && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return false;
	}

	// /////----------一些简便写法--------////////

	public View inflate(int layoutID) {
		return View.inflate(mAct, layoutID, null);
	}

	public boolean isNull(String string) {
		return TextUtils.isEmpty(string);
	}

	/**
	 * Ids whose view is not found are skipped. Clicks go to this activity's onClick.
	 */
	public void setClicker(int... resIds) {
		for (int i = 0; i < resIds.length; i++) {
			View view = findViewById(resIds[i]);
			if (view != null) {
				view.setOnClickListener(mAct);
			}
		}
	}

	public <T extends View> T getViewById(int resId) {
		return (T) findViewById(resId);
	}

	public void toast(final int stringID) {
		toast(getResources().getString(stringID));
	}

	/**
	 * Posts to the UI thread, so it can be called from background threads. A duration of 0 equals
	 * Toast.LENGTH_SHORT.
	 */
	public void toast(final String text) {
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				android.widget.Toast.makeText(mAct, text, 0).show();
			}
		});
	}

	public void jump(Class<? extends Activity> cls) {
		Intent intent = new Intent(mAct, cls);
		this.jump(intent);
	}

	public void jumpData(Class<? extends Activity> cls, Serializable object) {
		Intent intent = new Intent(mAct, cls);
		intent.putExtra(DATA, object);
		this.jump(intent);
	}

	public void jumpData(Class<? extends Activity> cls, Parcelable p) {
		Intent intent = new Intent(mAct, cls);
		intent.putExtra(DATA, p);
		this.jump(intent);
	}

	public void jump(Intent intent) {
		startActivity(intent);
	}

	public void jumpResult(Class<? extends Activity> cls, int requestCode) {
		Intent intent = new Intent(mAct, cls);
		startActivityForResult(intent, requestCode);
	}

	public void jumpResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	public void jumpResultData(Intent intent, int requestCode, Serializable obj) {
		intent.putExtra(DATA, obj);
		startActivityForResult(intent, requestCode);
	}

	public void jumpResultData(Intent intent, int requestCode, Parcelable post) {
		intent.putExtra(DATA, post);
		startActivityForResult(intent, requestCode);
	}

	public void jumpResultData(Class<? extends Activity> clz, int requestCode,
			Parcelable post) {
		Intent intent = new Intent(mAct, clz);
		intent.putExtra(DATA, post);
		startActivityForResult(intent, requestCode);
	}

	public void jumpResultData(Class<? extends Activity> clz, int requestCode,
			Serializable post) {
		Intent intent = new Intent(mAct, clz);
		intent.putExtra(DATA, post);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Null becomes "", and the three casings of "null" are removed anywhere in the text, so
	 * "abcnull" shows "abc" but "nULL" is kept.
	 */
	public void setText(TextView tv, String text) {
		if (text == null || "null".equalsIgnoreCase(text))
			text = "";
		text = text.replaceAll("null", "").replaceAll("NULL", "")
				.replaceAll("Null", "");
		tv.setText(text);
	}

	public long getTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Config.userInfo must already be set. The method returns early when there is no baby info or
	 * no view for viewID. The image loads from the drawable resource, and the tip is shown while
	 * the stored flag is true, which is the default. Tapping it stores false and hides it.
	 */
	protected void firstShowHelpTip(int viewID, int resid) {
		// 每次进来先判断是否首次。
		if (Config.userInfo.babyInfo == null) {
			return;
		}
		String name = getClass().getName() + flag;
		boolean isFirst = Prefer.getInstense(mAct).getBoolean(name, true);
		final ImageView firstShowHelpTip = getViewById(viewID);
		int sWidth = DensityUtil.sWidth;
		if (firstShowHelpTip == null) {
			return;
		}
		ImageLoader.getInstance().displayImage("drawable://" + resid,
				firstShowHelpTip);
		if (isFirst) {
			firstShowHelpTip.setVisibility(View.VISIBLE);
			firstShowHelpTip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Config.userInfo.babyInfo != null) {
						Prefer.getInstense(mAct).putBoolean(name, false);
						firstShowHelpTip.setVisibility(View.GONE);
					}
				}
			});
		} else {
			firstShowHelpTip.setVisibility(View.GONE);
		}
	}
}
