/*
 * Binds the widgets of the baby detail screen to public fields and groups some of them so callers
 * can switch them together. The constructors supply the root view and call find, which looks up
 * every widget and fills the arrows list. setArrowVisiable then applies one visibility to all
 * grouped arrows. setVisibility shows or hides the cover image and the button bar as a pair.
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

import fwork.image.rad.MyRadImageView;

import java.util.ArrayList;
import java.util.List;

public class BabyInfoDetailView {
    public LinearLayout llLocation;
    public ImageView arName;
    public MyRadImageView ivAvatar;
    public Button btnSave;
    public LinearLayout llGrade;
    public LinearLayout llSex;
    public LinearLayout llAvatar;
    public LinearLayout llNation;
    public TextView tvSchool;
    public LinearLayout llMod;
    public LinearLayout llAge;
    public TextView tvGrade;
    public TextView tvLoc;
    public TextView tvSign;
    public TextView tvAge;
    public LinearLayout llSign;
    public EditText et;
    public ImageView arNation;
    public LinearLayout llSchool;
    public TextView tvClass;
    public LinearLayout llNick;
    public TextView tvSex;
    public ImageView arNick;
    public TextView tvNation;
    public LinearLayout llClass;
    public ImageView arBirth;
    public ImageView arSex;
    public LinearLayout llName;
    public ImageView arAvatar;
    public TextView tvNick;
    public TextView tvName;
    private View ivCover;
    private View llBtn;

    public View view;
    public Context context;
    public BabyInfoDetailView(Context context) {
        // Inflating with a null parent drops the layout attributes of the root element until the
        // caller places it in a parent.
        view = LayoutInflater.from(context).inflate(R.layout.act_baby_info_detail, null);
        this.context = context;
        find();
    }

    public BabyInfoDetailView(View view, Context context) {
        this.view = view;
        this.context = context;
        find();
    }

    private void find() {
        llLocation = (LinearLayout) view.findViewById(R.id.llLocation);
        arName = (ImageView) view.findViewById(R.id.arName);
        // The element with this id must be a MyRadImageView, or the cast throws.
        ivAvatar = (MyRadImageView) view.findViewById(R.id.ivAvatar);
        btnSave = (Button) view.findViewById(R.id.btnSave);
        llGrade = (LinearLayout) view.findViewById(R.id.llGrade);
        llSex = (LinearLayout) view.findViewById(R.id.llSex);
        llAvatar = (LinearLayout) view.findViewById(R.id.llAvatar);
        llNation = (LinearLayout) view.findViewById(R.id.llNation);
        tvSchool = (TextView) view.findViewById(R.id.tvSchool);
        llMod = (LinearLayout) view.findViewById(R.id.llMod);
        llAge = (LinearLayout) view.findViewById(R.id.llAge);
        tvGrade = (TextView) view.findViewById(R.id.tvGrade);
        tvLoc = (TextView) view.findViewById(R.id.tvLoc);
        tvSign = (TextView) view.findViewById(R.id.tvSign);
        tvAge = (TextView) view.findViewById(R.id.tvAge);
        llSign = (LinearLayout) view.findViewById(R.id.llSign);
        et = (EditText) view.findViewById(R.id.et);
        arNation = (ImageView) view.findViewById(R.id.arNation);
        llSchool = (LinearLayout) view.findViewById(R.id.llSchool);
        tvClass = (TextView) view.findViewById(R.id.tvClass);
        llNick = (LinearLayout) view.findViewById(R.id.llNick);
        tvSex = (TextView) view.findViewById(R.id.tvSex);
        arNick = (ImageView) view.findViewById(R.id.arNick);
        tvNation = (TextView) view.findViewById(R.id.tvNation);
        llClass = (LinearLayout) view.findViewById(R.id.llClass);
        arBirth = (ImageView) view.findViewById(R.id.arBirth);
        arSex = (ImageView) view.findViewById(R.id.arSex);
        llName = (LinearLayout) view.findViewById(R.id.llName);
        arAvatar = (ImageView) view.findViewById(R.id.arAvatar);
        tvNick = (TextView) view.findViewById(R.id.tvNick);
        tvName = (TextView) view.findViewById(R.id.tvName);
        // ivCover and llBtn are kept as plain private views and are reached only through
        // setVisibility.
        ivCover = view.findViewById(R.id.ivCover);
        llBtn = view.findViewById(R.id.llBtn);
        // Five arrow icons are grouped here. arNation is bound above but not added, so
        // setArrowVisiable leaves it as it is. find runs once per instance, so each arrow is
        // listed once.
        arrows.add(arAvatar);
        arrows.add(arBirth);
        arrows.add(arName);
        arrows.add(arNick);
        arrows.add(arSex);
    }

    /**
     * This list is declared after find, but its initializer runs before any constructor body, so
     * it already exists when find adds to it.
     */
    private List<View> arrows = new ArrayList<>();
    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to every
     * grouped arrow.
     */
    public void setArrowVisiable(int visiable) {
        for (View v : arrows) {
            v.setVisibility(visiable);
        }
    }

    /**
     * The cover and the button bar always get the same visibility. code is a View visibility
     * constant.
     */
    public void setVisibility(int code) {
        ivCover.setVisibility(code);
        llBtn.setVisibility(code);
    }
}
