/*
 * The home screen, where each button opens one feature screen through jump. initView starts the
 * chat service. When the launching intent carries a DATA string, initView forwards that id to
 * MoreSettingActivity at once. Every button must be registered in setListener, or onClick never
 * receives its clicks.
 */
package com.lornedor.aibaby.ui.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;
import com.lornedor.aibaby.ui.act.baby.BabysFriendActivity;
import com.lornedor.aibaby.ui.act.chat.ChatListActivity;
import com.lornedor.aibaby.ui.act.mine.ClassZoneActivity;
import com.lornedor.aibaby.ui.act.mine.FriendActivity;
import com.lornedor.aibaby.ui.act.mine.NoticeActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyCollectionActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyMsgDetailActivity;
import com.lornedor.aibaby.ui.act.more.MoreSettingActivity;

/**
 * 主页：每个入口一个按钮。登录后启动聊天推送服务；
 * 版本升级推送带着消息id(DATA)进来时，转到设置页检查更新。
 */
public class MainActivity extends MyBaseActivity {

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_main);
		topManager.init(false, getString(R.string.app_name), -1, null);
		// 登录后启动聊天、推送服务
		startService(new Intent(mAct, IMXmppService.class));
		// 版本升级推送：由设置页检查更新
		String messageId = getIntent().getStringExtra(DATA);
		// Only an intent carrying a DATA string is forwarded. A normal launch stays on this
		// screen.
		if (messageId != null) {
			jumpData(MoreSettingActivity.class, messageId);
		}
	}

	@Override
	public void setListener() {
		super.setListener();
		// A button added to the layout must be listed here as well as in the switch below. An id
		// listed here but not handled in the switch falls into default and does nothing.
		setClicker(R.id.btnNotice, R.id.btnRecords, R.id.btnClassZone, R.id.btnBabysFriend, R.id.btnFriend,
				R.id.btnChat, R.id.btnMyMsg, R.id.btnSetting, R.id.btnCollection, R.id.btnHelp);
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first for any ids the base class handles itself.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnNotice:// 通知
			jump(NoticeActivity.class);
			break;
		case R.id.btnRecords:// 成长记录
			jump(BabyRecordsActivity.class);
			break;
		case R.id.btnClassZone:// 班级空间
			jump(ClassZoneActivity.class);
			break;
		case R.id.btnBabysFriend:// 好友宝宝
			jump(BabysFriendActivity.class);
			break;
		case R.id.btnFriend:// 好友
			jump(FriendActivity.class);
			break;
		case R.id.btnChat:// 消息
			jump(ChatListActivity.class);
			break;
		case R.id.btnMyMsg:// 我的资料
			jump(MoreMyMsgDetailActivity.class);
			break;
		case R.id.btnSetting:// 设置
			jump(MoreSettingActivity.class);
			break;
		case R.id.btnCollection:// 我的收藏
			jump(MoreMyCollectionActivity.class);
			break;
		case R.id.btnHelp:// 帮助
			// Help reopens MainNavActivity with true as its data, unlike the other buttons, which
			// pass no data.
			jumpData(MainNavActivity.class, true);
			break;
		default:
			break;
		}
	}
}
