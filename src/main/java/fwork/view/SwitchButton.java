/*
 * Thin subclass of the platform Switch whose constructors pass straight through, so all state and
 * drawing come from Switch.
 */
package fwork.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 开关按钮：点击或拖动切换开/关，isChecked() 为开
 */
public class SwitchButton extends Switch {

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Lets a default style attribute be given when built from code or a subclass.
	 */
	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
