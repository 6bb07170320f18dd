/*
 * Gives FragmentActivity subclasses the same lifecycle skeleton as BaseActivity: AcManager
 * registration, the shared fields, initView then setListener, and unregistering in onDestroy.
 */
package fwork.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lornedor.aibaby.MyApplication;

import fwork.AcManager;

public abstract class BaseFragActivity extends FragmentActivity implements
		View.OnClickListener {
	public MyApplication mApp;
	public BaseFragActivity mAct;
	/**
	 * Same key as BaseActivity.DATA, but held as an instance field here, not a static constant.
	 */
	public String DATA = "BASE_INTENT_DATA";
	public int VISIBLE;
	public int GONE;
	public int INVISIBLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AcManager.addAct(this);
		initBASEData();
		initView(savedInstanceState);
		setListener();
	}

	private void initBASEData() {
		mAct = this;
		mApp = (MyApplication) getApplication();
		INVISIBLE = View.INVISIBLE;
		VISIBLE = View.VISIBLE;
		GONE = View.GONE;
	}

	public abstract void initView(Bundle savedInstanceState);

	public void setListener() {
	};

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onDestroy() {
		AcManager.removeAct(this);
		super.onDestroy();
	}

}
