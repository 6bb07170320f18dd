// Stand-in for android-wheel's AbstractWheelTextAdapter (copied into this package by the app; not
// served by any registry): the members YuansuoAdapter uses. Empty items are TextViews.
package com.handmark.pulltorefresh.library.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	protected Context context;
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	protected abstract CharSequence getItemText(int index);

	/**
	 * Abstract here, whereas the library's text adapter builds and fills a TextView from
	 * getItemText itself, so every subclass must create its own views.
	 */
	@Override
	public abstract View getItem(int index, View convertView, ViewGroup parent);

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return convertView != null ? convertView : new TextView(context);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	/** Tells the observers that the items changed. */
	protected void notifyDataChangedEvent() {
		for (DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}
}
