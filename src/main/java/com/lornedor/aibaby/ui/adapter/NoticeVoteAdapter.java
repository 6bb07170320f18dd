/*
 * Renders vote options as lettered rows with a check image, and toggles selection on the shared
 * Item list when a row is tapped. voteType 1 makes the choice exclusive by clearing every other
 * item; any other value lets several items stay selected. After each tap it calls
 * notifyDataSetChanged, so all rows redraw from the items' selected flags. Callers can read the
 * choice back from that same list.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Item;
import com.lornedor.aibaby.view.EmojiParseUtils;
import com.lornedor.aibaby.view.EmojiTextView;

import fwork.utils.DensityUtil;

import java.util.List;

public class NoticeVoteAdapter extends BaseAdapter {
    private List<Item> list;
    //投票类型1 单选; 2 多选;
    private int voteType;

    private Context context;
    /**
     * Row padding in pixels, computed once in the constructor by DensityUtil.dip2px from 12.
     */
    private int dpPadding;

    public NoticeVoteAdapter(Context context, List<Item> list, int voteType) {
        this.context = context;
        this.list = list;
        this.voteType = voteType;
        dpPadding = DensityUtil.dip2px(context, 12);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemView itemView = null;
        if (convertView == null) {
            itemView = new ItemView();
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
            itemView.cb = new ImageView(context);
            itemView.cb.setBackgroundResource(R.drawable.icon_rbtn_uncheck);
            layout.addView(itemView.cb);
            itemView.tv = new EmojiTextView(context);
            itemView.tv.setPadding(10,0,0,0);
            layout.addView(itemView.tv);
            convertView = layout;
            convertView.setTag(itemView);
        } else {
            itemView = (ItemView) convertView.getTag();
        }

        Item item = list.get(position);
        // The check image is set from item.selected on every bind, so recycled rows never show
        // another item's state.
        itemView.cb.setBackgroundResource(R.drawable.icon_rbtn_uncheck);
        if(item.selected){
            itemView.cb.setBackgroundResource(R.drawable.icon_rbtn_checked);
        }else{
            itemView.cb.setBackgroundResource(R.drawable.icon_rbtn_uncheck);
        }
        // The listener is replaced on each bind so its captured position matches the row being
        // shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(list.get(position).isSelected())
                    list.get(position).setSelected(false);
                else
                    list.get(position).setSelected(true);
                // Single choice: once the tapped item is toggled, all others are cleared. Example:
                // with B selected, tapping C selects C and clears B; tapping C again leaves
                // nothing selected.
                if(voteType==1){
                    for (int i = 0; i < list.size(); i++) {
                        if(i!=position)
                            list.get(i).setSelected(false);
                    }
                }
                NoticeVoteAdapter.this.notifyDataSetChanged();
            }
        });
        // The prefix is the character 'A' plus position, so rows 0, 1 and 2 read "A.", "B." and
        // "C.".
        String con = (char)(position+65)+". "+item.itemTitle;
        itemView.tv.setText(EmojiParseUtils.parseServer(con));
        return convertView;
    }

    class ItemView {
        public TextView tv;
        public ImageView cb;
    }

}
