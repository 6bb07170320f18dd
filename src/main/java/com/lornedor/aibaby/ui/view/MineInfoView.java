/*
 * Binds every widget of the user's own profile screen to public fields: the row containers, the
 * text values in them, the avatar and code images, an edit field and a save button. Either
 * constructor supplies the root view, by inflating the layout with no parent or by taking an
 * existing one. find then looks up each widget once. Nothing else is set up, so callers attach
 * listeners and values themselves.
 */
package com.lornedor.aibaby.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornedor.aibaby.R;

public class MineInfoView {
    public LinearLayout llSign;
    public LinearLayout llId;
    public TextView tvSex;
    public LinearLayout llAvatar;
    public TextView tvName;
    public LinearLayout llMod;
    public EditText et;
    public LinearLayout llSex;
    public LinearLayout llNick;
    public TextView tvNick;
    public ImageView ivErWeiMa;
    public TextView tvLoc;
    public LinearLayout llAge;
    public LinearLayout llErWeiMa;
    public LinearLayout llLocation;
    public LinearLayout llHobby;
    public TextView tvAge;
    public TextView tvPhone;
    public TextView tvSign;
    public ImageView ivAvatar;
    public TextView tvId;
    public LinearLayout llName;
    public TextView tvHobby;

    public Button btnSave;

    public View view;
    public Context context;
    /**
     * Use this form when the screen is built in code. The caller must add view to a parent or
     * window.
     */
    public MineInfoView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.act_mine_detail, null);
        this.context = context;
        find();
    }

    /**
     * Use this form when the layout is already inflated. Any id that view lacks leaves its field
     * null.
     */
    public MineInfoView(View view, Context context) {
        this.view = view;
        this.context = context;
        find();
    }

    /**
     * Each cast requires the element with that id to be of the stated type, or a
     * ClassCastException is thrown here.
     */
    private void find() {
        llSign = (LinearLayout) view.findViewById(R.id.llSign);
        llId = (LinearLayout) view.findViewById(R.id.llId);
        tvSex = (TextView) view.findViewById(R.id.tvSex);
        llAvatar = (LinearLayout) view.findViewById(R.id.llAvatar);
        tvName = (TextView) view.findViewById(R.id.tvName);
        llMod = (LinearLayout) view.findViewById(R.id.llMod);
        et = (EditText) view.findViewById(R.id.et);
        llSex = (LinearLayout) view.findViewById(R.id.llSex);
        llNick = (LinearLayout) view.findViewById(R.id.llNick);
        tvNick = (TextView) view.findViewById(R.id.tvNick);
        ivErWeiMa = (ImageView) view.findViewById(R.id.ivErWeiMa);
        tvLoc = (TextView) view.findViewById(R.id.tvLoc);
        llAge = (LinearLayout) view.findViewById(R.id.llAge);
        llErWeiMa = (LinearLayout) view.findViewById(R.id.llErWeiMa);
        llLocation = (LinearLayout) view.findViewById(R.id.llLocation);
        llHobby = (LinearLayout) view.findViewById(R.id.llHobby);
        tvAge = (TextView) view.findViewById(R.id.tvAge);
        btnSave = (Button) view.findViewById(R.id.btnSave);
        tvSign = (TextView) view.findViewById(R.id.tvSign);
        ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        tvId = (TextView) view.findViewById(R.id.tvId);
        llName = (LinearLayout) view.findViewById(R.id.llName);
        tvHobby = (TextView) view.findViewById(R.id.tvHobby);
        tvPhone = (TextView) view.findViewById(R.id.tvPhone);
    }
}
