package com.lornedor.aibaby.utils;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;

import fwork.utils.DensityUtil;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

public class MyViewUtils {
	/**
	 * Shared by every setImage call without its own options; setImage decodes with a copy of them
	 * at its own sample size.
	 */
	public static DisplayImageOptions opts = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

	/** The options with decoding options of their own at this sample size; opts stay as they are. */
	public static DisplayImageOptions sampled(DisplayImageOptions opts, int sample) {
		BitmapFactory.Options decoding = new BitmapFactory.Options();
		decoding.inSampleSize = sample;
		return new DisplayImageOptions.Builder().cloneFrom(opts).decodingOptions(decoding).build();
	}

	public static void setActHeadBgSize(View iv,ViewGroup.LayoutParams layoutParams) {
		setActHeadBgSize(iv, layoutParams, 2f);
	}
	/**设置页头切图统一大小
	 * @param rate 宽高比
	 */
	public static void setActHeadBgSize(View iv,ViewGroup.LayoutParams layoutParams,float rate) {
		layoutParams.width = DensityUtil.sWidth;
		// Height is screen width over rate, truncated: 1080 wide at rate 2 gives 540.
		layoutParams.height =(int) (DensityUtil.sWidth /rate);
		iv.setLayoutParams(layoutParams);
	}
	
	public static void setTvFace(TextView tv){
		setTvFace(tv, null);
	}
	public static void setTvFace(TextView tv,Typeface typeface){
		// Falls back to Config.typeface; if that is null too, the TextView keeps its current face.
		if(typeface==null)
			typeface=Config.typeface;
		if(typeface==null)
			return;
		tv.setTypeface(typeface);
	}
	
	/**根据小孩性别为头像设置图片资源
	 */
	public static void setChildAvatar(ImageView iv, int sex) {
		// 2 selects girl; every other value, including 0, selects boy.
		iv.setImageResource(sex==2?R.drawable.icon_avatar_girl_pic:R.drawable.icon_avatar_boy_pic);
	}
	/**根据爸爸(1)/mammy(2)为头像设置图片资源
	 * @param sex 1-爸爸
	 */
	public static void setUserAvatar(ImageView iv,int sex) {
		// 2 selects mammy; every other value selects dad.
		iv.setImageResource(sex==2?R.drawable.icon_avatar_mammy_pic:R.drawable.icon_avatar_dad_pic);
	}
	
	public static void setImage(ImageView iv,String surl,String url, String type) {
		setImage(iv, surl, url, type, opts);
	}
	public static void setImage(ImageView iv,String surl,String url, String type,DisplayImageOptions opts) {
		if( StrUtils.isNull(surl)){
			surl=url;
			// With no small url the full image is decoded subsampled; BitmapFactory rounds 5 down
			// to a power of two, so 4.
			opts = sampled(opts, 5);
		}else{
			// A copy for each call, because opts is shared and a display decodes later.
			opts = sampled(opts, 1);
		}
		String u = ViewUtils.getImageUrl(surl,
				type);
		ImageLoader.getInstance().displayImage(u, iv,opts);
	}
	
}
