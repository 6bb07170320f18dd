/*
 * Supplies rows that are each a centered, padded LinearLayout holding one ImageView. The image is
 * a fixed avatar drawable, capped at a height taken from a dimension resource. The String items
 * are not read here, so every row shows the same image. Row count and items come from
 * MyBaseAdapter.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lornedor.aibaby.R;

import fwork.base.MyBaseAdapter;

import java.util.List;

public class MinePartnerAdapter extends MyBaseAdapter<String> {

    /**
     * Raw pixel padding applied to all four sides of each row.
     */
    private int padding = 8;

    public MinePartnerAdapter(Context context,List<String> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            LinearLayout ll = new LinearLayout(mContext);
            ll.setGravity(Gravity.CENTER);
            ll.setPadding(padding, padding, padding, padding);
            holder.iv = new ImageView(mContext);
            holder.iv.setAdjustViewBounds(true);
            holder.iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            holder.iv.setImageResource(R.drawable.icon_avatar_boy_pic);
            // The setAdjustViewBounds(true) call above is what lets this max height take effect
            // while keeping the image's aspect ratio.
            holder.iv.setMaxHeight((int)mContext.getResources().getDimension(R.dimen.avatar_max_height_big));
            ll.addView(holder.iv);
            convertView = ll;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        return convertView;
    }


    static class ViewHolder {
        ImageView iv;
    }


}
