/*
 * An AnimationSet with a shared interpolator whose contents come from a subclass, adding IN or OUT
 * parts chosen by the direction before a single duration is applied to the whole set.
 */
package fwork.anim.menu;

import android.view.View;
import android.view.animation.AnimationSet;

public abstract class InOutAnimation extends AnimationSet {

	public enum Direction {
		IN, OUT
	}

	public Direction direction;

	protected abstract void addInAnimation(View... view);

	protected abstract void addOutAnimation(View... view);

	public InOutAnimation(Direction direction, long duration, View... view) {
		super(true);
		this.direction = direction;
		// The abstract add methods run inside this constructor, before any subclass constructor
		// body, so they cannot rely on subclass fields being initialised.
		switch (this.direction) {
		case IN:
			addInAnimation(view);
			break;
		case OUT:
			addOutAnimation(view);
			break;
		}
		setDuration(duration);
	}
}
