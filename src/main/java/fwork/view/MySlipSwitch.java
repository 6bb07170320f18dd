/*
 * Switch subclass whose getSwitchState just reports isChecked, so true means on.
 */
package fwork.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 滑动开关
 */
public class MySlipSwitch extends SwitchButton {

	public MySlipSwitch(Context context) {
		super(context);
	}

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 是否打开 */
	public boolean getSwitchState() {
		return isChecked();
	}
}
