/*
 * Wires a title bar view: it finds the left button, the right image button, the right text button
 * and the title, and routes the right buttons' clicks to the activity's onClick.
 */
package fwork.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lornedor.aibaby.R;

public class TopManager {
	public BaseActivity mAct;
	public View topView;
	public Button btnRight;
	public ImageButton ibtnRight;
	public ImageButton ibtnLeft;
	public TextView tvTitle;

	public TopManager(BaseActivity act, View topView) {
		mAct = act;
		this.topView = topView;
	}

	public void init(String title) {
		init(title, -1);
	}

	public void init(String title, String rightText) {
		init(true, title, -1, rightText);
	}

	public void init(String title, int rightResId) {
		init(true, title, rightResId, null);
	}

	/**
	 * The left button finishes the activity when hasLeft is true and is hidden otherwise. A
	 * rightResId of -1 leaves the image button alone. A value of -2 shows it and wires clicks but
	 * keeps its current image, and any other value also sets the image. The text button appears
	 * only for non-empty text.
	 */
	public void init(boolean hasLeft, String title, int rightResId,
			String rightText) {

		ibtnLeft = (ImageButton) topView.findViewById(R.id.btnLeft);
		ibtnRight = (ImageButton) topView.findViewById(R.id.ibtnRight);
		btnRight = (Button) topView.findViewById(R.id.btnRight);
		tvTitle = (TextView) topView.findViewById(R.id.tvTitle);

		if (hasLeft) {
			ibtnLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mAct.finish();
				}
			});
		} else {
			ibtnLeft.setVisibility(View.GONE);
		}
		if (rightResId != -1) {
			ibtnRight.setVisibility(View.VISIBLE);
			ibtnRight.setOnClickListener(mAct);
		}
		if (rightResId != -1 && rightResId != -2) {
			ibtnRight.setImageResource(rightResId);
		}

		if (!TextUtils.isEmpty(rightText)) {
			btnRight.setText(rightText);
			btnRight.setOnClickListener(mAct);
			btnRight.setVisibility(View.VISIBLE);
		}

		tvTitle.setText(title);

	}
}
