/*
 * Binds the class screen's widgets: a horizontal list, a refreshable list, an avatar, a complete
 * button, a cover and a button bar. find also turns off pull-to-load and pull-to-refresh on the
 * refreshable list. setVisibility shows or hides the cover and the button bar as a pair.
 */
package com.lornedor.aibaby.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lornedor.aibaby.R;

import fwork.view.HorizontalListView;
import fwork.view.listview.LVUDRefresh;

public class ClassView {
    public HorizontalListView listH;
    public LVUDRefresh list;
    public ImageView ivAvatar;
    public Button btnComplete;
    public ImageView ivCover;
    public LinearLayout llBtn;

    public View view;
    public Context context;

    public ClassView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.act_class, null);
        this.context = context;
        find();
    }

    public ClassView(View view, Context context) {
        this.view = view;
        this.context = context;
        find();
    }

    private void find() {
        listH = (HorizontalListView) view.findViewById(R.id.listH);
        list = (LVUDRefresh) view.findViewById(R.id.list);
        ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        // Both pull gestures are off after construction and stay off unless a caller turns them on
        // again.
        list.setPullLoadEnable(false);
        list.setPullRefreshEnable(false);
        btnComplete = (Button) view.findViewById(R.id.btnComplete);
        // The view is cast to ImageButton but stored as ImageView. The element with this id must
        // be an ImageButton, or the cast throws.
        ivCover = (ImageButton) view.findViewById(R.id.ivCover);
        llBtn = (LinearLayout) view.findViewById(R.id.llBtn);
    }

    public void setVisibility(int code) {
        ivCover.setVisibility(code);
        llBtn.setVisibility(code);
    }
}
