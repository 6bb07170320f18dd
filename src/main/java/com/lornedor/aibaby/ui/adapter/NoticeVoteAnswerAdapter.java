/*
 * Shows vote results. Each row has a letter index, the option title parsed for emoji, its vote
 * count, and a bar sized by that count's share of the total. The adapter is built either from a
 * NoticeVoteInfo, which also gives the total and the comma-separated response item ids, or from a
 * plain item list and a total. Bar width is computed at bind time from DensityUtil.sWidth.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Item;
import com.lornedor.aibaby.model.bean.NoticeVoteInfo;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.utils.DensityUtil;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NoticeVoteAnswerAdapter extends BaseAdapter {
    private List<Item> list;
    private int voteCount;

    private Context context;

    /**
     * Ids taken from the info's responseItemId, split on commas with empty pieces dropped. Only
     * the NoticeVoteInfo constructor fills it. Example: "3,,7" yields "3" and "7".
     */
    private List<String> myIds = new ArrayList<>();

    public NoticeVoteAnswerAdapter(Context context, NoticeVoteInfo info) {
        this.context = context;
        this.list = info.getMessageNotifyVoteLibraryItems();
        this.voteCount = info.votecount;
        // A zero total becomes 1 so the width division in getView never divides by zero; with no
        // votes, every bar then has width 0.
        this.voteCount = voteCount == 0 ? 1 : voteCount;
        String myId = info.getResponseItemId();
        if(!TextUtils.isEmpty(myId)){
            String[] split = myId.split(",");
            for (String value : split) {
                if(!TextUtils.isEmpty(value)) {
                    myIds.add(value);
                }
            }
        }
    }

    public NoticeVoteAnswerAdapter(Context context, List<Item> list, int voteCount) {
        this.context = context;
        this.list = list;
        this.voteCount = voteCount;
        // Same zero guard as the other constructor.
        this.voteCount = voteCount == 0 ? 1 : voteCount;
    }

    @Override
    public int getCount() {
        // A null item list shows no rows.
        return list == null ? 0 : list.size();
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
            convertView = View.inflate(context, R.layout.item_notice_vote_answer_list, null);
            itemView.tvItem = (TextView) convertView.findViewById(R.id.tvItem);
            itemView.tvIndex = (TextView) convertView.findViewById(R.id.tvIndex);
            itemView.tvNum = (TextView) convertView.findViewById(R.id.tvNum);
            itemView.viewBlank = convertView.findViewById(R.id.viewBlank);
            itemView.llVoteLine = convertView.findViewById(R.id.llVoteLine);
            convertView.setTag(itemView);
        } else {
            itemView = (ItemView) convertView.getTag();
        }

        Item item = list.get(position);
        itemView.tvItem.setText(EmojiParseUtils.parseServer(item.itemTitle));
        // The index letter is 'A' plus position: row 0 shows A, row 3 shows D.
        ViewUtils.setText(itemView.tvIndex, (char)(position+65)+"", context);
        //票数
        ViewUtils.setText(itemView.tvNum, item.getVoteItemCount() + "", context);
        //长度设置
        ViewGroup.LayoutParams params = itemView.viewBlank.getLayoutParams();
        // Width is DensityUtil.sWidth less 80 dp, scaled by this item's votes over the total.
        // Multiplying before dividing leaves integer truncation to the last step. Example: 1000 px
        // available and 3 of 10 votes give 300 px.
        params.width = (DensityUtil.sWidth - DensityUtil.dip2px(context, 80)) * item.getVoteItemCount() / voteCount;
        itemView.viewBlank.setLayoutParams(params);

        return convertView;
    }

    class ItemView {
        public TextView tvItem;
        public TextView tvIndex;
        public View viewBlank;
        public TextView tvNum;
        public View llVoteLine;
    }

}
