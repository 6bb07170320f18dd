/*
 * Lists two fixed rows followed by the friends, so each position from 2 on maps to friend list
 * index position - 2. Row 0 is the new-friends entry and row 1 a group entry with a text badge.
 * Friend rows show the nickname and the phone contact photo found by the friend's contact id.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.chat.bean.Friend;

import java.io.InputStream;
import java.util.List;

/**
 * 我的好友适配器
 *
 */

public class MineFriendAdapter extends BaseAdapter {
    private List<Friend> list;
    private Context context;

    public MineFriendAdapter(Context context, List<Friend> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // Two fixed rows plus one per friend, so three friends give five rows. The list must not
        // be null.
        return list.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // The fixed rows have no data item: positions 0 and 1 return null, and position 2 returns
        // the first friend.
        return position < 2 ? null : list.get(position - 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView item = null;
        if (convertView == null) {
            item = new ItemView();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mine_friend_list, null);
            item.tvName = (TextView) convertView.findViewById(R.id.tvName);
            item.tvHead = (TextView) convertView.findViewById(R.id.tvHead);
            item.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
            convertView.setTag(item);
        } else {
            item = (ItemView) convertView.getTag();
        }
        // Hidden first because a recycled view may come from row 1, the only row that shows this
        // header.
        item.tvHead.setVisibility(View.GONE);
        if (position == 0) {
            item.ivAvatar.setImageResource(R.drawable.friend_default_avatar);
            item.tvName.setText("新朋友");
        } else if (position == 1) {
            item.tvHead.setVisibility(View.VISIBLE);
            item.tvHead.setText("群");
            item.tvName.setText("狼图腾");
        } else {
            Friend info = list.get(position - 2);
            item.tvName.setText(info.getNick());
            try {
                // The contact id is parsed as a number to build the contact URI. A non-numeric id
                // is caught below and printed, and in that case the avatar is not set for this
                // row.
                Uri personUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(info.getContactId()));
                InputStream input = Contacts.openContactPhotoInputStream(context.getContentResolver(), personUri);
                // When no bitmap is decoded, the generic contact picture is shown instead.
                Bitmap photo = BitmapFactory.decodeStream(input);
                if (photo != null) {
                    item.ivAvatar.setImageBitmap(photo);
                } else {
                    item.ivAvatar.setImageResource(R.drawable.ic_contact_picture);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    class ItemView {
        public ImageView ivAvatar;
        public TextView tvName;
        public TextView tvHead;
    }
}
