/*
 * Binds friend-request records into a list for FriendNewActivity: each row shows an avatar, a
 * display name, the request's add reason and one action button. The button's label, color and
 * enabled state come from the record's status code and type. Rows are recycled through an ItemView
 * holder kept in the view tag. Every button click is forwarded with the row position to the
 * context cast to FriendNewActivity, so the adapter must be created with that activity as its
 * context.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Dic;
import com.lornedor.aibaby.model.chat.bean.FriendAddBean;
import com.lornedor.aibaby.ui.act.mine.FriendNewActivity;

import fwork.utils.ViewUtils;

import java.util.List;

public class MineFriendNewAdapter extends BaseAdapter {

    /**
     * Backing list, kept by reference; getCount and getView read it directly, so a caller that
     * changes it must call notifyDataSetChanged itself.
     */
    private List<FriendAddBean.AddStatus> list;

    private Context context;

    public MineFriendNewAdapter(Context context, List<FriendAddBean.AddStatus> list) {
        this.context = context;
        this.list = list;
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mine_friend_new, null);
            itemView.tvName = (TextView) convertView.findViewById(R.id.tvName);
            itemView.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
            itemView.tvHead = (TextView) convertView.findViewById(R.id.tvHead);
            itemView.btnAction = (TextView) convertView.findViewById(R.id.btnAction);
            itemView.tvId = (TextView) convertView.findViewById(R.id.tvId);
            convertView.setTag(itemView);
        } else {
            itemView = (ItemView) convertView.getTag();
        }

        // Types 1 and 2 fill the row the same way. The avatar tries the small image URL, then the
        // full URL, then the default drawable. The name goes to tvName and the add reason to tvId.
        // A row of any other type gets none of these views set here.
        FriendAddBean.AddStatus item = list.get(position);
        switch (item.getType()) {
            case 1:
                if (!TextUtils.isEmpty(item.getUserImgSmallUrl()))
                    ViewUtils.setImage(itemView.ivAvatar, item.getUserImgSmallUrl(), item.getUserImgType());
                else if (!TextUtils.isEmpty(item.getUserImgUrl()))
                    ViewUtils.setImage(itemView.ivAvatar, item.getUserImgUrl(), item.getUserImgType());
                else
                    itemView.ivAvatar.setImageResource(R.drawable.friend_default_avatar);
                ViewUtils.setText(itemView.tvName, item.getUserDisplayName(), context);
                ViewUtils.setText(itemView.tvId, item.getAddReason(), context);
                break;
            case 2:
                if (!TextUtils.isEmpty(item.getUserImgSmallUrl()))
                    ViewUtils.setImage(itemView.ivAvatar, item.getUserImgSmallUrl(), item.getUserImgType());
                else if (!TextUtils.isEmpty(item.getUserImgUrl()))
                    ViewUtils.setImage(itemView.ivAvatar, item.getUserImgUrl(), item.getUserImgType());
                else
                    itemView.ivAvatar.setImageResource(R.drawable.friend_default_avatar);
                ViewUtils.setText(itemView.tvName, item.getUserDisplayName(), context);
                ViewUtils.setText(itemView.tvId, item.getAddReason(), context);
                break;
        }
        Dic dic = item.getStatus();
        // Every bind first resets the button to disabled with white text, so a recycled row cannot
        // keep the previous row's state; only the cases below re-enable it or turn it gray.
        itemView.btnAction.setEnabled(false);
        // A missing status counts as code 0, which offers the add-friend button.
        String code = "0";
        if (dic != null) {
            code = dic.getCode();
        }
        itemView.btnAction.setTextColor(context.getResources().getColor(R.color.white));
        // Codes 0 and 1 offer an enabled add button. For code 2 (pending), a type 1 row gets an
        // enabled accept button and any other row a gray waiting label. Codes 3, 4 and 5 show gray
        // added, refused or ignored labels and stay disabled. Example: code "2" on a type 2 row
        // gives a disabled gray waiting label.
        switch (Integer.parseInt(code)) {
            case 0:
            case 1:
                itemView.btnAction.setText("+好友");
                itemView.btnAction.setEnabled(true);
                break;
            case 2://待通过
                if (item.getType() == 1) {
                    itemView.btnAction.setText("同意");
                    itemView.btnAction.setEnabled(true);
                } else {
                    itemView.btnAction.setTextColor(context.getResources().getColor(R.color.gray_more));
                    itemView.btnAction.setText("等待验证");
                }
                break;
            case 3://已通过
                itemView.btnAction.setTextColor(context.getResources().getColor(R.color.gray_more));
                itemView.btnAction.setText("已添加");
                break;
            case 4://已拒绝
                itemView.btnAction.setTextColor(context.getResources().getColor(R.color.gray_more));
                itemView.btnAction.setText("已拒绝");
                break;
            case 5://已忽略
                itemView.btnAction.setTextColor(context.getResources().getColor(R.color.gray_more));
                itemView.btnAction.setText("已忽略");
                break;
        }
        // A new listener is attached on each bind so the captured position matches the row now
        // shown; clicks on a disabled button do not reach it.
        itemView.btnAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FriendNewActivity)context).onClick(v,position);
            }
        });

        return convertView;
    }

    /**
     * Child views looked up once per inflated row and reused on every later bind.
     */
    class ItemView {
        public TextView tvName;
        public ImageView ivAvatar;
        public TextView tvHead;
        public TextView btnAction;
        public TextView tvId;//现在是验证文字
    }

}
