/*
 * Binds the widgets of the baby edit screen to public fields, from its own inflated layout or from
 * a given root, for callers to read and wire up.
 */
package com.lornedor.aibaby.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lornedor.aibaby.R;

public class BabyInfoEditView {
    public ImageView ivAvatar;
    public RadioButton rbtnF;
    public RadioButton rbtnM;
    /**
     * These et* fields are typed TextView. The casts succeed whether the layout holds an EditText
     * or a plain TextView, since EditText extends TextView.
     */
    public TextView etClass;
    public TextView etNick;
    public TextView etSchool;
    public TextView etBirth;

    public ImageButton ibtnClear;
    public RadioGroup rgpSex;
    public EditText etName;
    public TextView etSign;
    public Button btnAdd;

    public View view;
    public Context context;
    public BabyInfoEditView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.act_baby_info_detail_edit, null);
        this.context = context;
        find();
    }

    public BabyInfoEditView(View view, Context context) {
        this.view = view;
        this.context = context;
        find();
    }

    private void find() {
        ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        rbtnF = (RadioButton) view.findViewById(R.id.rbtnF);
        rbtnM = (RadioButton) view.findViewById(R.id.rbtnM);
        etClass = (TextView) view.findViewById(R.id.etClass);
        etNick = (TextView) view.findViewById(R.id.etNick);
        etSchool = (TextView) view.findViewById(R.id.etSchool);
        etBirth = (TextView) view.findViewById(R.id.etBirth);
        ibtnClear = (ImageButton) view.findViewById(R.id.ibtnClear);
        rgpSex = (RadioGroup) view.findViewById(R.id.rgpSex);
        // etName is the only field typed EditText, so its element must be an EditText.
        etName = (EditText) view.findViewById(R.id.etName);
        etSign = (TextView) view.findViewById(R.id.etSign);
        btnAdd = (Button) view.findViewById(R.id.btnAdd);
    }
}
