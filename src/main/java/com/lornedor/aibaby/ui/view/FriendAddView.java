/*
 * Binds the add-friend screen's input field, info text and three button views to public fields,
 * from an inflated layout or from a given root.
 */
package com.lornedor.aibaby.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lornedor.aibaby.R;

public class FriendAddView {
    public View btnPhone;
    public EditText etUser;
    public View btnSearch;
    public View btnClass;
    public TextView tvInfo;

    public View view;
    public Context context;
    public FriendAddView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.act_friend_add, null);

        this.context = context;
        find();
    }

    public FriendAddView(View view, Context context) {
        this.view = view;
        this.context = context;
        find();
    }

    private void find() {
        // The three button views are kept as plain Views with no cast, so any view type at these
        // ids works.
        btnPhone = view.findViewById(R.id.btnPhone);
        etUser = (EditText) view.findViewById(R.id.etUser);
        btnSearch = view.findViewById(R.id.btnSearch);
        btnClass = view.findViewById(R.id.btnClass);
        tvInfo = (TextView) view.findViewById(R.id.tvInfo);
    }
}
