/*
 * Holds references to the widgets of the leave-request screen as public fields. Either constructor
 * supplies the root view, by inflating the layout or by taking an existing one. find then binds
 * each widget and sizes and places the viewLine underline.
 */
package com.lornedor.aibaby.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lornedor.aibaby.R;

import fwork.utils.DensityUtil;

public class AskLeaveView {
    public RadioButton rbtnDisease;
    public ImageButton ibtnMore;
    public TextView tvTimeS;
    public Button btnSubmit;
    public RadioGroup rgp;
    public RadioButton rbtnEvent;
    public EditText etReason;
    public TextView tvDateE;
    public TextView tvDateS;
    public View viewLine;
    public TextView tvTimeE;

    public View view;
    public Context context;
    public int gap;
    public AskLeaveView(Context context) {
        // Inflated with no parent, so the caller must attach view to the screen.
        view = LayoutInflater.from(context).inflate(R.layout.act_ask_leave, null);
        this.context = context;
        find();
    }

    public AskLeaveView(View view, Context context) {
        this.view = view;
        this.context = context;
        find();
    }

    private void find() {
        rbtnDisease = (RadioButton) view.findViewById(R.id.rbtnDisease);
        ibtnMore = (ImageButton) view.findViewById(R.id.ibtnMore);
        tvTimeS = (TextView) view.findViewById(R.id.tvTimeS);
        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        rgp = (RadioGroup) view.findViewById(R.id.rgp);
        rbtnEvent = (RadioButton) view.findViewById(R.id.rbtnEvent);
        etReason = (EditText) view.findViewById(R.id.etReason);
        tvDateE = (TextView) view.findViewById(R.id.tvDateE);
        tvDateS = (TextView) view.findViewById(R.id.tvDateS);
        viewLine = (View) view.findViewById(R.id.viewLine);
        tvTimeE = (TextView) view.findViewById(R.id.tvTimeE);

        // The underline is 80dp wide. If there are no LayoutParams, new ones 2dp tall are made;
        // existing params must be LinearLayout ones or the cast fails.
        gap = DensityUtil.dip2px(context, 80);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewLine.getLayoutParams();
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(gap, DensityUtil.dip2px(context, 2));
        } else {
            lp.width = gap;
        }
        // Centres the line within the left half of the screen, then shifts it 13dp to the right.
        // For example, with sWidth 1080, gap 240 and 13dp giving 39, the margin is (540 - 240) / 2
        // + 39 = 189.
        lp.leftMargin = (DensityUtil.sWidth / 2 -gap) / 2 + DensityUtil.dip2px(context, 13);
        viewLine.setLayoutParams(lp);
    }
}
