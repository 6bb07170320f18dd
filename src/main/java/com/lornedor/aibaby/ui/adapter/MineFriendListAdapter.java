/*
 * Drives a two-level expandable friend list. Groups come from a GroupInfo list, and each group's
 * friends are looked up in a map by the group's showName. Group rows show the name with any suffix
 * from the last underscore removed, plus a checkbox that mirrors the expansion state. Child rows
 * show the friend's display name and an avatar taken from image URLs or a fallback. A click opens
 * a chat for friends in the first group and a profile screen for friends in any other group.
 * setData swaps only the friend map, so its keys must keep matching the existing groups' showName
 * values.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.GroupInfo;
import com.lornedor.aibaby.ui.PersonInfoAct;
import com.lornedor.aibaby.ui.act.chat.ChatActivity;

import fwork.base.BaseActivity;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.util.List;
import java.util.Map;

/**
 * 我的好友列表适配器
 *
 */
public class MineFriendListAdapter extends BaseExpandableListAdapter {

    /**
     * Holds the same key that the click handler writes inline when passing the Friend to the next
     * screen.
     */
    public String DATA = "BASE_INTENT_DATA";
    private BaseActivity mAct;
    /**
     * 组信息
     */
    private List<GroupInfo> groupInfos = null;
    /**
     * 内容信息<br/>
     * 对应组信息的showName键值
     */
    private Map<String, List<Friend>> itemInfos = null;

    public MineFriendListAdapter(BaseActivity mAct, List<GroupInfo> groupInfos, Map<String, List<Friend>> itemInfos) {
        this.mAct = mAct;
        this.groupInfos = groupInfos;
        this.itemInfos = itemInfos;
    }

    @Override
    public int getGroupCount() {
        // A null group list counts as no groups.
        return groupInfos == null ? 0 : groupInfos.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The map must already be set before children are counted. A group whose showName has no
        // map entry has zero children.
        String showName = groupInfos.get(groupPosition).showName;
        List<Friend> list = itemInfos.get(showName);
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupInfos.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves group position to showName, then to that group's list, then to the friend, the
        // same path getChildView uses.
        return itemInfos.get(groupInfos.get(groupPosition).showName).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mAct, R.layout.item_mine_friend_list_group, null);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvName);
            holder.cbInd = (CheckBox) convertView.findViewById(R.id.cb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind so a recycled group view shows this group's own expansion state.
        holder.cbInd.setChecked(isExpanded);
        GroupInfo info = groupInfos.get(groupPosition);
        String name = info.showName;
        // Cuts at the last underscore, so "Class_A_12" shows as "Class_A"; names with no
        // underscore are shown unchanged.
        if (!StrUtils.isNull(name) && name.contains("_")) {
            name = name.substring(0, name.lastIndexOf("_"));
        }
        ViewUtils.setText(holder.tvTitle, name, mAct);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mAct, R.layout.item_mine_friend_list_item, null);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvName);
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
            holder.iv_new_tip = (ImageView) convertView.findViewById(R.id.iv_new_tip);
            holder.llFriItem = (LinearLayout) convertView.findViewById(R.id.llFriItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Friend friend = itemInfos.get(groupInfos.get(groupPosition).showName).get(childPosition);
        // The second call writes to the same view, so the display name is what stays shown.
        ViewUtils.setText(holder.tvTitle, friend.getShowName(), false, mAct);
        ViewUtils.setText(holder.tvTitle, friend.getDisplayName(), false, mAct);

        // An image is used when either the small or the full URL is non-empty by StrUtils.
        // Otherwise the first group always gets the default picture, and other groups pick by sex:
        // 1 gives dad, 2 gives mum, and anything else gives the default.
        if (!StrUtils.isNull(StrUtils.getNotNull(friend.getImgSmallUrl(), friend.getImgUrl()))) {// 如果有图片
            ViewUtils.setImage(holder.ivAvatar, friend.getImgSmallUrl(), friend.getImgUrl(), friend.getImgType());
        } else {// 用性别判断显示哪一张图
            if (groupPosition == 0) {
                holder.ivAvatar.setImageResource(R.drawable.friend_default_avatar);
            } else {
                if (friend.getSex() == 1) {
                    holder.ivAvatar.setImageResource(R.drawable.icon_avatar_dad_pic);
                } else if (friend.getSex() == 2) {
                    holder.ivAvatar.setImageResource(R.drawable.icon_avatar_mammy_pic);
                } else {
                    holder.ivAvatar.setImageResource(R.drawable.friend_default_avatar);
                }
            }
        }

        // Both branches hide the new-message tip.
        if (groupPosition == 0) {
            holder.iv_new_tip.setVisibility(View.GONE);
        } else {
            holder.iv_new_tip.setVisibility(View.GONE);
        }
        // A new listener is set on every bind so it captures this row's friend and group; the
        // final parameters let the inner class read them.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group 0 opens ChatActivity and every other group opens PersonInfoAct, and both
                // receive the Friend as an extra.
                if (groupPosition != 0) {
                    Intent intent = new Intent(mAct, PersonInfoAct.class);
                    intent.putExtra("BASE_INTENT_DATA", friend);
                    mAct.startActivity(intent);
                } else {
                    Intent intent = new Intent(mAct, ChatActivity.class);
                    intent.putExtra("BASE_INTENT_DATA", friend);
                    mAct.startActivity(intent);
                }

            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces only the friend map and refreshes. The group list stays the same, so the new map
     * must use the same showName keys.
     */
    public void setData(Map<String, List<Friend>> itemInfos) {
        this.itemInfos = itemInfos;
        notifyDataSetChanged();
    }

    /**
     * Shared by group and child rows, and each row fills only the fields its layout has: group
     * rows use tvTitle and cbInd, and child rows use tvTitle, ivAvatar, iv_new_tip and llFriItem.
     */
    class ViewHolder {
        LinearLayout layout;
        TextView tvTitle;
        CheckBox cbInd;
        ImageView ivAvatar, iv_new_tip;
        LinearLayout llFriItem;
    }
}
