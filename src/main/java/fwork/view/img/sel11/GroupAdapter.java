/*
 * Shows picture folders in a grid, one cell per ImageBean: a square cover from the folder's top
 * picture, the folder name, and the picture count in parentheses. Cells are recycled by the grid
 * and fully rewritten on each call, and the cover height follows the grid's column width once it
 * is known.
 */
package fwork.view.img.sel11;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;

import fwork.base.MyBaseAdapter;
import fwork.view.img.sel.Constants;
import fwork.view.img.sel.Util;

import java.util.List;

/**
 * 图片文件夹格子：封面、文件夹名、图片数
 */
public class GroupAdapter extends MyBaseAdapter<ImageBean> {
	private GridView mGridView;

	public GroupAdapter(Context context, List<ImageBean> list, GridView gridView) {
		// 没有图片时list为null
		super(context, list);
		mGridView = gridView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_imgsel_group, parent, false);
		}
		ImageBean bean = datas.get(position);
		ImageView iv = (ImageView) convertView.findViewById(R.id.group_image);
		// 封面做成正方形，边长等于格子宽
		if (mGridView.getColumnWidth() > 0) {
			iv.getLayoutParams().height = mGridView.getColumnWidth();
		}
		((TextView) convertView.findViewById(R.id.group_title)).setText(bean.getFolderName());
		((TextView) convertView.findViewById(R.id.group_count)).setText("(" + bean.getImageCounts() + ")");
		Constants.imageLoader.displayImage("file://" + bean.getTopImagePath().getLocAddress(), iv,
				Constants.image_display_options, new Util.AnimateFirstDisplayListener());
		return convertView;
	}
}
