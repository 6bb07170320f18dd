/*
 * Formats each comment on a record as one line of HTML. The line holds the commenter's name in a
 * fixed color, then an optional reply marker and the addressee's name in the same color, then a
 * full-width colon and the comment text. Names and content are HTML-escaped before being wrapped
 * in font tags. Html.fromHtml then turns the markup into styled text for the single TextView in
 * each row.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.UserInfo;

import fwork.base.MyBaseAdapter;
import fwork.utils.ViewUtils;

import java.util.List;

public class RecordReplyAdapter extends MyBaseAdapter<BabyRecordsBean.Comment> {


    public RecordReplyAdapter(Context context,List<BabyRecordsBean.Comment> datas) {
        super(context, datas);
    }

    @Override
    public int getCount() {
        // Overrides the base count so a null list yields zero rows.
        return datas==null?0:datas.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView itemView=null;
        if(convertView==null){
            itemView=new ItemView();
            convertView=LayoutInflater.from(mContext).inflate(R.layout.item_record_reply_list,null);
            itemView.tvName= (TextView) convertView.findViewById(R.id.tvName);
            convertView.setTag(itemView);
        }else{
            itemView= (ItemView) convertView.getTag();
        }
        BabyRecordsBean.Comment item = datas.get(position);
        // user-supplied text is escaped before it goes into the HTML markup
        String tuname=TextUtils.htmlEncode(String.valueOf(item.getUser().getDisplayName()));
        tuname="<font color=\"#4C6886\">"+tuname+"</font>";
        // The reply part is added only when the comment has a target user. Example: A answering B
        // renders as "A 回复 B：text"; without a target it is "A：text".
        UserInfo toUser = item.getToUser();
        if(toUser!=null){
            String tbname = TextUtils.htmlEncode(String.valueOf(toUser.getDisplayName()));
            tbname = "<font color=\"#4C6886\">" + tbname + "</font>";
            tuname =tuname+" 回复 "+tbname;
        }
        tuname+="："+TextUtils.htmlEncode(String.valueOf(item.getContent()));

        // fromHtml turns the font tags into color spans; since the three parts were escaped, any
        // markup typed by users shows as literal text.
        ViewUtils.setText(itemView.tvName,Html.fromHtml(tuname));

        return convertView;
    }

    class ItemView {
        public ImageView ivRecom;
        public TextView tvName;

    }
}
