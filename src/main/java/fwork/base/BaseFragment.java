/*
 * Base class for fragments. onCreateView sets mAct, asks the subclass for its root view, passes it
 * to initFrag, calls setListener, and returns that view.
 */
package fwork.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	public Activity mAct;
	private View mContentView;
	public static final String DATA = "BASE_INTENT_DATA";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mAct = getActivity();
		mContentView = getContentView();
		initFrag(mContentView);
		setListener();
		return mContentView;
	}

	public abstract void initFrag(View frag);

	public abstract View getContentView();

	public void setListener() {
	};

	public View inflate(int layoutID) {
		return mAct.getLayoutInflater().inflate(layoutID, null);
	}

	@Override
	public void onClick(View arg0) {

	}

	public void toast(final String text) {
		Toast.makeText(mAct, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Searches the fragment's root view, so it works only after onCreateView has set mContentView.
	 */
	public <T extends View> T getViewById(int resId) {
		return (T) mContentView.findViewById(resId);
	}

	/**
	 * Left empty, so results delivered to the fragment are ignored unless a subclass overrides
	 * this.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
}
