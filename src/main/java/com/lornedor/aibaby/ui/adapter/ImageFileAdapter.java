/*
 * Shows a list of image files as fixed-size square cells that are built in code rather than
 * inflated. Each cell holds one centered ImageView, loaded as a small image from the file's path.
 * When showAddBtn is set, a position equal to the data size is treated as a slot with no file
 * bound.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fwork.base.MyBaseAdapter;
import fwork.utils.DensityUtil;
import fwork.utils.ViewUtils;

import java.io.File;
import java.util.List;

/**
 * 图片列表适配器
 *
 */
public class ImageFileAdapter extends MyBaseAdapter<File> {

    /**
     * Both sizes are pixel values that initValue sets once from 2dp and 55dp, so each cell is 55dp
     * square with 2dp padding on every side.
     */
    int dpPadding;
    int ivWidth;
    /**
     * 是否显示添加图片按钮
     */
    boolean showAddBtn;

    public ImageFileAdapter(Context context, List<File> datas) {
        super(context, datas);
        initValue();
        showAddBtn = true;
    }

    public ImageFileAdapter(Context context, List<File> datas, boolean showAddBtn) {
        super(context, datas);
        initValue();
        this.showAddBtn = showAddBtn;
    }

    /**
     * Must run before getView, as both constructors ensure, because the cell sizes come from these
     * fields.
     */
    private void initValue() {
        dpPadding = (int) DensityUtil.dip2px(mContext, 2.0f);
        ivWidth = (int) DensityUtil.dip2px(mContext, 55.0f);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LinearLayout layout = new LinearLayout(mContext);
            layout.setLayoutParams(new AbsListView.LayoutParams(ivWidth,
                    ivWidth));
            layout.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
            layout.setGravity(Gravity.CENTER);

            holder.iv = new ImageView(mContext);
            holder.iv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            holder.iv.setAdjustViewBounds(true);
            holder.iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Adding the image with wrap-content sizes replaces the match-parent params set just
            // above, and CENTER_INSIDE scales the image down to fit inside the padded cell.
            layout.addView(holder.iv,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            convertView = layout;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With the add slot in use, the position one past the last file binds nothing; every other
        // position loads datas.get(position).
        if (showAddBtn && position == datas.size()) {

        } else {
            File file = datas.get(position);
            ViewUtils.setImageSmallFile(holder.iv, file.toString());
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView iv;
    }

    /**
     * 获取数据总数
     *
     * @return
     */
    @Override
    public int getCount() {
        // Both branches return the base count, so showAddBtn adds no slot to the count here.
        int count;
        if (showAddBtn) {
            count = super.getCount();
        } else {
            count = super.getCount();
        }
        return count;
    }
}
