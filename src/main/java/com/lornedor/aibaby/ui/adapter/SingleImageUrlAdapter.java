/*
 * Supplies grid cells that each show one picture from a list of Picture objects, either as plain
 * images or as video thumbnails with a play icon. getView builds a row and keeps its ViewHolder in
 * the view's tag, or recycles a row and reads that holder back. It then picks an image source for
 * each picture from tfsSmallUrl, the local zip address, the local address or the remote URLs. The
 * isVideo setter and the constructor's imageType decide both the row size and which source is
 * tried.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.utils.MyViewUtils;

import fwork.base.MyBaseAdapter;
import fwork.utils.DensityUtil;
import fwork.utils.ViewUtils;

import java.util.List;

public class SingleImageUrlAdapter extends MyBaseAdapter<Picture> {
    int dpPadding;
    int ivWidth;

    int imageType;
    boolean isVideo;

    public SingleImageUrlAdapter(Context context, List<Picture> datas) {
        super(context, datas);
        initValue();
    }

    /**
     * With the two-argument constructor imageType stays 0. Only the value 1 changes how non-video
     * pictures load.
     */
    public SingleImageUrlAdapter(Context context, List<Picture> datas, int imageType) {
        super(context, datas);
        initValue();

        this.imageType = imageType;
    }

    private void initValue() {
        dpPadding = DensityUtil.dip2px(mContext, 1f);
        ivWidth = DensityUtil.dip2px(mContext, 68f);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is built and the size change applied only when a new row is inflated. So
        // isVideo must be set before the list first asks for rows, and rows created earlier keep
        // their old size.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflate(R.layout.item_baby_records_pictures_grid);
            holder.iv = (ImageView) convertView.findViewById(R.id.ivPic);
            holder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
            holder.rl_container = (RelativeLayout) convertView.findViewById(R.id.rl_container);

            if (isVideo) {
                ViewGroup.LayoutParams layoutParams = holder.rl_container.getLayoutParams();
                // Doubles both sides of the container and of the play icon, so a W by H cell
                // becomes 2W by 2H.
                layoutParams.height *= 2;
                layoutParams.width *= 2;
                holder.rl_container.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams layoutParams2 = holder.iv_play.getLayoutParams();
                layoutParams2.height *= 2;
                layoutParams2.width *= 2;
                holder.iv_play.setLayoutParams(layoutParams2);
            }
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        Picture p = datas.get(position);

        // The play icon's visibility is set on every call because a recycled row carries whatever
        // state it was last given.
        if (isVideo) {
            holder.iv_play.setVisibility(View.VISIBLE);
        }else {
            holder.iv_play.setVisibility(View.GONE);
        }

        // Video thumbnails try tfsSmallUrl first, then getLocZipAddress. Only when both are empty
        // does it fall back to MyViewUtils.setImage with the small URL, full URL and file type.
        if (isVideo) {
            if (!TextUtils.isEmpty(p.tfsSmallUrl)) {
                ImageLoader.getInstance().displayImage(p.tfsSmallUrl, holder.iv);
            } else if (!TextUtils.isEmpty(p.getLocZipAddress())) {
                ImageLoader.getInstance().displayImage(p.getLocZipAddress(), holder.iv);
            } else {
                MyViewUtils.setImage(holder.iv, p.getSmallFileUrl(), p.getFileUrl(), p.getFileType());
            }
        } else {
            // With imageType 1 the local address is always loaded as a file URI, even when it is
            // empty. Otherwise a non-empty local address wins over the remote URLs.
            if (imageType == 1) {
                ViewUtils.setImageSmallFile(holder.iv, "file://" + p.getLocAddress());
            } else {
                if (!TextUtils.isEmpty(p.getLocAddress())) {
                    ViewUtils.setImageSmallFile(holder.iv,  "file://" + p.getLocAddress());
                } else {
                    MyViewUtils.setImage(holder.iv, p.getSmallFileUrl(), p.getFileUrl(), p.getFileType());
                }
            }
        }

        return convertView;
    }

    class ViewHolder {
        ImageView iv;
        ImageView iv_play;
        RelativeLayout rl_container;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    /**
     * Only stores the flag. Rows already shown are not refreshed by this call.
     */
    public void isVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }
}
