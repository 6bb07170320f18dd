/*
 * Drives an expanding button menu inside the R.id.composer layout of the given activity. A
 * show/hide button toggles the child buttons of the wrapper in or out and rotates its icon.
 * Tapping a child hides the other children, grows the tapped one, and shrinks the show/hide
 * button. When that shrink ends, the show/hide button grows back on the UI thread, and the
 * OnItemLicker is told which child index was tapped. areButtonsShowing is the only state shared
 * between toggling and child clicks.
 */
package fwork.anim.menu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.lornedor.aibaby.R;

/**
 * 用来实现菜单栏动画效果
 */
public class CopyOfMenuManager {

	/** The storty add button wrapt */
	private ViewGroup composerButtonsWrapper;
	/**
	 * True when the children were last animated in. It only changes inside this class, so it can
	 * drift if the views are animated from elsewhere.
	 */
	private boolean areButtonsShowing;
	/** controls the storty add button */
	private View composerButtonsShowHideButton;
	private View composerButtonsShowHideButtonIcon;

	private Animation rotateStoryAddButtonIn;
	private Animation rotateStoryAddButtonOut;
	private RelativeLayout rlContainer;
	private Activity act;

	// 点击事件
	private OnItemLicker clicker;

	public CopyOfMenuManager(Activity act, OnItemLicker clicker) {
		this.act = act;
		this.clicker = clicker;
		// All later lookups go through the private findViewById below, so the ids must be inside
		// this container, not just anywhere in the activity.
		rlContainer = (RelativeLayout) act.findViewById(R.id.composer);
		initMoreButton();
	}

	private void initMoreButton() {
		composerButtonsWrapper = (ViewGroup) findViewById(R.id.composer_buttons_wrapper);
		composerButtonsShowHideButton = findViewById(R.id.composer_buttons_show_hide_button);
		composerButtonsShowHideButtonIcon = findViewById(R.id.composer_buttons_show_hide_button_icon);

		rotateStoryAddButtonIn = AnimationUtils.loadAnimation(act, R.anim.rotate_story_add_button_in);
		rotateStoryAddButtonOut = AnimationUtils.loadAnimation(act, R.anim.rotate_story_add_button_out);

		composerButtonsShowHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleComposerButtons();
			}
		});
		// The listener's position is the child's index in the wrapper at construction time.
		// Children added later get no listener.
		for (int i = 0; i < composerButtonsWrapper.getChildCount(); i++) {
			composerButtonsWrapper.getChildAt(i).setOnClickListener(
					new ComposerLauncher(i, new Runnable() {
						@Override
						public void run() {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									reshowComposer();
								}
							});
						}
					}));
		}
		composerButtonsShowHideButton.startAnimation(new ComposerButtonGrowAnimationIn(200));
	}

	/**
	 * Hides and shows the composer buttons
	 */
	private void toggleComposerButtons() {
		// The direction is chosen from the flag before it flips, so the first tap animates the
		// children IN and turns the icon with rotateStoryAddButtonIn.
		if (!areButtonsShowing) {
			ComposerButtonAnimation.startAnimations(composerButtonsWrapper, InOutAnimation.Direction.IN);
			composerButtonsShowHideButtonIcon.startAnimation(rotateStoryAddButtonIn);
		} else {
			ComposerButtonAnimation.startAnimations(composerButtonsWrapper, InOutAnimation.Direction.OUT);
			composerButtonsShowHideButtonIcon.startAnimation(rotateStoryAddButtonOut);
		}
		areButtonsShowing = !areButtonsShowing;
	}

	private void reshowComposer() {
		Animation growAnim = new ComposerButtonGrowAnimationIn(300);
		growAnim.setInterpolator(new OvershootInterpolator(2));
		composerButtonsShowHideButton.startAnimation(growAnim);
	}

	/**
	 * Starts the animations for all of the composer buttons. Instead of letting
	 * the button void creating animations for itself, we need to progagate the
	 * start of the animation throughout the buttons in order to gaurantee
	 * order.
	 * 
	 * @param clickedButton
	 *            The button that was clicked.
	 */
	private void startComposerButtonClickedAnimations(final View clickedButton,
			final Runnable runnable) {

		// Setting this to false keeps the next tap on the show/hide button as an IN toggle, since
		// the children are hidden below.
		areButtonsShowing = false;
		Animation shrinkAnim = new ComposerButtonShrinkAnimationOut(300);
		Animation growAnim = new ComposerButtonGrowAnimationOut(300);
		// The anticipate interpolator makes the show/hide button pull back slightly before
		// shrinking.
		shrinkAnim.setInterpolator(new AnticipateInterpolator(2));

		Animation.AnimationListener shrinkAnimListener = new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Clearing the icon's animation drops any rotation still applied by a toggle,
				// before the grow-back runnable runs.
				composerButtonsShowHideButtonIcon.clearAnimation();
				if (runnable != null) {
					runnable.run();
				}

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		};
		shrinkAnim.setAnimationListener(shrinkAnimListener);

		this.composerButtonsShowHideButton.startAnimation(shrinkAnim);
		for (int i = 0; i < composerButtonsWrapper.getChildCount(); i++) {
			View compoentButton = composerButtonsWrapper.getChildAt(i);

			// Only InOutImageButton children are affected, and they are matched by id. Children
			// sharing the clicked button's id would also grow rather than hide.
			if (compoentButton instanceof InOutImageButton) {
				if (compoentButton.getId() != clickedButton.getId()) {
					compoentButton.setVisibility(View.INVISIBLE);
				} else {
					compoentButton.startAnimation(growAnim);
				}
			}
		}
	}

	private class ComposerLauncher implements View.OnClickListener {
		int position;
		private final Runnable runnable;

		private ComposerLauncher(int position, Runnable runnable) {
			this.position = position;
			this.runnable = runnable;
		}

		@Override
		public void onClick(View v) {
			// Animations start before the callback, so the callback runs while the menu is already
			// closing. A null clicker is allowed and just skips the callback.
			startComposerButtonClickedAnimations(v, runnable);
			if (clicker != null) {
				clicker.onClick(v, position);
			}
			System.out.println("点击事件" + position);
		}

	}

	public interface OnItemLicker {
		/**
		 * 
		 * @param v
		 *            view
		 * @param pos
		 *            position of the view
		 */
		public void onClick(View v, int pos);
	}

	private View findViewById(int id) {
		return rlContainer.findViewById(id);
	}
}
