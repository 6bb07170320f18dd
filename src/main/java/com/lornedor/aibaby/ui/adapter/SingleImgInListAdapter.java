/*
 * Shows one picture per position by building every item view up front and returning the same
 * cached view for that position. initValue, run from both constructors, inflates a grid cell for
 * each Picture, fills its image with ViewUtils.setSmallImage and stores the cell in a SparseArray
 * keyed by index. getView then only looks the index up.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Picture;

import fwork.base.MyBaseAdapter;
import fwork.utils.DensityUtil;
import fwork.utils.ViewUtils;

import java.util.List;

public class SingleImgInListAdapter extends MyBaseAdapter<Picture> {
    int dpPadding;
    int ivWidth;

    int imageType;
    boolean isVideo;

    private SparseArray<View> views = new SparseArray<>();

    public SingleImgInListAdapter(Context context, List<Picture> datas) {
        super(context, datas);
        initValue();
    }

    public SingleImgInListAdapter(Context context, List<Picture> datas, int imageType) {
        super(context, datas);
        initValue();

        this.imageType = imageType;
    }

    private void initValue() {
        dpPadding = DensityUtil.dip2px(mContext, 1f);
        ivWidth = DensityUtil.dip2px(mContext, 68f);

        // Clearing first ties the cache to the current list. When datas is null the loop does not
        // run and the cache stays empty.
        views.clear();
        for (int i = 0; datas != null && i < datas.size(); i++) {
            View view = inflate(R.layout.item_baby_records_pictures_grid);
            ImageView iv = (ImageView) view.findViewById(R.id.ivPic);
            ViewUtils.setSmallImage(iv, datas.get(i));
            views.append(i, view);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each position returns the view built for it in initValue.
        return views.get(position);
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    public void isVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }
}
