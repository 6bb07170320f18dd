/*
 * Plays a short translate animation on a view; the shorter overloads fill in a 200 ms duration and
 * then a null listener before reaching the full version.
 */
package fwork.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimUtils {
	
	public static void moveFrontBg(View v, float st, float ed, float st2, float ed2) {
		moveFrontBg(v, st, ed, st2, ed2, 200);
	}
	
	public static void moveFrontBg(final View v, float st, float ed, float st2, float ed2, int durationMillis) {
		moveFrontBg(v, st, ed, st2, ed2, durationMillis, null);
	}
	
	public static void moveFrontBg(final View v, float st, float ed,
			float st2, float ed2, int durationMillis, Animation.AnimationListener lis) {
		TranslateAnimation anim = new TranslateAnimation(st, ed, st2, ed2);
		anim.setDuration(durationMillis);
		// Fill-after keeps the view drawn at the end offset once the animation stops, instead of
		// snapping back.
		anim.setFillAfter(true);
		v.startAnimation(anim);
		anim.setAnimationListener(lis);
	}

}
