/*
 * Binds a mixed list of attendance rows to item views, where each entry is either a UserChild or
 * an UnResponseList and has its own branch in getView. Both branches share one recycled ItemView
 * holder that has a name, a round avatar and a small text badge. Avatars come from the small image
 * URL first, then the full URL, and otherwise fall back to a built-in picture chosen by sex. For
 * UserChild rows, the attendance string set through setType picks child or parent fallback
 * pictures, so it must be set before any such row without an image URL is drawn.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.UnResponseList;
import com.lornedor.aibaby.model.bean.UserChild;

import fwork.image.rad.MyRadImageView;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.util.List;

/**
 * 考勤适配器
 */

public class CheckInAdapter extends BaseAdapter {
    /**
     * Raw object list so one adapter can hold both row types; an entry of any other type gets its
     * view back with nothing rebound.
     */
    private List<Object> list;
    private Context context;
    /**
     * Compared with "2" when a UserChild has no image URL: "2" selects the boy and girl pictures,
     * and any other value selects the dad and mum pictures. It stays null until setType is called.
     */
    String attendance;

    public CheckInAdapter(Context context, List list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView item = null;
        // Holder pattern: a new row caches its child views in its tag and a recycled row reads
        // them back, so each field below must be set again for every position.
        if (convertView == null) {
            item = new ItemView();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_check_in_list_item, null);
            item.tvName = (TextView) convertView.findViewById(R.id.tvName);
            item.ivAvatar = (MyRadImageView) convertView.findViewById(R.id.ivAvatar);
            item.ivIcon = (TextView) convertView.findViewById(R.id.ivIcon);
            convertView.setTag(item);
        } else {
            item = (ItemView) convertView.getTag();
        }

        Object obj = list.get(position);
        if (obj instanceof UserChild) {
            UserChild child = (UserChild) obj;
            // Uses childrenName, and falls back to the name field when childrenName is null or
            // empty.
            if (TextUtils.isEmpty(child.getChildrenName())) {
                ViewUtils.setText(item.tvName, child.name, context);
            } else {
                ViewUtils.setText(item.tvName, child.getChildrenName(), context);
            }
            // Tries the small image URL first, passed with 1 as the last argument, and then the
            // full URL, passed with 3.
            if (!StrUtils.isNull(child.getImgSmallUrl())) {
                ViewUtils.setImage(item.ivAvatar, child.getImgSmallUrl(), child.getImgType(), 1);
            } else if (!StrUtils.isNull(child.getImgUrl())) {
                ViewUtils.setImage(item.ivAvatar, child.getImgUrl(), child.getImgType(), 3);
            } else {
                if (attendance.equals("2")) {
                    if (child.sex == 1) {
                        item.ivAvatar.setImageResource(R.drawable.icon_avatar_boy_pic);
                    } else {
                        item.ivAvatar.setImageResource(R.drawable.icon_avatar_girl_pic);
                    }
                } else {
                    if (child.sex == 1) {
                        item.ivAvatar.setImageResource(R.drawable.icon_avatar_dad_pic);
                    } else {
                        item.ivAvatar.setImageResource(R.drawable.icon_avatar_mammy_pic);
                    }
                }
            }

            // The badge is shown first and each case then decides again, because a recycled row
            // may still carry the previous row's state. Leave types 1, 2 and 99 pick a yellow, red
            // or green background. Type 0 and unknown values hide the badge, so type 3, for
            // example, hides it.
            item.ivIcon.setVisibility(View.VISIBLE);
            int leaveType = child.getLeaveType();
            switch (leaveType) {
                case 0:
                    item.ivIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    item.ivIcon.setVisibility(View.VISIBLE);
                    item.ivIcon.setBackgroundResource(R.drawable.ask_list_small_date_yellow_bg);
                    break;
                case 99:
                    item.ivIcon.setVisibility(View.VISIBLE);
                    item.ivIcon.setBackgroundResource(R.drawable.absent_small_dot_green);
                    break;
                case 2:
                    item.ivIcon.setVisibility(View.VISIBLE);
                    item.ivIcon.setBackgroundResource(R.drawable.ask_list_small_date_red_bg);
                    break;
                default:
                    item.ivIcon.setVisibility(View.GONE);
                    break;
            }
        } else if (obj instanceof UnResponseList) {
            UnResponseList info = (UnResponseList) obj;
            // An empty childrenName clears tvName.
            if (!TextUtils.isEmpty(info.child.childrenName)) {
                ViewUtils.setText(item.tvName, info.child.childrenName, context);
            } else {
                item.tvName.setText("");
            }
            // Same URL order as for UserChild, but the fallback here is always the dad or mum
            // picture, whatever the attendance value.
            if (!StrUtils.isNull(info.child.imgSmallUrl)) {
                ViewUtils.setImage(item.ivAvatar, info.child.imgSmallUrl, info.child.imgType, 1);
            } else if (!StrUtils.isNull(info.child.imgUrl)) {
                ViewUtils.setImage(item.ivAvatar, info.child.imgUrl, info.child.imgType, 3);
            } else {
                if (info.child.sex == 1) {
                    item.ivAvatar.setImageResource(R.drawable.icon_avatar_dad_pic);
                } else {
                    item.ivAvatar.setImageResource(R.drawable.icon_avatar_mammy_pic);
                }
            }

            // Unresponsive rows always show the red badge, with a count written in white.
            item.ivIcon.setVisibility(View.VISIBLE);
            item.ivIcon.setBackgroundResource(R.drawable.ask_list_small_date_red_bg);
            // Counts parents that are present but not enabled. The count is always written, e.g.
            // both parents enabled gives "0".
            int n = 0;
            if (info.father != null && !info.father.enabled) {
                n++;
            }
            if (info.mother != null && !info.mother.enabled) {
                n++;
            }
            item.ivIcon.setTextColor(Color.WHITE);
            item.ivIcon.setText(n + "");
        }
        return convertView;
    }

    class ItemView {
        public MyRadImageView ivAvatar;
        public TextView ivIcon;
        public TextView tvName;
    }

    /**
     * Call this before binding rows that have no image URL, since getView calls equals on this
     * value for those rows.
     */
    public void setType(String attendance) {
        this.attendance = attendance;
    }

}
