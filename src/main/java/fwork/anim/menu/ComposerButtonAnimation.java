/*
 * Builds the fly-out and fly-back animation for each popup menu button, moving it between the
 * centre of the show/hide button and its own laid-out place while fading. startAnimations walks a
 * container's children and starts one staggered instance on every InOutImageButton, which reads
 * the direction to decide whether to hide itself when done.
 */
package fwork.anim.menu;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.lornedor.aibaby.R;

/**
 * 弹出菜单按钮的飞入/飞回动画：IN 从“+”按钮中心飞到按钮自己的位置，OUT 反过来
 */
public class ComposerButtonAnimation extends InOutAnimation {
	public static final int DURATION = 300;

	public ComposerButtonAnimation(Direction direction, long duration, View view) {
		super(direction, duration, view);
		// Overshoot on the way in makes the button pass its place and settle back; anticipate on
		// the way out pulls it back slightly before it leaves.
		setInterpolator(direction == Direction.IN ? new OvershootInterpolator(2.0f) : new AnticipateInterpolator(2.0f));
	}

	/** 按钮中心到“+”按钮中心的偏移 {dx, dy} */
	private static int[] offsetToAnchor(View view) {
		View anchor = view.getRootView().findViewById(R.id.composer_buttons_show_hide_button);
		int[] a = new int[2];
		int[] v = new int[2];
		anchor.getLocationInWindow(a);
		view.getLocationInWindow(v);
		// Window coordinates let the two views sit in different parents. Example: anchor at x 0,
		// width 100 (centre 50), button at x 200, width 60 (centre 230), gives dx -180. Both views
		// must already be laid out.
		return new int[] { a[0] + anchor.getWidth() / 2 - v[0] - view.getWidth() / 2,
				a[1] + anchor.getHeight() / 2 - v[1] - view.getHeight() / 2 };
	}

	@Override
	protected void addInAnimation(View... views) {
		int[] d = offsetToAnchor(views[0]);
		addAnimation(new TranslateAnimation(d[0], 0, d[1], 0));
		addAnimation(new AlphaAnimation(0f, 1f));
	}

	@Override
	protected void addOutAnimation(View... views) {
		int[] d = offsetToAnchor(views[0]);
		addAnimation(new TranslateAnimation(0, d[0], 0, d[1]));
		addAnimation(new AlphaAnimation(1f, 0f));
	}

	/** 对 viewgroup 里的每个 InOutImageButton 依次播放动画 */
	public static void startAnimations(ViewGroup viewgroup, Direction direction) {
		for (int i = 0; i < viewgroup.getChildCount(); i++) {
			View button = viewgroup.getChildAt(i);
			if (button instanceof InOutImageButton) {
				Animation animation = new ComposerButtonAnimation(direction, DURATION, button);
				// The index counts every child, buttons or not: 30 ms per index, so the child at
				// index 3 starts 90 ms late.
				animation.setStartOffset(i * DURATION / 10);
				button.startAnimation(animation);
			}
		}
	}
}
