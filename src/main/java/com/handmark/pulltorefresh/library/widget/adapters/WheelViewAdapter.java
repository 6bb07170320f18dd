package com.handmark.pulltorefresh.library.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies item views to a wheel and reports data changes through registered DataSetObservers. A
 * non-null convertView is an earlier view the implementation may refill instead of creating a new
 * one, and the same applies to the empty item.
 */
public interface WheelViewAdapter {

	 /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * 
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter.
     * 
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
    
    /**
     * Returns the number of items in this adapter
     * 
     * @return the count of available items
     */
    int getItemsCount();
    
    /**
     * Returns a view for item at specified position
     * 
     * @param index the item position
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item view
     */
    View getItem(int index, View convertView, ViewGroup parent);
    
    /**
     * Returns an empty item view that will be displayed
     * 
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the empty view
     */
    View getEmptyItem(View convertView, ViewGroup parent);
}
