/*
 * Fills the album list rows from a list of Album objects, loading each cover from a local file
 * through the shared image loader.
 */
package fwork.view.img.sel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;

import fwork.base.MyBaseAdapter;

import java.util.ArrayList;

/**
 * 相册列表：封面、相册名、照片数
 */
public class AlbumListViewAdapter extends MyBaseAdapter<Album> {

	public AlbumListViewAdapter(Context context) {
		// Starts empty, so the list shows nothing until setAlbumsList is called.
		super(context, new ArrayList<Album>());
	}

	public void setAlbumsList(ArrayList<Album> albums) {
		// Keeps the caller's list itself, so later changes to it show after the next notify.
		datas = albums;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Not attaching to parent gives the row its layout params while the list adds the row
			// itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_imgsel_album, parent, false);
		}
		Album album = datas.get(position);
		((TextView) convertView.findViewById(R.id.album_name)).setText(album.mName);
		((TextView) convertView.findViewById(R.id.album_num)).setText(album.mNum);
		Constants.imageLoader.displayImage("file://" + album.mCoverUrl,
				(ImageView) convertView.findViewById(R.id.album_cover), Constants.image_display_options,
				new Util.AnimateFirstDisplayListener());
		return convertView;
	}
}
