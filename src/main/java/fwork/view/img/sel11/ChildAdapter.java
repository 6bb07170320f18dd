/*
 * Shows one folder's pictures in a grid and ticks each cell whose local path matches a picture in
 * the selected list. The selected list is held by reference and replaced through
 * notifyDataSetChanged(selected), which redraws the visible cells so their ticks follow the
 * caller's list. Each cell is made square from the grid's column width and loads its picture from
 * the local file.
 */
package fwork.view.img.sel11;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Picture;

import fwork.base.MyBaseAdapter;
import fwork.view.img.sel.Constants;
import fwork.view.img.sel.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个文件夹里的图片格子，已选的（按本地路径比较）打勾
 */
public class ChildAdapter extends MyBaseAdapter<Picture> {
	private GridView mGridView;
	private ArrayList<Picture> mSelected;

	public ChildAdapter(Context context, List<Picture> list, GridView gridView, ArrayList<Picture> selected) {
		super(context, list);
		mGridView = gridView;
		mSelected = selected;
	}

	/** 已选列表变了，刷新勾选 */
	public void notifyDataSetChanged(ArrayList<Picture> selected) {
		mSelected = selected;
		notifyDataSetChanged();
	}

	/**
	 * Compares local paths with equals, so a different Picture object with the same path still
	 * counts as selected; the scan runs over the whole selection for every cell drawn.
	 */
	private boolean isSelected(Picture pic) {
		for (Picture p : mSelected) {
			if (p.getLocAddress().equals(pic.getLocAddress())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is, but the height, tick and image below are set again
		// on every call, so it never keeps the previous picture's state.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_imgsel_child, parent, false);
		}
		Picture pic = datas.get(position);
		ImageView iv = (ImageView) convertView.findViewById(R.id.child_image);
		// 图片做成正方形，边长等于格子宽
		if (mGridView.getColumnWidth() > 0) {
			// Skipped until the grid reports a positive column width, so early cells keep the
			// layout's own height.
			iv.getLayoutParams().height = mGridView.getColumnWidth();
		}
		((CheckBox) convertView.findViewById(R.id.child_checkbox)).setChecked(isSelected(pic));
		Constants.imageLoader.displayImage("file://" + pic.getLocAddress(), iv, Constants.image_display_options,
				new Util.AnimateFirstDisplayListener());
		return convertView;
	}
}
