package fwork.view.img.sel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;

import java.util.ArrayList;

/**
 * 相册列表：封面、相册名、照片数
 */
public class AlbumListViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Album> mAlbums = new ArrayList<Album>();

	public AlbumListViewAdapter(Context context) {
		mContext = context;
	}

	public void setAlbumsList(ArrayList<Album> albums) {
		mAlbums = albums;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAlbums.size();
	}

	@Override
	public Object getItem(int position) {
		return mAlbums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_imgsel_album, parent, false);
		}
		Album album = mAlbums.get(position);
		((TextView) convertView.findViewById(R.id.album_name)).setText(album.mName);
		((TextView) convertView.findViewById(R.id.album_num)).setText(album.mNum);
		Constants.imageLoader.displayImage("file://" + album.mCoverUrl,
				(ImageView) convertView.findViewById(R.id.album_cover), Constants.image_display_options,
				new Util.AnimateFirstDisplayListener());
		return convertView;
	}
}
