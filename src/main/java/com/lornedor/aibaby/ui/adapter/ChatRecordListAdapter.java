/*
 * Shows one row per chat contact from the datas list held by MyBaseAdapter: the name, an unread
 * badge, the avatar and a preview of the last message with its time. Child views are cached in an
 * ItemView tag so recycled rows skip the lookups. dealShowTime turns the message's seconds
 * timestamp into a label for today, yesterday, the day before or a month and day, followed by the
 * hour and minute.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.Message;
import com.lornedor.aibaby.view.EmojiParseUtils;
import com.lornedor.aibaby.view.EmojiTextView;

import fwork.base.MyBaseAdapter;
import fwork.utils.DateUtils;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ChatRecordListAdapter extends MyBaseAdapter<Friend>{
	/**
	 * Both formats use the device locale; dateFormat gives the time part, and dateFormatHead gives
	 * the date for messages older than the day before yesterday.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private SimpleDateFormat dateFormatHead = new SimpleDateFormat("MM月dd日", Locale.getDefault());
	
	public ChatRecordListAdapter(Context context, List<Friend> datas) 
	{
		super(context, datas);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView item = null;
		//优化ListView
		if(convertView == null){
			item = new ItemView();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_list_records, null);
			
			item.tvName = (TextView) convertView.findViewById(R.id.tvName);
			item.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			item.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			item.tvContent = (EmojiTextView) convertView.findViewById(R.id.tvContent);
			item.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			item.indexMenu = (RelativeLayout) convertView.findViewById(R.id.indexMenu);
			
			convertView.setTag(item);
		}else{
			item = (ItemView) convertView.getTag();
		}
		final Friend value = datas.get(position);
		ViewUtils.setText(item.tvName, value.getShowName(), mContext);
		ViewUtils.setText(item.tvName, value.getDisplayName(), false, mContext);
		
		int count = value.getUnReadCount();
		// INVISIBLE keeps the badge's space, so rows with and without unread messages have the
		// same layout.
		if(count > 0){
			item.tvCount.setVisibility(View.VISIBLE);
			ViewUtils.setText(item.tvCount, count, mContext);
		}else{
			item.tvCount.setVisibility(View.INVISIBLE);
		}
		
		//头像
		if(value.getItemType() == 1){
			ViewUtils.setImage(item.ivAvatar, R.drawable.friend_default_avatar);
		}else{
			ViewUtils.setImage(item.ivAvatar, R.drawable.index_6);
		}
		Message msg = value.getLastMsg();
		// With no last message, the time and preview are hidden; the else branch makes them
		// visible again because rows are recycled.
		if(msg == null){
			item.tvTime.setVisibility(View.INVISIBLE);
			item.tvContent.setVisibility(View.INVISIBLE);
		}else{
			item.tvTime.setVisibility(View.VISIBLE);
			item.tvContent.setVisibility(View.VISIBLE);
			
			String sender = msg.getSender();
			// A null or empty sender is shown as "我", giving previews such as "我:hello".
			if(sender == null || "".equals(sender)){
				sender = "我";
			}
			String content = sender + ":" + (msg.getContent()==null? "" : msg.getContent());
			// Contype 2 shows the fixed word "图片" instead of the content; every other type is run
			// through EmojiParseUtils.parseServer.
			if(msg.getContype()!=2){
				item.tvContent.setText(EmojiParseUtils.parseServer(content));
				
			}else{
				item.tvContent.setText(sender + ":" + "图片");
			}
			String showTime = dealShowTime(msg);
			ViewUtils.setText(item.tvTime, showTime, mContext);
		}
		
		//图片，本地没有就显示默认
		String url = StrUtils.getNotNull(value.getImgSmallUrl(), value.getImgUrl());
		if(StrUtils.isNull(url)){
			item.ivAvatar.setImageResource(R.drawable.friend_default_avatar);
		}else{
			ViewUtils.setImage(item.ivAvatar, url, value.getImgType(), 2);
		}
		return convertView;
	}
	
	//处理时间
	private String dealShowTime(Message msg) {
		// getTimeStamp is in seconds; multiplying by 1000L in long arithmetic gives milliseconds.
		long timeStamp = msg.getTimeStamp() * 1000L;
		long dayStartStamp = DateUtils.getDayStartStamp();
		String head = "今天";
		
		//如果不是今天之后的时间，则显示昨天/前天/或日期，加09：20的型式
		if(timeStamp < dayStartStamp){
			head = "昨天";
			dayStartStamp -= 86400000L;
		}
		if(timeStamp < dayStartStamp){
			head = "前天";
			dayStartStamp -= 86400000L;
		}
		if(timeStamp < dayStartStamp){
			head = dateFormatHead.format(timeStamp);
		}
		return head + dateFormat.format(timeStamp);
	}
	
//***缓存类和私有成员或方法 *****/
	static class ItemView{
		public TextView tvName;
		public EmojiTextView tvContent;
		public TextView tvTime;
		public TextView tvCount;
		public ImageView ivAvatar;
		public RelativeLayout indexMenu;
	}
}
