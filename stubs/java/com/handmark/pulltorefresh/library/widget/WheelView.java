// Stand-in for android-wheel's WheelView (kankan.wheel.widget.WheelView, copied into this package by
// the app; not served by any registry). The app only names it in the wheel listener interfaces and
// calls none of its members, so this is a plain view.
package com.handmark.pulltorefresh.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WheelView extends View {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
