/*
 * Shows one child's attendance for a single day and lets the user move between days. A Calendar
 * field holds the selected day. getDate(int) shifts that day and formats it as yyyy-MM-dd into
 * tvDate. getDate(String, String) then queries the swipe-card action, using tvDate's digits as the
 * start and getEndTime's next day as the end. The reply's first record fills the drop-off and
 * pick-up rows, the leave row, or the empty text. Each path that changes the day moves the
 * calendar before tvDate is read, since the end comes from the calendar and the start from the
 * text.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.CheckinOutBean;
import com.lornedor.aibaby.model.bean.LeaveBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.QuerySwipCard;
import com.lornedor.aibaby.model.bean.QuerySwipCardBean;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.ImagesActivity;

import fwork.net008.bean.ResultBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 校园安全考勤页面
 */
public class SafeLeaveAct extends MyBaseActivity {
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	private static final int DATA_PICKER_ID = 1;
	
	private TextView tvDate;
	/**
	 * The selected day, shared by getDate, getEndTime, updateDate and the date picker; its time of
	 * day is kept from when it was created.
	 */
	Calendar calendar = Calendar.getInstance();
	private ImageButton btnPre, btnNext;
	public TextView tv_songtime, tv_songperson, tv_jietime, tv_jieperson, tv_qingjiatime, tv_qingjiaperson, tv_qingjiareason,tv_none;
	public ImageView iv_jieperson, iv_song, iv_fenge;
	public RelativeLayout rl_jie, rl_song,ll_qingjia;
	public LinearLayout ll_jiesong;
	/**
	 * Optional yyyy-MM-dd day from the launching intent, read in initView and parsed in
	 * processLogc.
	 */
	String time;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.safeleaveact);
		  time = getIntent().getStringExtra("time");
		  // The two-argument header call, which adds 更多, is used only when no day was passed in.
		  if(!TextUtils.isEmpty(time)) {
			  topManager.init("我的考勤");
		  } else {
			  topManager.init("我的考勤", "更多");
		  }
		// Views must be bound before processLogc, which writes tvDate.
		initView();
		processLogc();
	}

	private void initView() {
		tvDate = (TextView) getViewById(R.id.tvDate);
		btnPre = (ImageButton) getViewById(R.id.btnPre);
		btnNext = (ImageButton) getViewById(R.id.btnNext);
		tv_songtime = (TextView) getViewById(R.id.tv_songtime);
		tv_songperson = (TextView) getViewById(R.id.tv_songperson);
		tv_jietime = (TextView) getViewById(R.id.tv_jietime);
		tv_jieperson = (TextView) getViewById(R.id.tv_jieperson);
		iv_song = (ImageView) getViewById(R.id.iv_song);
		iv_jieperson = (ImageView) getViewById(R.id.iv_jieperson);
		iv_fenge = (ImageView) getViewById(R.id.iv_fenge);
		rl_jie = (RelativeLayout) getViewById(R.id.rl_jie);
		rl_song = (RelativeLayout) getViewById(R.id.rl_song);
		ll_jiesong = (LinearLayout) getViewById(R.id.ll_jiesong);
		
		ll_qingjia = (RelativeLayout) getViewById(R.id.ll_qingjia);
		tv_qingjiatime = (TextView) getViewById(R.id.tv_qingjiatime);
		tv_qingjiareason = (TextView) getViewById(R.id.tv_qingjiareason);
		tv_qingjiaperson = (TextView) getViewById(R.id.tv_qingjiaperson);
		tv_none = (TextView) getViewById(R.id.tv_none);
	}
	
	@Override
	public void setListener() {
		super.setListener();
		btnPre.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		tvDate.setOnClickListener(this);
		setClicker(R.id.btnRight);
		iv_jieperson.setOnClickListener(this);
		iv_song.setOnClickListener(this);
	}

	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Picker months are 0-based like Calendar's, so they go into updateDate unchanged;
		// getDate(0) then only formats the new day without shifting it.
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {	
			updateDate(year, monthOfYear, dayOfMonth);
			tvDate.setText(getDate(0));
			String starttime = tvDate.getText().toString().replace("-", "");
			getDate(starttime, getEndTime());
		}
	};
	
	 /**
	  * Both dates are yyyyMMdd strings, e.g. 20150309 to 20150310. With no baby set no request is
	  * sent, and the views keep whatever they last showed.
	  */
	 public void getDate(String starttime, String endtime) {
		 if (Config.userInfo.babyInfo != null){
			 Log.e("startDate", starttime);
			 Log.e("endDate", endtime);
			 Log.e("model.bbId", Config.userInfo.babyInfo.getId());
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url_action", "/leave/children-request-leave!querySwipCard.action");
			params.put("model.bbId", Config.userInfo.babyInfo.getId());
			params.put("startDate", starttime);
			params.put("endDate", endtime);
		 
			request(params, QuerySwipCardBean.class, new OnReqBackListener() {

				@Override
				public void onReqSuccess(int reqId, ResultBean res) {
					swipCardBean = (QuerySwipCardBean) res;
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// Hidden first so each reply starts from the same state; it is shown again
					// below only when there is nothing to display.
					tv_none.setVisibility(View.GONE);
					if (swipCardBean.bean != null
							&& swipCardBean.bean.size() != 0) {
						// Only the first record is read, and a drop-off record takes priority over
						// a leave record.
						if (swipCardBean.bean.get(0).checkin != null) {
							ll_jiesong.setVisibility(View.VISIBLE);
							ll_qingjia.setVisibility(View.GONE);
							CheckinOutBean checkin = swipCardBean.bean.get(0).checkin;
							CheckinOutBean checkout = swipCardBean.bean.get(0).checkout;

							tv_songperson.setText(checkin.owner);
							try {
								tv_songperson.setText(checkin.owner);
								// time holds epoch milliseconds as text; the last 8 characters of
								// the formatted value are the clock part, e.g. 2015-03-09 08:15:30
								// gives 08:15:30. A parse failure leaves the previous time text in
								// place.
								String time = sdf
										.format(Double.parseDouble(checkin.time));
								tv_songtime.setText(time.substring(time.length() - 8,
										time.length()));
							} catch (Exception e) {
							}
							try {
								ImageLoader.getInstance().displayImage(checkin.pics.get(0).tfsSmallUrl,iv_song);
							} catch (Exception e) {
							}
							
							iv_fenge.setVisibility(View.VISIBLE);
							rl_song.setVisibility(View.VISIBLE);
							// Without a pick-up, both the pick-up row and iv_fenge are hidden.
							if (checkout != null) {
								rl_jie.setVisibility(View.VISIBLE);
								try {
									ImageLoader.getInstance().displayImage(checkout.pics.get(0).tfsSmallUrl,iv_jieperson);
									tv_jieperson.setVisibility(View.VISIBLE);
									tv_jieperson.setText(checkout.owner);
									String time = sdf.format(Double.parseDouble(checkout.time));
									tv_jietime.setText(time.substring(time.length() - 8,
											time.length()));
								} catch (Exception e) {
								}
								
							} else {
								iv_fenge.setVisibility(View.GONE);
								rl_jie.setVisibility(View.GONE);
							}

						} else if (swipCardBean.bean.get(0).leave != null) {
							ll_jiesong.setVisibility(View.GONE);
							ll_qingjia.setVisibility(View.VISIBLE);
							LeaveBean checkout = swipCardBean.bean.get(0)
									.leave;
							tv_qingjiaperson.setText("请假人："
									+ (TextUtils.isEmpty(checkout.owner) ? ""
											: checkout.owner + ""));
							tv_qingjiareason.setText("请假原因："
									+ (TextUtils.isEmpty(checkout.reason) ? ""
											: checkout.reason));
							// Leave times are already millisecond longs, so they are formatted
							// directly and cut to their clock parts like the swipe times.
							long starttime = checkout.beginTime;
							long endtime = checkout.endTime;
							String startt = sdf.format(starttime);
							String endt = sdf.format(endtime);
							try {
								tv_qingjiatime.setText("请假时间："
										+ startt.substring(startt.length() - 8,
												startt.length()) + " - "
										+ endt.substring(endt.length() - 8, endt.length()));
							} catch (Exception e) {
							}
							
						} else {
							tv_none.setVisibility(View.VISIBLE);
							ll_jiesong.setVisibility(View.GONE);
							ll_qingjia.setVisibility(View.GONE);
						}
					} else {
						tv_none.setVisibility(View.VISIBLE);
						ll_jiesong.setVisibility(View.GONE);
						ll_qingjia.setVisibility(View.GONE);
					}
				}
			});
		 }
	 }
	
	/**
	 * Sets the first day: today from the untouched calendar, or the passed-in day with its month
	 * moved to Calendar's 0-based form, e.g. 2015-03-09 becomes set(2015, 2, 9).
	 */
	private void processLogc() {
		if(TextUtils.isEmpty(time)) {
			tvDate.setText(getDate(0));
		} else {
			String[] stt = time.split("-");
			updateDate(Integer.parseInt(stt[0]), Integer.parseInt(stt[1]) - 1, Integer.parseInt(stt[2]));
			tvDate.setText(time);
		}
		String starttime = tvDate.getText().toString().replace("-", "");
		getDate(starttime, getEndTime());
	}

	@Override
	public void onClick(View v) {
		String starttime = tvDate.getText().toString().replace("-", "");
		// The image intent is built on every click, whichever view was tapped, from the last
		// loaded reply. If there is none, or a picture list is empty, the exception is dropped and
		// the intent carries no img_data.
		Intent intent = new Intent(SafeLeaveAct.this, ImagesActivity.class);
		try {
			QuerySwipCard swipCard = swipCardBean.bean.get(0);
			CheckinOutBean checkin = swipCard.checkin;
			CheckinOutBean checkout = swipCard.checkout;
			ArrayList<Picture> picture = new ArrayList<Picture>();
			if (checkin != null && checkin.pics != null) {
				Picture msg1 = new Picture();
				msg1.setFileType(checkin.pics.get(0).fileType);
				msg1.setSmallFileUrl(checkin.pics.get(0).smallFileUrl);
				msg1.setFileUrl(checkin.pics.get(0).fileUrl);
				msg1.setImageType(2);
				picture.add(msg1);
			}
			if (checkout != null && checkout.pics != null) {
				Picture msg1 = new Picture();
				msg1.setFileType(checkout.pics.get(0).fileType);
				msg1.setImageType(2);
				msg1.setSmallFileUrl(checkout.pics.get(0).smallFileUrl);
				msg1.setFileUrl(checkout.pics.get(0).fileUrl);
				picture.add(msg1);
			}
			intent.putExtra("img_data", picture);
		} catch (Exception e) {
		}
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnPre:
			// The calendar is moved one day back before its text is read, so the start and
			// getEndTime stay one day apart; btnNext does the same one day forward.
			tvDate.setText(getDate(-1));
			starttime = tvDate.getText().toString().replace("-", "");
			getDate(starttime, getEndTime());
			break;
		case R.id.btnNext:
			tvDate.setText(getDate(1));
			starttime = tvDate.getText().toString().replace("-", "");
			getDate(starttime, getEndTime());
			break;
		case R.id.btnRight:
			// The list screen replaces this one rather than stacking on top of it.
			jump(SafeLeaveListAct.class);
			finish();
			break;
		case R.id.tvDate:
			showDialog(DATA_PICKER_ID);
			break;
		case R.id.iv_song:
			// 0 for the drop-off picture, 1 for the pick-up one.
			intent.putExtra("img_position", 0);
			startActivity(intent);
			break;
		case R.id.iv_jieperson:
			intent.putExtra("img_position", 1);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATA_PICKER_ID:
			// The picker opens on the calendar's current day.
			dialog = new DatePickerDialog(this, onDateSetListener, 
					calendar.get(Calendar.YEAR), 
					calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	QuerySwipCardBean swipCardBean;
	int result = 0;
	/**
	 * month is 0-based as in Calendar; the time of day is left as it was.
	 */
	public void updateDate(int year,int month,int day){
		calendar.set( year,month, day);
	}
	
	@SuppressLint("SimpleDateFormat")
	public String getDate(int date) {
		result = result + date;  
		calendar.setTimeInMillis(calendar.getTimeInMillis() + (date * 24*60*60*1000));
		return calendar.get(Calendar.YEAR)
				+ "-"
				+ (((calendar.get(Calendar.MONTH) + 1) >= 10) ? (calendar
						.get(Calendar.MONTH)) + 1 : "0"
						+ (calendar.get(Calendar.MONTH) + 1))
				+ "-"
				+ (calendar.get(Calendar.DAY_OF_MONTH) >= 10 ? calendar
						.get(Calendar.DAY_OF_MONTH) : "0"
						+ calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Builds the query end as yyyyMMdd from the calendar's next day, e.g. a calendar on 2015-03-09
	 * gives "20150310" and one on 2015-03-31 gives "20150401". With the start from tvDate this
	 * makes a one-day window.
	 */
	public String getEndTime() {
		return new SimpleDateFormat("yyyyMMdd").format(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
	}
}
