/*
 * Drives an animated popup menu of composer buttons inside the activity layout. A show/hide button
 * toggles the child buttons in and out, and the rl_composer overlay is visible while the menu is
 * open and closes it when tapped. Each child button gets a ComposerLauncher that plays the
 * clicked-button animation, then reports the child's index to the item listener. The default
 * listener maps indexes 0 to 4 to finishing the activity or starting a screen. The toggle, the
 * overlay click and the click animation all read and reset areButtonsShowing.
 */
package fwork.anim.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.act.baby.AskLeaveActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordPubActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;
import com.lornedor.aibaby.ui.act.chat.ChatActivity;
import com.lornedor.aibaby.ui.act.mine.FriendNewActivity;

import fwork.base.BaseActivity;

public class MenuManager {
	public RelativeLayout rl_composer;
	private RelativeLayout rlContainer;
	/**
	 * Request code used when item 2 starts the publish screen, so the host activity can recognise
	 * that result.
	 */
	public static final int REQ_PUBLISH_NEW_REC = 2001;
	private ViewGroup composerButtonsWrapper;
	private View composerButtonsShowHideButton;
	private View composerButtonsShowHideButtonIcon;
	private Animation rotateStoryAddButtonIn;
	private Animation rotateStoryAddButtonOut;
	/**
	 * True while the child buttons are expanded; it decides whether the next toggle plays the IN
	 * or the OUT animation.
	 */
	private boolean areButtonsShowing;
	private Activity act;
	private OnItemLicker clicker;

	public MenuManager(Activity a, OnItemLicker clicker) {
		act = a;

		// Both containers must be found before initMoreButton, because the private findViewById
		// helper searches inside rlContainer.
		rlContainer = (RelativeLayout) act.findViewById(R.id.composer);
		rl_composer = (RelativeLayout) act.findViewById(R.id.rl_composer);

		initMoreButton();

		// Used only when no listener is passed in. It hides the overlay, then handles the
		// position: 0 finishes the activity, 1 and 4 start plain screens, 2 starts the publish
		// screen for a result, and 3 opens the group chat. Any other position does nothing.
		this.clicker = clicker == null ? new OnItemLicker() {

			@Override
			public void onClick(View v, int position) {
				rl_composer.setVisibility(View.GONE);
				switch (position) {
				case 0:
					act.finish();
					break;
				case 1:
					Intent intent = new Intent(act, AskLeaveActivity.class);
					act.startActivity(intent);
					break;
				case 2:
					Intent intent2 = new Intent(act,
							BabyRecordPubActivity.class);
					// The false DATA extra is added only when the host is not BabyRecordsActivity.
					if (!(act instanceof BabyRecordsActivity)) {
						intent2.putExtra(BaseActivity.DATA, false);
					}
					act.startActivityForResult(intent2, REQ_PUBLISH_NEW_REC);
					break;

				case 3:
					goGroupChat();
					break;
				case 4:
					Intent intent3 = new Intent(act, FriendNewActivity.class);
					act.startActivity(intent3);
					break;

				default:
					break;
				}

			}
		} : clicker;
	}

	/**
	 * Expects the classroom id to contain an underscore. The chat shows the text before the last
	 * one, so "abc_12" shows "abc". The whole id becomes the jid, with item type 2.
	 */
	private void goGroupChat() {
		String classRoom = Config.userInfo.babyInfo.getClassRoom();
		Friend f = new Friend();
		f.setJid(classRoom);
		f.setShowName(classRoom.substring(0, classRoom.lastIndexOf("_")));
		f.setItemType(2);
		Intent intent = new Intent(act, ChatActivity.class);
		intent.putExtra(BaseActivity.DATA, f);
		act.startActivity(intent);
	}

	private void initMoreButton() {
		composerButtonsWrapper = (ViewGroup) findViewById(R.id.composer_buttons_wrapper);
		composerButtonsShowHideButton = findViewById(R.id.composer_buttons_show_hide_button);
		composerButtonsShowHideButtonIcon = findViewById(R.id.composer_buttons_show_hide_button_icon);

		rotateStoryAddButtonIn = AnimationUtils.loadAnimation(act,
				R.anim.rotate_story_add_button_in);
		rotateStoryAddButtonOut = AnimationUtils.loadAnimation(act,
				R.anim.rotate_story_add_button_out);

		// Tapping the overlay only acts while the menu is open. It plays the OUT animation,
		// rotates the icon back, hides the overlay and clears the flag.
		rl_composer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (areButtonsShowing) {
					ComposerButtonAnimation.startAnimations(
							composerButtonsWrapper, InOutAnimation.Direction.OUT);
					composerButtonsShowHideButtonIcon

							.startAnimation(	rotateStoryAddButtonOut);
					rl_composer.setVisibility(View.GONE);
					areButtonsShowing = false;
				}
			}
		});

		composerButtonsShowHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleComposerButtons();
			}
		});

		// 设置点击
		for (int i = 0; i < composerButtonsWrapper.getChildCount(); i++) {
			composerButtonsWrapper.getChildAt(i).setOnClickListener(
					new ComposerLauncher(i, new Runnable() {
						@Override
						public void run() {
							// 恢复
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									reshowComposer();
								}
							});
						}
					}));
		}

		composerButtonsShowHideButton
				.startAnimation(new ComposerButtonGrowAnimationIn(200));

	}

	/**
	 * The flag flips only after the animations start, so the branch is chosen by the state before
	 * the click.
	 */
	private void toggleComposerButtons() {
		if (!areButtonsShowing) {
			ComposerButtonAnimation.startAnimations(composerButtonsWrapper,
					InOutAnimation.Direction.IN);
			composerButtonsShowHideButtonIcon
					.startAnimation(rotateStoryAddButtonIn);
			rl_composer.setVisibility(View.VISIBLE);
		} else {
			ComposerButtonAnimation.startAnimations(composerButtonsWrapper,
					InOutAnimation.Direction.OUT);
			composerButtonsShowHideButtonIcon
					.startAnimation(rotateStoryAddButtonOut);

			rl_composer.setVisibility(View.GONE);
		}

		areButtonsShowing = !areButtonsShowing;
	}

	/**
	 * Brings the show/hide button back with an overshoot after the item-click animation has shrunk
	 * it away.
	 */
	private void reshowComposer() {
		Animation growIn = new ComposerButtonGrowAnimationIn(300);
		growIn.setInterpolator(new OvershootInterpolator(2.0f));
		composerButtonsShowHideButton.startAnimation(growIn);
	}

	/**
	 * Marks the menu closed without playing the OUT animation. The main button shrinks, the
	 * InOutImageButton children that were not clicked become invisible, and the clicked one grows
	 * out. Buttons are matched by view id, so the children need distinct ids.
	 */
	private void startComposerButtonClickedAnimations(View view,
			final Runnable runnable) {
		areButtonsShowing = false;

		Animation shrinkOut1 = new ComposerButtonShrinkAnimationOut(300);
		Animation growOut = new ComposerButtonGrowAnimationOut(300);
		shrinkOut1.setInterpolator(new AnticipateInterpolator(2.0f));
		shrinkOut1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the icon's animation drops the rotated state before the callback
				// re-shows the button.
				composerButtonsShowHideButtonIcon.clearAnimation();
				if (runnable != null) {
					runnable.run();
				}
			}
		});

		composerButtonsShowHideButton.startAnimation(shrinkOut1);
		for (int i = 0; i < composerButtonsWrapper.getChildCount(); i++) {
			View button = composerButtonsWrapper.getChildAt(i);
			if (button instanceof InOutImageButton) {
				if (button.getId() != view.getId()) {
					button.setVisibility(View.INVISIBLE);
				} else {
					button.startAnimation(growOut);
				}
			}
		}
	}

	private class ComposerLauncher implements View.OnClickListener {

		int position;
		private final Runnable runnable;

		private ComposerLauncher(int position, final Runnable runnable) {
			this.position = position;
			this.runnable = runnable;
		}

		@Override
		public void onClick(View view) {
			// The click animation starts before the listener runs, so the listener acts while the
			// buttons are still animating.
			startComposerButtonClickedAnimations(view, runnable);
			if (clicker != null) {
				clicker.onClick(view, position);
			}
			System.out.println("点击事件" + position);
		}
	}

	/**
	 * Searches only inside the composer container, not the whole activity.
	 */
	private View findViewById(int resId) {
		return rlContainer.findViewById(resId);
	}

	public interface OnItemLicker {
		public void onClick(View v, int position);
	}
}
