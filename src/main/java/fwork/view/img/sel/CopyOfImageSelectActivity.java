/*
 * Lets the user pick up to a set number of photos from the device's image media store, grouped
 * into albums by the value Util.getDir returns for each path, and returns paths to compressed
 * copies. Albums load on a worker thread. Tapping one posts an event through the default EventBus,
 * and onEvent swaps the album list for a grid of that album's photos. Picks are tracked both in
 * mSelectedPhotos and in hashMap, which maps each picked path to its thumbnail in the horizontal
 * strip; removePath keeps the two in step and refreshes the counter on the OK button. Back returns
 * from the grid to the list before it closes the screen.
 */
package fwork.view.img.sel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.MyBaseActivity;

import de.greenrobot.event.EventBus;

import fwork.image.compress.CompressUtils;
import fwork.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 多选图片
 * 
 */
public class CopyOfImageSelectActivity extends MyBaseActivity implements View.OnClickListener {
	
	/**
	 * Result extra key for the list of chosen file paths, sent with result code 200.
	 */
	public static final String RES_PICTURES= "res_pictures";
	private HorizontalScrollView scroll_view;
	private Context context;
	private ListView listView;
	private GridView gridView;
	private LinearLayout selectedImageLayout;
	private TextView tvTitle;
	private TextView okButton;

	// 相册列表
	private ArrayList<Album> albums = new ArrayList<Album>();
	// 照片路径列表
	private ArrayList<String> mPhotos = new ArrayList<String>();
	// 选择图片路径列表
	private ArrayList<String> mSelectedPhotos = new ArrayList<String>();

	private AlbumListViewAdapter listViewAdapter;
	private GridViewAdapter gridViewAdapter;

	/**
	 * Maps each picked path to its thumbnail in selectedImageLayout; membership here is what
	 * counts as picked.
	 */
	private HashMap<String, ImageView> hashMap = new HashMap<String, ImageView>();

	private EventBus eventBus;
	/**
	 * Maximum number of picks, read from the BASE_INTENT_DATA extra, with 9 when it is absent.
	 */
	private int mCount;

	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_album_image_select_mult);
		context = this;

		listView = (ListView) findViewById(R.id.list_view);
		gridView = (GridView) findViewById(R.id.grid_view);
		selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);
		scroll_view = (HorizontalScrollView) findViewById(R.id.scrollview);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		okButton = (TextView) findViewById(R.id.ok_button);
		tvTitle.setText("选择图片");
		
		mCount=getIntent().getIntExtra("BASE_INTENT_DATA", 9);
		okButton.setText("完成"+"("+mSelectedPhotos.size()+"/"+mCount+")");
		init();
	}

	private void init() {
		findViewById(R.id.btnLeft).setOnClickListener(this);
		okButton.setOnClickListener(this);

		eventBus = EventBus.getDefault();
		// Registering is what delivers the TestEvent posts below to onEvent.
		eventBus.register(this);

		listViewAdapter = new AlbumListViewAdapter(getApplicationContext());

		listViewAdapter.setAlbumsList(albums);
		listView.setAdapter(listViewAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click is not handled here but posted as a named event carrying the position;
				// onEvent acts only on this name.
				TestEvent event = new TestEvent("list_view_item_click");
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				event.set_bundle(bundle);
				eventBus.post(event);
			}
		});
		
		show();
		// The media-store scan runs off the UI thread. The progress opened by show() is dismissed,
		// and the adapter refreshed, back on the UI thread once the albums are ready.
		new Thread(){
			public void run() {
				final ArrayList<Album> albums = getAlbums();
				
				mAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismiss();
						CopyOfImageSelectActivity.this.albums.addAll(albums);
						listViewAdapter.setAlbumsList(CopyOfImageSelectActivity.this.albums);
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_button:
			clickOkBtn();
			break;
		case R.id.btnLeft:
			clickBack();
			break;
		default:
			break;
		}
	}

	private void clickOkBtn() {
		new Thread(){
		public void run() {
			final ArrayList<String> desFiles = new ArrayList<String>();
			for(int i=0;i<mSelectedPhotos.size();i++){
			String path = FileUtils.getMineFilePath(mAct, "/locFiles/");
			final String srcFile=mSelectedPhotos.get(i);
			// Each copy is named from the current milliseconds with a .dat ending in the app's
			// locFiles directory. The callback adds the compressed path on success or falls back
			// to the original path on failure.
			final String desPath=path+"/IMG_"+System.currentTimeMillis()+".dat";
			new CompressUtils().compressInThread(srcFile, desPath, new CompressUtils.OnCompressFinish() {
				@Override
				public void onFinish(int id, boolean successFlag) {
					if(successFlag){
						desFiles.add(desPath);
					}else{
						desFiles.add(srcFile);
					}
				}
			});
		}
		Intent data=new Intent().putExtra(RES_PICTURES, desFiles);
		setResult(200, data);
		finish();
	}
	}.start();
	}

	private void clickBack() {
		// An invisible list means an album's grid is showing, so back first returns to the album
		// list and closes the activity only from there.
		if (listView.getVisibility() == View.INVISIBLE) {
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.INVISIBLE);
			tvTitle.setText("相册");
		} else {
			this.finish();
		}
	}

	/**
	 * 查找本地手机所有相册,相册里面有照片
	 * 
	 * @return
	 */
	public ArrayList<Album> getAlbums() {
		ArrayList<Album> albums = new ArrayList<Album>();
		Cursor mCursor;
		ContentResolver contentResolver = getContentResolver();
		// 只查询图片路径列
		String[] projection = { MediaStore.Images.Media.DATA };

		// Only the file path column is read, sorted by bucket display name. The first photo met
		// for a given Util.getDir value becomes that album's cover.
		mCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		mCursor.moveToFirst();

		int fileNum = mCursor.getCount();

		for (int counter = 0; counter < fileNum; counter++) {
			Log.w("tag", "---file is:" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA)));

			String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			String file_dir = Util.getDir(path);
			boolean in_albums = false;
			// Linear search over the albums found so far, so each Util.getDir value yields exactly
			// one album.
			for (Album temp_album : albums) {
				if (temp_album.mName.equals(file_dir)) {
					in_albums = true;
					break;
				}
			}

			if (!in_albums) {
				Album album = new Album();
				album.mName = Util.getDir(path);
				// Each new album runs getPicNum, a second full query over all images, and stores
				// the count in parentheses, such as (12).
				album.mNum = "(" + getPicNum(album.mName) + ")";
				album.mCoverUrl = path;
				albums.add(album);
			}

			mCursor.moveToNext();
		}
		mCursor.close();
		return albums;
	}

	public int getPicNum(String album_file_dir) {
		Cursor mCursor;
		ContentResolver contentResolver = getContentResolver();
		// 只查询图片路径列
		String[] projection = { MediaStore.Images.Media.DATA };

		mCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		mCursor.moveToFirst();

		int fileNum = mCursor.getCount();
		int photo_num = 0;

		for (int counter = 0; counter < fileNum; counter++) {
			Log.w("tag", "---file is:" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA)));

			String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			String file_dir = Util.getDir(path);

			// Counts paths whose Util.getDir value equals the album name exactly.
			if (album_file_dir.equals(file_dir)) {
				photo_num++;
			}
			mCursor.moveToNext();
		}
		mCursor.close();
		return photo_num;
	}

	public ArrayList<String> getPhotos(String album_dir) {
		ArrayList<String> photos = new ArrayList<String>();
		Cursor mCursor;
		ContentResolver contentResolver = getContentResolver();
		// 只查询图片路径列
		String[] projection = { MediaStore.Images.Media.DATA };

		mCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		mCursor.moveToFirst();

		int fileNum = mCursor.getCount();

		for (int counter = 0; counter < fileNum; counter++) {
			Log.w("tag", "---file is:" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA)));

			String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			String file_dir = Util.getDir(path);

			// Collects every image path whose Util.getDir value equals the chosen album's name, in
			// the query's sort order.
			if (file_dir.equals(album_dir)) {
				photos.add(path);
			}
			mCursor.moveToNext();
		}
		mCursor.close();
		return photos;
	}

	public void onEvent(TestEvent event) {
		if (event.get_string().equals("list_view_item_click")) {
			Bundle bundle = event.get_bundle();
			listView.setVisibility(View.INVISIBLE);
			gridView.setVisibility(View.VISIBLE);

			// The position indexes this.albums, the same list the album adapter was given, so the
			// two must stay in the same order.
			String album_dir = this.albums.get(bundle.getInt("position")).mName;
			tvTitle.setText(album_dir);

			mPhotos = getPhotos(album_dir);

			// mSelectedPhotos is the same list across album switches, so picks made in one album
			// remain when another is opened.
			gridViewAdapter = new GridViewAdapter(getApplicationContext(), mPhotos, mSelectedPhotos);

			gridView.setAdapter(gridViewAdapter);

			gridViewAdapter.setOnItemClickListener(new GridViewAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(final ToggleButton toggleButton, final int position, final String path, boolean isChecked) {
					// At the limit, for example with 9 of 9 picked, any tap unchecks the toggle. A
					// tap on a picked photo removes it, while a tap on a new one only shows the
					// toast.
					if (mSelectedPhotos.size() >= mCount) {
						toggleButton.setChecked(false);
						if (!removePath(path))
							Toast.makeText(context, "只能选择"+mCount+"张图片", Toast.LENGTH_LONG).show();
						return;
					}
					if (isChecked) {
						// The hashMap check keeps a path from being added twice if the listener
						// fires again for a photo already picked.
						if (!hashMap.containsKey(path)) {
							final ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.album_list_choose_imageview, selectedImageLayout, false);
							selectedImageLayout.addView(imageView);
							// The 100 ms delay lets the strip lay out the new thumbnail before it
							// is measured. If its content is wider than the scroll view, the view
							// scrolls to the end so the newest pick shows.
							imageView.postDelayed(new Runnable() {
								@Override
								public void run() {
									int off = selectedImageLayout.getMeasuredWidth() - scroll_view.getWidth();
									if (off > 0) {
										scroll_view.smoothScrollTo(off, 0);
									}
								}
							}, 100);
							hashMap.put(path, imageView);
							mSelectedPhotos.add(path);
							Constants.imageLoader.displayImage("file://" + mPhotos.get(position), imageView, Constants.image_display_options, new Util.AnimateFirstDisplayListener());
							// Tapping a thumbnail in the strip unchecks the grid toggle and drops
							// the pick.
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									toggleButton.setChecked(false);
									removePath(path);
								}
							});
							okButton.setText("完成"+"("+mSelectedPhotos.size()+"/"+mCount+")");
						}
					} else {
						removePath(path);
					}
				}
			});
		}
	}

	/**
	 * 移除照片
	 * 
	 * @param path
	 */
	private boolean removePath(String path) {
		// Returns false when the path is not picked, which the limit check uses to tell a deselect
		// from a tap on a new photo.
		if (hashMap.containsKey(path)) {
			selectedImageLayout.removeView(hashMap.get(path));
			hashMap.remove(path);
			removeOneData(mSelectedPhotos, path);
			okButton.setText("完成"+"("+mSelectedPhotos.size()+"/"+mCount+")");
			return true;
		}
		return false;
	}

	private void removeOneData(ArrayList<String> list, String s) {
		// Only the first equal entry is removed, and the break stops the loop before the shifted
		// list is read further.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(s)) {
				list.remove(i);
				break;
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=true;
		// A back key-down is consumed by clickBack and returns true; all other keys go to the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			clickBack();
		}else{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
}
