/*
 * Scales a view from nothing up to full size around its own centre over the given duration.
 */
package fwork.anim.menu;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * 从无到原大小，以中心为准
 */
public class ComposerButtonGrowAnimationIn extends AnimationSet {

	public ComposerButtonGrowAnimationIn(int duration) {
		super(true);
		addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		setDuration(duration);
	}
}
