/*
 * Binds a list of baby-space records for a ListView, with one header row above them. Position 0
 * shows the current child from Config.userInfo with an unread-count badge, and position p shows
 * list item p-1. Each record row shows its author, text, time, praise names, comment lines, a
 * picture or video grid and an action bar. Whether the bar is open is kept in each record's
 * isActionShow flag, so the state survives view recycling. Praise requests go through
 * dealActionPraise, which appends the entries the server returns and refreshes the list. Comment,
 * share and reply clicks are handed to the hosting activity by casting context.
 */
package com.lornedor.aibaby.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.Comment;
import com.lornedor.aibaby.model.bean.CommentBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordDetailActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;
import com.lornedor.aibaby.ui.act.baby.BabysFriendActivity;
import com.lornedor.aibaby.ui.act.mine.ClassRecTranSelPicActivity;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lornedor.aibaby.utils.MyViewUtils;

import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.DensityUtil;
import fwork.utils.PromptUtils;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BabyFriendRecordsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Records shown under the header; a record's index is its adapter position minus one. The
     * adapter writes the isActionShow flags of these objects directly.
     */
    private List<BabyRecord> list;
    /**
     * Chooses which counter feeds the header badge: 1 uses friendsBabySpaceComment, and any other
     * value uses getGrowingSpaceComment. It stays 0 when the two-argument constructor is used.
     */
    private int type;
    /**
     * Duration in milliseconds of the action bar's open and close scale animations.
     */
    private static final int SCALE_DURATION = 100;

    public BabyFriendRecordsAdapter(Context context, List<BabyRecord> list) {
        this.context = context;
        this.list = list;
        // ivWidth is only set here, so the three-argument constructor must go through this(...) to
        // get it.
        ivWidth = DensityUtil.dip2px(context, 70);
    }

    /**
     * View holder kept as the row tag. Header rows fill only tvName, btnNew and ivAvatar, and
     * record rows fill the rest, so a holder is only valid for its own view type.
     */
    class ItemView {

        public TextView tvName;
        public TextView btnNew;
        public ImageView ivAvatar;

        public ImageButton btnGo;
        public TextView tvAuthor;
        public GridView grid;
        public ListView list;
        public ImageButton btnTran;
        public TextView tvTime;
        public TextView tvContent;

        public TextView tvPraises;
        public View llContent, llComment, llPraise, llAction;
        public LinearLayout llList;
        public TextView btnComment, btnPraise;

    }

    public BabyFriendRecordsAdapter(Context context,
                                    List<BabyRecord> list, int type) {
        this(context, list);

        this.type = type;
    }

    /**
     * Side of one grid cell in pixels (70dp). The media grid is three cells wide.
     */
    @SuppressWarnings("deprecation")
    int ivWidth;

    /**
     * Inflates and caches the views once for each row, then binds data on every call. Because
     * getItemViewType also drives the recycler, a reused convertView always has the layout and
     * holder of its own type.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemView item = null;
        View ivHeadPic;
        if (convertView == null) {
            item = new ItemView();
            switch (getItemViewType(position)) {
                case 0:
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.layout_head_baby_records, null);
                    ivHeadPic = convertView.findViewById(R.id.ivHeadPic);
                    item.tvName = (TextView) convertView.findViewById(R.id.tvName);
                    item.btnNew = (TextView) convertView.findViewById(R.id.btnNew);
                    item.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
                    MyViewUtils.setActHeadBgSize(ivHeadPic, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case 1:
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.item_baby_record, null);

                    item.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                    item.btnGo = (ImageButton) convertView.findViewById(R.id.btnGo);
                    item.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
                    item.grid = (GridView) convertView.findViewById(R.id.grid);
                    item.list = (ListView) convertView.findViewById(R.id.list);
                    item.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
                    item.btnTran = (ImageButton) convertView.findViewById(R.id.btnTran);
                    item.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
                    item.tvPraises = (TextView) convertView.findViewById(R.id.tvPraises);

                    item.llContent = convertView.findViewById(R.id.llContent);
                    item.llComment = convertView.findViewById(R.id.llComment);
                    item.llPraise = convertView.findViewById(R.id.llPraise);
                    item.llAction = convertView.findViewById(R.id.llAction);

                    item.llList = (LinearLayout) convertView.findViewById(R.id.llList);
                    item.btnComment = (TextView) convertView.findViewById(R.id.btnComment);
                    item.btnPraise = (TextView) convertView.findViewById(R.id.btnPraise);
                    item.btnGo.setVisibility(View.VISIBLE);
                    break;
            }

            convertView.setTag(item);
        } else {
            item = (ItemView) convertView.getTag();
        }

        switch (getItemViewType(position)) {
            case 0:
                // Header data comes from global state, not from list. When babyInfo is null,
                // nothing is bound to the header.
                UserChild info = Config.userInfo.babyInfo;
                if (info != null) {
                    ViewUtils.setImage(item.ivAvatar, info.getImgSmallUrl(), info.getImgUrl(), info.getImgType());
                    ViewUtils.setText(item.tvName, info.getChildrenName(), context);
                    switch (type) {
                        case 1:
                            // For example, a count of 3 shows the badge with the text 收到3条消息, and
                            // a count of 0 or less hides it.
                            int count = Config.userInfo.babyInfo.friendsBabySpaceComment;
                            if (count > 0) {
                                String con = "收到" + count + "条消息";
                                ViewUtils.setText(item.btnNew, con, context);
                                item.btnNew.setVisibility(View.VISIBLE);
                            } else {
                                item.btnNew.setVisibility(View.GONE);
                            }
                            break;
                        default:
                            int classSpace = info.getGrowingSpaceComment();
                            if (classSpace > 0) {
                                String con = "收到" + classSpace + "条消息";
                                ViewUtils.setText(item.btnNew, con, context);
                                item.btnNew.setVisibility(View.VISIBLE);
                            } else {
                                item.btnNew.setVisibility(View.GONE);
                            }
                            break;
                    }

                }
                break;

            case 1:
                // The minus one skips the header, which takes adapter position 0.
                final BabyRecord value = list.get(position - 1);
                UserInfo cu = value.getCreateUser();
                ViewUtils.setPhoneImage(item.ivAvatar, cu.getImgUrl(), cu.getImgType());
                ViewUtils.setText(item.tvAuthor, cu.getDisplayName(), context);
                ViewUtils.setText(item.tvContent, value.getItemContent(), context);

                dealShowTime(item, value);
                // This runs after dealShowTime, so tvTime ends up showing the record's own
                // show-time text.
                ViewUtils.setText(item.tvTime, value.getItemShowTime(), context);

                dealPraise(item, value);

                dealComment(item, value, position);


                dealPictures(item, value);

                // dealMoreButton sets btnTran's tag, and dealMoreTranBtn then wires btnGo.
                dealMoreButton(convertView, item, value, position);
                dealMoreTranBtn(item, value);

                break;
        }
        return convertView;
    }

    /**
     * If the record has pictures, btnGo opens the picture-selection screen with the record under
     * "v" and f set to 1. With a null or empty picture list it calls the hosting activity instead.
     */
    private void dealMoreTranBtn(ItemView item, final BabyRecord value) {
        item.btnGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Picture> pics = value.getPics();

                if (pics != null && pics.size() != 0) {
                    Intent intent = new Intent(context, ClassRecTranSelPicActivity.class);
                    intent.putExtra("v", value);
                    intent.putExtra("f", 1);
                    context.startActivity(intent);
                } else {
                    ((BabysFriendActivity) context).onClick(v, value);
                }
            }
        });
    }

    /**
     * Wires the clicks for the row and its action bar. btnTran, btnPraise and btnComment carry
     * llAction as their tag, so each listener can reach the bar without the holder.
     */
    private void dealMoreButton(View convertView, final ItemView item, final BabyRecord value, final int position) {
        item.btnTran.setTag(item.llAction);
        // A recycled row could still show a bar from another record, so the bar is hidden whenever
        // this record is not flagged open.
        if (!value.isActionShow) {
            item.llAction.setVisibility(View.INVISIBLE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A row tap first closes every open bar. If any bar was open, the tap only rebinds
                // the list. Otherwise it opens the detail screen with the record under
                // BASE_INTENT_DATA.
                boolean flag = false;
                for (BabyRecord rec : list) {
                    if (rec.isActionShow) {
                        flag = true;
                        rec.isActionShow = false;
                    }
                }

                if (!flag) {
                    Intent intent = new Intent(context, BabyRecordDetailActivity.class);
                    intent.putExtra("BASE_INTENT_DATA", value);
                    intent.putExtra("f", 1);
                    context.startActivity(intent);
                } else {
                    notifyDataSetChanged();
                }
            }
        });

        item.btnPraise.setTag(item.llAction);
        item.btnPraise.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((View) v.getTag()).setVisibility(View.INVISIBLE);
                dealActionPraise(value);
            }
        });

        item.btnComment.setTag(item.llAction);
        item.btnComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((View) v.getTag()).setVisibility(View.INVISIBLE);

                ((BabysFriendActivity) context).onClick(v, value);
            }
        });
        item.btnTran.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // v is btnTran, whose tag is this row's llAction.
                dealActionLinearLayout(value, v);
            }
        });
    }

    /**
     * Clears every record's flag, toggles the tapped bar, and then flags only this record if the
     * bar is now visible. This leaves at most one record flagged open. The rebind that follows
     * hides the bars of all other rows.
     */
    @SuppressWarnings("deprecation")
    private void dealActionLinearLayout(final BabyRecord value, View v) {
        View llAction = (View) v.getTag();
        for (BabyRecord rec : list) {
            rec.isActionShow = false;
        }

        if (llAction.getVisibility() == View.INVISIBLE) {
            llAction.setVisibility(View.VISIBLE);
            // Scales width from 0 to full around the right edge while height stays the same, so
            // the bar grows out leftward from the button side.
            ScaleAnimation animation = new ScaleAnimation(0, 1, 1, 1,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(SCALE_DURATION);
            llAction.startAnimation(animation);
        } else {
            llAction.setVisibility(View.INVISIBLE);

            // The reverse animation shrinks the width toward the right edge. The view is already
            // INVISIBLE, so only the animation is seen.
            ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 1,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(SCALE_DURATION);
            llAction.startAnimation(animation);
        }

        value.isActionShow = llAction.getVisibility() == View.VISIBLE;
        notifyDataSetChanged();
    }

    /**
     * Scratch fields that each dealPictures call overwrites. The click listener therefore works
     * from its own final copies.
     */
    boolean isVideo = false;
    ArrayList<Picture> pics = null;

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void dealPictures(ItemView item, final BabyRecord value) {

        isVideo = false;
        // If pictures are null or empty the grid falls back to the record's videos and switches to
        // video mode.
        pics = value.getPics();
        if (pics == null || pics.size() == 0) {
            /** 没有图片 视频显示 **/
            pics = value.videos;
            isVideo = true;
        }
        // If both pictures and videos are null, the grid is emptied and hidden.
        if (pics != null) {
            item.grid.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = item.grid.getLayoutParams();
            if (layoutParams == null) {
                // Height is (count / 3 + 1) rows of ivWidth. For example, 5 items give 5/3+1 = 2
                // rows (140dp), and 3 items also give 2 rows. An empty video list still reserves 1
                // row.
                layoutParams = new ViewGroup.LayoutParams(ivWidth * 3, (pics
                        .size() / 3 + 1) * ivWidth);
            } else {
                layoutParams.width = ivWidth * 3;
                layoutParams.height = (pics.size() / 3 + 1)
                        * ivWidth;
            }

            item.grid.setLayoutParams(layoutParams);

            item.grid.setAdapter(new SingleImageUrlAdapter(context, pics, 2));

            item.grid.setNumColumns(3);
            // Keep this row's media; the fields are reused while other rows bind
            final boolean itemIsVideo = isVideo;
            final ArrayList<Picture> itemPics = pics;
            item.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // In video mode the grid always plays the first entry's URL, whatever cell was
                    // tapped. The tapped index is still passed as img_position.
                    if (itemIsVideo) {
                        Intent intent = new Intent(context,
                                PlayVideo.class);
                        String imageUrl = ViewUtils.getImageUrl(itemPics.get(0).getFileUrl(), itemPics.get(0).getFileType());
                        intent.putExtra("videoUrl", imageUrl);
                        intent.putExtra("img_position", position);
                        context.startActivity(intent);
                    } else {
                        // For images, the viewer gets the whole list and the tapped index, so it
                        // can open on that picture.
                        Intent intent = new Intent(context,
                                ImagesActivity.class);
                        intent.putExtra("img_type", 2);
                        intent.putExtra("img_data",
                                itemPics);
                        intent.putExtra("img_position",
                                position);
                        context.startActivity(intent);
                    }
                }
            });
        } else {
            item.grid.setAdapter(null);
            item.grid.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    private void dealComment(ItemView item, final BabyRecord value, final int position) {
        List<Comment> comments = value.getComments();
        if (comments == null || comments.size() == 0) {
            item.llComment.setVisibility(View.GONE);
        } else {
            item.llComment.setVisibility(View.VISIBLE);
            item.llList.removeAllViews();
            for (int i = 0; i < comments.size(); i++) {
                final Comment comment = comments.get(i);
                View comView = View.inflate(context, R.layout.item_record_reply_list, null);
                TextView tvName = (TextView) comView.findViewById(R.id.tvName);
                // Names are HTML-escaped before they are wrapped in font tags, so characters such
                // as < show as text instead of being read as markup by Html.fromHtml.
                String display = htmlText(comment.getUser().getDisplayName());
                display = "<font color=\"#4C6886\">" + display + "</font>";
                UserInfo toUser = comment.getToUser();
                if (toUser != null) {
                    String toUname = htmlText(toUser.getDisplayName());
                    toUname = "<font color=\"#4C6886\">" + toUname + "</font>";
                    // With a reply target, the line reads "A 回复 B：content". Without one it reads
                    // "A：content".
                    display += " 回复 " + toUname;
                }

                ViewUtils.setText(tvName, Html.fromHtml(display + "：" + htmlText(comment.getContent())));
                // The comment's index is captured, so the click reports which line of this record
                // was tapped.
                final int pinglunPosition = i;
                comView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ((BabyRecordsActivity) context).onClick(position,
                                pinglunPosition, value, comment.getUser());
                    }
                });
                item.llList.addView(comView);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void dealPraise(ItemView item, BabyRecord value) {
        List<Comment> praises = value.getPraises();
        if (praises == null || praises.size() == 0) {
            item.llPraise.setVisibility(View.GONE);
        } else {
            String ps = "";
            int i = 0;
            for (Comment p : praises) {
                ps += "，" + htmlText(p.getUser().getDisplayName());
                i++;
            }

            // Strips the leading separator that the loop puts before the first name.
            if (ps.length() > 1) {
                ps = ps.substring(1);
            }

            if (TextUtils.isEmpty(ps)) {
                item.llPraise.setVisibility(View.GONE);
            } else {
                item.llPraise.setVisibility(View.VISIBLE);
                ps = "<font color=\"#4C6886\">" + ps + "</font>";
                if (i > 1) {
                    ps = ps + "  等都喜欢";
                }
                ViewUtils.setText(item.tvPraises, Html.fromHtml(ps));
            }
        }
    }

    /**
     * String.valueOf turns a null name into the text "null", so escaping never receives null.
     */
    private static String htmlText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * 设置时间
     *
     * @param value
     */
    private void dealShowTime(ItemView item, BabyRecord value) {
        // Minutes elapsed, using truncating division. Under 5 gives 刚刚, 5 to 59 gives minutes, 60
        // or more gives hours, and 24 hours or more gives days. For example, 150 minutes gives
        // 2小时前 and 3000 minutes gives 50 hours, shown as 2天前. A future createTime gives a negative
        // value, which falls to 刚刚.
        long createTime = value.getItemCreateTime();
        long delay = (System.currentTimeMillis() - createTime) / 1000 / 60;
        String showTime = "刚刚";

        if (delay >= 5) {
            showTime = delay + "分钟前";
        }

        if (delay >= 60) {
            delay /= 60;
            showTime = delay + "小时前";
            if (delay >= 24) {
                delay /= 24;
                showTime = delay + "天前";
            }
        }

        ViewUtils.setText(item.tvTime, showTime, context);
    }

    /**
     * Shortcut for a praise with no target user and no content.
     */
    public void dealActionPraise(final BabyRecord value) {
        dealActionPraise(value, true, "", "");
    }

    /**
     * Posts one create-comment request for the record. isPraise false posts content as a comment
     * to the user id. On success, the entries the server returns go into the praise or comment
     * list, which is created if null. The list is then rebound and a toast shown.
     */
    public void dealActionPraise(final BabyRecord value, final boolean isPraise, String id, String content) {
        Map<String, Object> params = new HashMap<String, Object>();
        // url_action carries the endpoint path inside the same params map as the form fields.
        params.put("url_action",
                "/space/children-growing-space-comment!create.action");
        params.put("itemId", value.getItemId());
        params.put("model.praise", isPraise);
        params.put("toUserId", id);
        params.put("model.content", content);

        HtReq mHtReq = new HtReq();
        mHtReq.params = params;

        new HtReqPostThread(context, mHtReq, CommentBean.class,
                new HtCallBack() {

                    @Override
                    public void onSuccess(HtResp resp, int reqId) {
                        PromptUtils.disReqDlog();
                        CommentBean res = (CommentBean) resp.bean;
                        // Only code "100" counts as success. Any other code is reported through
                        // onHtReqFail, just like a transport failure.
                        if ("100".equals(res.getCode())) {
                            String msg = "点赞成功";
                            if (isPraise) {
                                if (value.getPraises() == null)
                                    value.setPraises(new ArrayList<Comment>());
                                value.getPraises().addAll(res.getData());
                            } else {
                                msg = "评论成功";
                                if (value.getComments() == null)
                                    value.setComments(new ArrayList<Comment>());
                                value.getComments().addAll(res.getData());
                            }
                            notifyDataSetChanged();

                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            PromptUtils.onHtReqFail(context,
                                    ResultBean.class, resp);
                        }
                    }

                    @Override
                    public void onFail(HtResp resp, int reqId) {
                        PromptUtils.disReqDlog();
                        PromptUtils.onHtReqFail(context,
                                ResultBean.class, resp);
                        // Runs after this adapter has dismissed the dialog and shown the error.
                        super.onFail(resp, reqId);
                    }
                }
        ).start();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is the only row of type 0.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getCount() {
        // The header row is always counted, so a null list still shows one row.
        return list == null ? 1 : list.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
