/*
 * Shows a grid of photo paths with a checkable toggle per cell and reports toggle taps to one
 * listener. The adapter only reads mSelected to set each toggle; the selection is changed by
 * whoever handles the listener and shows once the grid is redrawn.
 */
package fwork.view.img.sel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.lornedor.aibaby.R;

import fwork.base.MyBaseAdapter;

import java.util.ArrayList;

/**
 * 相册里的照片格子，每格一个勾选开关，已选的照片显示为选中
 */
public class GridViewAdapter extends MyBaseAdapter<String> {

	public interface OnItemClickListener {
		void onItemClick(ToggleButton toggleButton, int position, String path, boolean isChecked);
	}

	private ArrayList<String> mSelected;
	private OnItemClickListener mListener;

	public GridViewAdapter(Context context, ArrayList<String> photos, ArrayList<String> selected) {
		super(context, photos);
		// Shared reference, not a copy; contains scans it once per cell.
		mSelected = selected;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_imgsel_grid, parent, false);
		}
		final String path = datas.get(position);
		final ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.grid_toggle);
		// Set on every bind because reused cells come back holding another path's state.
		toggle.setChecked(mSelected.contains(path));
		// Replaced on every bind so the click reports this cell's current position and path; the
		// toggle has already flipped by then, so isChecked is the new state.
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(toggle, position, path, toggle.isChecked());
				}
			}
		});
		Constants.imageLoader.displayImage("file://" + path, (ImageView) convertView.findViewById(R.id.grid_image),
				Constants.image_display_options, new Util.AnimateFirstDisplayListener());
		return convertView;
	}
}
