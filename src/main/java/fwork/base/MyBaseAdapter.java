/*
 * Base list adapter holding the context and a shared data list; subclasses supply getView and may
 * swap datas, then notify the list themselves.
 */
package fwork.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类，数据放在datas中
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> datas;

	public MyBaseAdapter(Context context, List<T> datas) {
		this.mContext = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		// A null list counts as empty; getItem has no such check and needs a non-null list and a
		// valid position.
		return datas == null ? 0 : datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	/**
	 * 加载布局
	 */
	public View inflate(int layoutId) {
		// With no parent, the layout root's layout_ attributes are not applied.
		return LayoutInflater.from(mContext).inflate(layoutId, null);
	}
}
