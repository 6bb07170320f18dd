/*
 * Feeds a wheel picker with ClazzInfo entries, one text row each. setData swaps in the list and
 * tells the wheel to redraw. getItemsCount and getItem then read that list, so a null or empty
 * list shows no rows.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.widget.adapters.AbstractWheelTextAdapter;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.ClazzInfo;

import java.util.List;

public class YuansuoAdapter extends AbstractWheelTextAdapter {
    List<ClazzInfo> datas;
    private LayoutInflater inflater;

    public YuansuoAdapter(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemsCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        // This default text path is not used to fill rows, because getItem builds and fills each
        // row itself.
        return null;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        // A passed-in row is reused, and only its text is replaced.
        if (convertView == null) {
            view = inflater.inflate(R.layout.yuansuoadapter, null);
        }
        TextView tv_yuansuoname = (TextView) view.findViewById(R.id.tv_yuansuoname);

        // name is shown when it is non-empty; otherwise orgName is shown, even if that is empty
        // too.
        if (!TextUtils.isEmpty(datas.get(index).name)) {
            tv_yuansuoname.setText(datas.get(index).name);
        } else {
            tv_yuansuoname.setText(datas.get(index).orgName);
        }

        return view;
    }

    /**
     * 设置适配器数据
     *
     * @param datas 数据
     */
    public void setData(List<ClazzInfo> datas) {
        // The list reference is kept as given, so later edits to it appear after the next
        // data-changed event.
        this.datas = datas;
        notifyDataChangedEvent();
    }
}
