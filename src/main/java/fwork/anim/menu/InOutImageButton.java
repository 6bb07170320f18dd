/*
 * An ImageButton that sets its own visibility around the menu animations started on it.
 */
package fwork.anim.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageButton;

/**
 * 弹出菜单里的按钮：飞入时显示，飞回或点中放大消失后隐藏
 */
public class InOutImageButton extends ImageButton {
	private boolean mHideOnEnd;

	public InOutImageButton(Context context) {
		super(context);
	}

	public InOutImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void startAnimation(Animation animation) {
		// Decided anew on every start: GrowAnimationOut and any InOutAnimation running OUT hide
		// the button at the end; any other animation first makes it visible so it shows from the
		// first frame.
		mHideOnEnd = animation instanceof ComposerButtonGrowAnimationOut
				|| (animation instanceof InOutAnimation && ((InOutAnimation) animation).direction == InOutAnimation.Direction.OUT);
		if (!mHideOnEnd) {
			setVisibility(VISIBLE);
		}
		super.startAnimation(animation);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (mHideOnEnd) {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			setVisibility(INVISIBLE);
		}
	}
}
