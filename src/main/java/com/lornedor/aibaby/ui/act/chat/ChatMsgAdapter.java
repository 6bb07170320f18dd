/*
 * Binds a list of chat Message objects to rows built from the item_chat_message layout. getView
 * reuses recycled rows through the ItemView holder and clears their per-row state. It then fills
 * the content area according to the message's contype (text, image or voice). Finally,
 * setSendReceType aligns and styles the row by msgtype and loads the avatar. For sent text, a
 * retry tap hands the message and its position back to the owning BaseChatFragment. The list is
 * held by reference, not copied, so getCount and getItem always reflect its current contents.
 */
package com.lornedor.aibaby.ui.act.chat;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.Message;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class ChatMsgAdapter extends BaseAdapter {
	private Context context;
	private List<Message> list;
	/**
	 * Formats only hour and minute with no date part, e.g. 9:05 or 21:30.
	 */
	private SimpleDateFormat timeFormat;
	private BaseChatFragment baseChatFragment;
	/**
	 * Set only by the second constructor; when it is non-null, its avatar is applied to received
	 * rows after the sender's own avatar.
	 */
	private Friend friend;
	/**
	 * Set only by the first constructor.
	 */
	private Message mLastMsg;
	/**
	 * Set only by the second constructor, so it stays 0 with the first one.
	 */
	private int mSingle;
	/**
	 * Leaves friend null, so received rows show each sender's own avatar.
	 */
	public ChatMsgAdapter(Context context,BaseChatFragment baseChatFragment,List<Message> list,Message mLastMsg) {
		this.context = context;
		this.list = list;
		this.mLastMsg = mLastMsg;
		this.baseChatFragment = baseChatFragment;

		timeFormat = new SimpleDateFormat("H:mm",Locale.CHINA);
	}
	/**
	 * With a friend given, every received row ends up with that friend's avatar.
	 */
	public ChatMsgAdapter(Context context,BaseChatFragment baseChatFragment,List<Message> list,Friend friend,int single) {
		this.context = context;
		this.list = list;
		this.friend = friend;
		this.mSingle = single;
		this.baseChatFragment = baseChatFragment;
		timeFormat = new SimpleDateFormat("H:mm",Locale.CHINA);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ItemView item;
		// A null view means no recycled row is available, so a new row is inflated and its child
		// views are looked up once and cached in the tag; recycled rows reuse that holder.
		if (view == null) {
			item = new ItemView();
			view = LayoutInflater.from(context).inflate(R.layout.item_chat_message, null);
			item.pbContent = (ProgressBar) view.findViewById(R.id.pbContent);
			item.tvTime = (TextView) view.findViewById(R.id.tvTime);
			item.ivContent = (ImageView) view.findViewById(R.id.ivContent);
			item.ivAvatarL = (ImageView) view.findViewById(R.id.ivAvatarL);
			item.ivAvatarR = (ImageView) view.findViewById(R.id.ivAvatarR);
			item.tvName = (TextView) view.findViewById(R.id.tvName);
			item.tvContent = (TextView) view.findViewById(R.id.tvContent);
			item.layout = (LinearLayout) view.findViewById(R.id.llMsg);
			item.iv_failed = (ImageView)view.findViewById(R.id.iv_failed);
			view.setTag(item);
		} else{
			item =  (ItemView) view.getTag();

		}

		final Message value = list.get(position);
		if (!TextUtils.isEmpty(value.getSender())) {
			item.tvName.setText(value.getSender());
		}
		// Recycled rows keep the previous message's text, listeners and indicator visibility, so
		// these are cleared before binding; otherwise an image row could show a stale retry icon
		// or copy handler.
		item.tvContent.setText("");
		item.tvContent.setOnClickListener(null);
		item.tvContent.setOnLongClickListener(null);
		item.ivContent.setVisibility(View.GONE);
		item.iv_failed.setVisibility(View.GONE);
		item.pbContent.setVisibility(View.GONE);

		// contype 0 and 1 render as text, 2 as an image and 3 as a voice clip; other values leave
		// the content area cleared.
		switch (value.getContype()) {
			case 0:
			case 1:
				// Sending and failure indicators apply only to messages this user sent, msgtype 1.
				if (value.getMsgtype() == 1) {
				// 3: 发送中  2: 发送失败
				if (value.msg_state == 3) {
					item.pbContent.setVisibility(View.VISIBLE);
				} else if (value.msg_state == 2) {
					item.iv_failed.setVisibility(View.VISIBLE);
					item.iv_failed.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Retrying passes both the message and its row position back to the
							// fragment.
							baseChatFragment.sendFaiedMessage(value,position);
						}
					});
				}
			}
				item.ivContent.setVisibility(View.GONE);
				item.tvContent.setVisibility(View.VISIBLE);


				// The displayed text is the parsed form, and the long-press handler copies this
				// displayed text rather than the raw content.
				item.tvContent.setText(EmojiParseUtils.parseServer(value.getContent()));
				item.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						TextView tv = (TextView) v;
						ClipboardManager cbm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
						cbm.setText(tv.getText().toString());
						Toast.makeText(context, "内容已经复制到剪贴板", Toast.LENGTH_SHORT).show();
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
				break;
			case 2:
				item.tvContent.setVisibility(View.GONE);
				item.ivContent.setVisibility(View.VISIBLE);
				// Prefers the small file, then the full file, then a default drawable when neither
				// URL is set.
				if (!TextUtils.isEmpty(value.smallFileUrl)) {
					ViewUtils.setImage(item.ivContent, value.smallFileUrl,
							value.fileType);
				} else if (!TextUtils.isEmpty(value.fileUrl)) {
					ViewUtils.setImage(item.ivContent, value.fileUrl,
							value.fileType);
				}else {
					item.ivContent.setImageResource(R.drawable.friend_default_avatar);
				}
				item.ivContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Picture picture = new Picture();
						picture.setSmallFileUrl(value.smallFileUrl);
						picture.setFileType(value.fileType);
						picture.setFileUrl(value.fileUrl);
						picture.setImageType(2);
						Intent intent = new Intent(context,ImagesActivity.class);
						intent.putExtra("img_data", picture);
						context.startActivity(intent);

					}
				});
				break;

			case 3:
				item.tvContent.setVisibility(View.VISIBLE);
				// Shows the clip length followed by an apostrophe, e.g. 5 becomes 5'.
				item.tvContent.setText(value.getContentLen()+"'");
				item.tvContent.setOnClickListener(new View.OnClickListener() {
					// Each bound listener owns its own player, so rebinding the row starts again
					// with a null player.
					private MediaPlayer player;
					@Override
					public void onClick(View v) {
						// On the first tap, the message content is used as the audio data source,
						// prepared synchronously and started. A tap while playing stops playback.
						// A tap after a stop or completion calls stop and then prepare again, so
						// playback restarts.
						if (player == null) {
							player = new MediaPlayer();
							try {
								player.setDataSource(value.getContent());
								player.prepare();
								player.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if (player.isPlaying()) {
							player.stop();
						}else {
							try {
								player.stop();
								player.prepare();
								player.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				break;

			default:
				break;
		}
		if (value.getTimeStamp()!=0) {
			// Timestamps are in seconds. The L suffix makes the product a long, so 1500000000
			// becomes 1500000000000 ms without int overflow.
			item.tvTime.setText(timeFormat.format(value.getTimeStamp()*1000L));
		}
		// Side and avatar are applied after the content switch, so they hold for every contype.
		setSendReceType(item,value);
		return view;
	}

	/**
	 * msgtype 1 (sent) right-aligns the row with a green bubble and white text and hides the name
	 * and left avatar. msgtype 2 (received) left-aligns it with a white bubble and shows the name
	 * and avatar.
	 */
	private void setSendReceType(ItemView item,Message value) {
		switch (value.getMsgtype()) {
			case 1://发送
				item.layout.setGravity(Gravity.RIGHT);
				item.ivAvatarL.setVisibility(View.GONE);
				item.tvContent.setBackgroundResource(R.drawable.bg_chat_rec_green);
				item.tvContent.setTextColor(Color.WHITE);
				item.tvName.setVisibility(View.GONE);
				break;
			case 2://接收
				item.tvName.setVisibility(View.VISIBLE);
				item.layout.setGravity(Gravity.LEFT);
				item.ivAvatarL.setVisibility(View.VISIBLE);
				item.tvContent.setBackgroundResource(R.drawable.bg_chat_rec_white);
				item.tvContent.setTextColor(context.getResources().getColor(R.color.default_tv));

				// Avatar source order is senderinfo's small image, then its full image, then the
				// default drawable; the default is also used when senderinfo is null.
				UserInfo info = value.getSenderinfo();
				if (mSingle == 1 && mLastMsg != null) {
					info = mLastMsg.getSenderinfo();
				}

				if (info != null) {
					if (!StrUtils.isNull(info.getImgSmallUrl())) {
						ViewUtils.setImage(item.ivAvatarL, info.getImgSmallUrl(), info.getImgType());
					} else if (!StrUtils.isNull(info.getImgUrl())) {
						ViewUtils.setImage(item.ivAvatarL, info.getImgUrl(), info.getImgType());
					} else {
						item.ivAvatarL.setImageResource(R.drawable.friend_default_avatar);
					}
				} else {
					item.ivAvatarL.setImageResource(R.drawable.friend_default_avatar);
				}

				// Runs after the sender avatar is set, so a non-null friend always decides the
				// final avatar on received rows.
				if(friend!=null) {
					if (!StrUtils.isNull(friend.getImgSmallUrl())) {
						ViewUtils.setImage(item.ivAvatarL, friend.getImgSmallUrl(), friend.getImgType(), 2);
					} else if (!StrUtils.isNull(friend.getImgUrl())) {
						ViewUtils.setImage(item.ivAvatarL, friend.getImgUrl(), friend.getImgType(), 2);
					} else {
						item.ivAvatarL.setImageResource(R.drawable.friend_default_avatar);
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	class ItemView{
		public ProgressBar pbContent;
		public ImageView ivContent;
		public TextView tvContent;
		public TextView tvName;
		public TextView tvTime;
		public ImageView ivAvatarL;
		public ImageView ivAvatarR;
		public LinearLayout layout;
		public ImageView iv_failed;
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
		// The position doubles as the id, so ids do not stay with a message when the list changes.
		return position;
	}


	/**
	 * 设置联系人头像
	 * @param ivAvatarL  ImageView对象
	 * @param head 头像id
	 */
	public void setImage(ImageView ivAvatarL, String head){
		// head must be a numeric contact id; it is appended to the contacts URI and the contact's
		// photo stream is decoded, with the default drawable used when no bitmap results. A
		// non-numeric head only logs the NumberFormatException and leaves the image unchanged.
		try {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(head));
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
			Bitmap photo = BitmapFactory.decodeStream(input);
			if (photo != null) {
				ivAvatarL.setImageBitmap(photo);
			}else {
				ivAvatarL.setImageResource(R.drawable.friend_default_avatar);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
