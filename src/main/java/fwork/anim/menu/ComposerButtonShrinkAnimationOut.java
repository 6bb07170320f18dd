/*
 * Shrinks a view from full size to nothing around its own centre over the given duration, without
 * touching alpha or visibility.
 */
package fwork.anim.menu;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * 从原大小缩小到无，以中心为准
 */
public class ComposerButtonShrinkAnimationOut extends AnimationSet {

	public ComposerButtonShrinkAnimationOut(int duration) {
		super(true);
		addAnimation(new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		setDuration(duration);
	}
}
