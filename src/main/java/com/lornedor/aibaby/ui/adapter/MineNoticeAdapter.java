/*
 * Feeds a notice list with a fixed header image at position 0 and one row per notice after it, so
 * every list index is shifted by one. Two view types keep header and notice rows from being
 * recycled into each other. Each notice row is filled from the item's messageNotify and shows: the
 * title and content parsed for emoji, a time, the sending teacher's name, a read/response icon and
 * a type icon.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Notice;
import com.lornedor.aibaby.model.bean.NoticeBean;
import com.lornedor.aibaby.utils.MyViewUtils;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.utils.DateUtils;
import fwork.utils.ViewUtils;
import fwork.view.PageControl;

import java.util.List;

public class MineNoticeAdapter extends BaseAdapter {
    private List<NoticeBean.NoticeInfo> list;

    private Context context;

    public MineNoticeAdapter(Context context,List<NoticeBean.NoticeInfo> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Header rows are type 0 and notice rows type 1; ListView only passes back a convertView of
     * the same type, so the cast in getView matches the layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position==0?0:1;
    }

    /**
     * One extra slot is added for the header. A null list gives zero rows, so even the header is
     * hidden. Example: 5 notices give a count of 6.
     */
    @Override
    public int getCount() {
        return list==null?0:list.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the header and has no data item; position n maps to list index n-1.
        return position==0?null:list.get(position-1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView itemView=null;
        if(convertView==null){
            itemView=new ItemView();
            switch (getItemViewType(position)){
                case 0:
                    // The header is a plain ImageView built in code. It still gets an empty
                    // ItemView as its tag, and the bind step below skips type 0, so nothing is
                    // rebound when it is reused.
                    ImageView iv = new ImageView(context);

                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setImageResource(R.drawable.head_pic_notice);
                    MyViewUtils.setActHeadBgSize(iv, new AbsListView.LayoutParams(-2, -2), 2.7067668f);
                    convertView = iv;
                    break;
                case 1:

                    convertView=LayoutInflater.from(context).inflate(R.layout.item_mine_notice,null);
                    itemView.tvTitle= (TextView) convertView.findViewById(R.id.tvTitle);
                    itemView.tvTime= (TextView) convertView.findViewById(R.id.tvTime);
                    itemView.tvContent= (TextView) convertView.findViewById(R.id.tvContent);
                    itemView.ivRead= (ImageView) convertView.findViewById(R.id.ivRead);
                    itemView.ivType= (ImageView) convertView.findViewById(R.id.ivType);
                    itemView.tv_fromuser= (TextView) convertView.findViewById(R.id.tv_fromuser);
                    break;
            }
            convertView.setTag(itemView);
        }else{
            itemView= (ItemView) convertView.getTag();
        }
        switch (getItemViewType(position)){
            case 1:
                // Only notice rows are bound; the header keeps its static image.
                NoticeBean.NoticeInfo item = list.get(position-1);
                Notice messageNotify = item.getMessageNotify();
                // When messageNotify is null, none of the row's views are set by this bind.
                if(messageNotify!=null) {
                    itemView.tvTitle.setText(EmojiParseUtils.parseServer(messageNotify.getMessageName()));
                    // The server-provided showTime is preferred; createTime is formatted through
                    // DateUtils only when showTime is empty.
                    String showTime = item.getShowTime();
                    if(TextUtils.isEmpty(showTime)){
                        showTime = DateUtils.getDate(item.getCreateTime());
                    }
                    ViewUtils.setText(itemView.tvTime, showTime, context);

                    // An empty sender clears the line instead of showing the label prefix alone.
                    if(TextUtils.isEmpty(messageNotify.fromUserName)){
                        itemView.tv_fromuser.setText("");
                    }else{
                        itemView.tv_fromuser.setText("发送老师："+messageNotify.fromUserName);
                    }

                    if(!TextUtils.isEmpty(messageNotify.getContent())) {
                        itemView.tvContent.setText(EmojiParseUtils.parseServer(messageNotify.getContent()));
                    }else{
                        itemView.tvContent.setText("");
                    }
                    // isRead 0 selects the unread icon. Otherwise isResponse decides: 0 picks
                    // notice_icon_read_unback and any other value picks notice_icon_read_back.
                    if(list.get(position-1).getIsRead()==0){//未读
                        itemView.ivRead.setImageResource(R.drawable.notice_icon_un_read);
                    }else{//已读
                        itemView.ivRead.setImageResource(list.get(position-1).getIsResponse()==0?
                                R.drawable.notice_icon_read_unback:R.drawable.notice_icon_read_back);
                    }
                    // Message type 1 gets the first type icon; every other value, including 0,
                    // gets the second.
                    itemView.ivType.setImageResource(messageNotify.getMessageType()==1?R.drawable.notice_type_icon_1:R.drawable.notice_type_icon_2);
                }
                break;
        }
        return convertView;
    }

    class ItemView {
        public ViewPager viewPager;
        public PageControl vpIndicator;
        public TextView tvTitle;
        public TextView tvTime;
        public TextView tvContent;
        public ImageView ivRead;
        public ImageView ivType;
        public TextView tv_fromuser;
    }
}
