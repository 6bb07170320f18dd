/*
 * Shows pictures in a four-column grid. Each square thumbnail is sized from the screen width and
 * drawn from a local file or a remote URL according to the picture's image type. Items whose type
 * is not 1 also show a play overlay.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Picture;

import fwork.base.MyBaseAdapter;
import fwork.utils.DensityUtil;
import fwork.utils.ViewUtils;

import java.util.List;

public class GridImageAdapter extends MyBaseAdapter<Picture> {
    /**
     * Side of each square cell in pixels: the screen width minus the outer padding and eight 2dp
     * gaps, divided by four. For example, a 1080px screen at 3x density with 12dp padding gives
     * (1080 - 36 - 48) / 4 = 249.
     */
    private int line;

    public GridImageAdapter(Context context, List<Picture> datas, int dpPadding) {
        super(context, datas);
        int dip2px = DensityUtil.dip2px(mContext, dpPadding);
        int dip2px2 = DensityUtil.dip2px(mContext, 2.0f) * 8;
        line = (DensityUtil.sWidth - dip2px - dip2px2) / 4;
    }

    public GridImageAdapter(Context context, List<Picture> datas) {
        super(context, datas);
        int dip2px = DensityUtil.dip2px(mContext, 12.0f);
        int dip2px2 = DensityUtil.dip2px(mContext, 2.0f) * 8;
        line = (DensityUtil.sWidth - dip2px - dip2px2) / 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated for every position and convertView is not used, so no state
        // carries over between cells.
        View view = inflate(R.layout.item_notice_publish_pic_show);
        ImageView iv = (ImageView) view.findViewById(R.id.iv);
        ImageView iv_tag = (ImageView) view.findViewById(R.id.iv_tag);
        ImageView previre_play = (ImageView) view.findViewById(R.id.previre_play);

        ViewGroup.LayoutParams params = iv.getLayoutParams();
        ViewGroup.LayoutParams iv_tagparams = iv_tag.getLayoutParams();
        params.height = line;
        params.width = line;
        // The tag image is four fifths of the cell, computed in integer steps: 249 / 5 = 49, and
        // 49 * 4 = 196.
        iv_tagparams.height = (line / 5) * 4;
        iv_tagparams.width = (line / 5) * 4;
        iv.setLayoutParams(params);
        iv_tag.setLayoutParams(iv_tagparams);

        Picture pic = datas.get(position);
        if(pic.type == 1){
            previre_play.setVisibility(View.GONE);
        }else{
            previre_play.setVisibility(View.VISIBLE);
        }
        iv.setBackgroundColor(Color.GRAY);
        switch (pic.getImageType()) {
            case 0:
                iv.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 1:
                ImageLoader.getInstance().displayImage("file://" + pic.getLocAddress(), iv);
                break;
            case 2:
                ViewUtils.setImage(iv, pic.getSmallFileUrl(), pic.getFileUrl(), pic.getFileType());
                break;
        }
        return view;
    }
}
