/*
 * Shows one month of a baby's leave records as a seven-column calendar grid, and lets the user
 * change month, pick a month, open a day's details or cancel leave. year and month (1–12) are the
 * shared cursor. Every month change updates them, recomputes the grid layout in accountCalendar,
 * then fills askDays (day of month to leave type) from the monthAskDays cache or from a server
 * request that dealAskData turns into per-day entries. Sick and personal leave totals are
 * recounted from that map each time, and notifyDataSetChanged redraws the adapter with the new
 * layout.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.AskLeave;
import com.lornedor.aibaby.model.bean.AskLeaveBean;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.adapter.AskLeaveListAdapter;

import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.utils.CalendarUtils;
import fwork.utils.DensityUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SafeLeaveListAct extends MyBaseActivity implements AdapterView.OnItemClickListener{
	private TextView tvMonth , tvDisease, tvEvent;
	private GridView grid ;
	private Button bt_xiaojia;
	private	AskLeaveListAdapter adapter ;
	/**
	 * Displayed month; month is 1-based (1–12), unlike Calendar.MONTH.
	 */
	private	int year,month;
	/**
	 * Weekday of the 1st and number of days, set by accountCalendar and handed to the adapter on
	 * each refresh.
	 */
	private int dayForWeek;
	private int daysOfMonth;
	private static final int DATA_PICKER_ID=1;
	/**
	 * Day of month to leave type for the displayed month. It is cleared and refilled in place,
	 * never reassigned. Type 1 counts as sick leave and 2 as personal leave.
	 */
	private Map<Integer, Integer> askDays = new HashMap<Integer, Integer>();
	/**
	 * Per-month cache keyed "year-month" with an unpadded month, e.g. "2024-3"; an empty entry is
	 * treated as missing and refetched.
	 */
	private Map<String,Map<Integer,Integer>> monthAskDays=new HashMap<String,Map<Integer,Integer>>();
	private Map<String,List<AskLeave>> monthAskLeaves=new HashMap<String,List<AskLeave>>();
	/**
	 * getDateStr ignores the keys; only the day-of-month strings in the values are sent when leave
	 * is cancelled.
	 */
	public Map<Integer,String> cancleData=new HashMap<Integer, String>();
	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_list);
		topManager.init("我的考勤", "请假");
		tvMonth = (TextView) getViewById(R.id.tvMonth);
		grid = (GridView) getViewById(R.id.grid);
		grid.setOnItemClickListener(this);
		grid.setNumColumns(7);
		bt_xiaojia=(Button) getViewById(R.id.bt_xiaojia);
		tvDisease=(TextView) getViewById(R.id.tvDisease);
		tvEvent=(TextView) getViewById(R.id.tvEvent);
		try {
			// Defaults to the current year and month when the extras are absent; Calendar.MONTH is
			// 0-based, hence the +1.
			this.year=getIntent().getIntExtra("y", Calendar.getInstance().get(Calendar.YEAR));
			this.month=getIntent().getIntExtra("m", Calendar.getInstance().get(Calendar.MONTH)+1);
		} catch (Exception e) {
			Calendar c=Calendar.getInstance();		
			this.year=c.get(Calendar.YEAR);
			this.month=c.get(Calendar.MONTH)+1;
		}
		
		// Computes dayForWeek and daysOfMonth, which the adapter built in setListener receives.
		accountCalendar();
	}
	@Override
	public void setListener(){
		super.setListener();
		setClicker(R.id.btnPre,R.id.btnNext,R.id.tvMonth,R.id.bt_xiaojia,R.id.btnRight);
		adapter = new AskLeaveListAdapter(mAct, askDays, dayForWeek, daysOfMonth);
		grid.setAdapter(adapter);
		try {
			// A missing extra makes bean null, and the resulting exception falls through to a
			// server fetch. An empty list leaves the grid unmarked without fetching.
			AskLeaveBean bean = (AskLeaveBean) getIntent().getSerializableExtra("BASE_INTENT_DATA");
			List<AskLeave> lists = bean.getBean();
			if (lists != null && lists.size() > 0) {
				monthAskLeaves.put(year+"-"+month, lists);
				dealAskData(lists);
				// dealAskData has just cached this month's map under the same key, so this lookup
				// finds it.
				askDays.putAll(monthAskDays.get(year+"-"+month));
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			getListData();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnPre:
			switchMonthList(-1);
			break;
		case R.id.btnNext:
			switchMonthList(+1);
			break;
		case R.id.btnRight:
			jump(AskLeaveActivity.class);
			break;
		case R.id.tvMonth:
			selectMonth();
			break;
		case R.id.bt_xiaojia:
			// The button is hidden as the animation starts, and the cancel request is sent only
			// once it ends.
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.uptodown);
			bt_xiaojia.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					bt_xiaojia.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
						cancelBaby();
				}
			});
			break;
		default:
			break;
		}
	}
	private void cancelBaby() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/leave/attendance!cancelBaby.action");
		// E.g. year 2024, month 3 and cancleData days "5" and "12" give "20240305,20240312", in
		// HashMap iteration order.
		String dateStr=getDateStr();
		params.put("dateStr",dateStr);
		params.put("model.bbId", Config.userInfo.babyInfo.getId());
		request(params,ResultBean.class, new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				toast(res.msg);
				// Code "100" marks success; the displayed month is then reloaded from the server.
				if(res.code.equals("100")){
					try {
						getListData();
					} catch (Exception e) {
						Log.e("请假出现了问题===", e.toString());
					}
				}
			}
		});
	}
	
	private String getDateStr() {
		String dateStr="";
		String monthStr = "";
		// Pads to two digits so each date is yyyyMMdd.
		if(month<10){
			monthStr = "0"+month;
		}else{
			monthStr = month+"";
		}
		Set<Integer> keySet=cancleData.keySet();
		Iterator<Integer> keyIterator = keySet.iterator();
		while(keyIterator.hasNext()){
			Integer key=keyIterator.next();
			String day = cancleData.get(key);
			if(day.length()==1){
				day = "0"+day;
			}
			String date=","+year+monthStr+day;
			dateStr=dateStr+date;
		}
		// Each entry is prefixed with a comma, so the first comma is dropped; with no days the
		// result is an empty string.
		return dateStr.replaceFirst(",", "");
	}
	/**
	 * Server date parsed in getListData; these stay 0 until a response with a parseable now
	 * arrives.
	 */
	int nowYear,nowMonth,nowDate;
	String now = "";
	/**
	 * 选择月份
	 */
	private void selectMonth() {
		showDialog(DATA_PICKER_ID);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DATA_PICKER_ID:
			// Opens on February 1, 2011, because DatePickerDialog months are 0-based; only the
			// chosen year and month are used.
			dialog=new DatePickerDialog(this, onDateSetListener, 2011, 1, 1);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Depth-first search of the view tree that returns the first DatePicker found, or null for a
	 * null group or when there is none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
	      if (group != null) {
	          for (int i = 0, j = group.getChildCount(); i < j; i++) {
	              View child = group.getChildAt(i);
	              if (child instanceof DatePicker) {
	                  return (DatePicker) child;
	              } else if (child instanceof ViewGroup) {
	                  DatePicker result = findDatePicker((ViewGroup) child);
	                  if (result != null) 
	                   return result;
	              }
	          }
	      }
	      return null;
	  }
	/**
	 * 按月切换
	 */
	private void switchMonthList(int i) {
		// Wraps across years: month 1 with -1 becomes month 12 of the previous year, and month 12
		// with +1 becomes month 1 of the next.
		month += i;
		if (month < 1) {
			month =12;
			year--;
		} else if (month > 12) {
			year++;
			month =1;
		}
		switchMonthChangeView();
	}
	/**
	 * 切换月份的View变更
	 */
	private void switchMonthChangeView(){
		accountCalendar();
		// Cached months are shown at once; a missing or empty entry triggers a fetch whose
		// callback fills askDays later.
		Map<Integer, Integer> map = monthAskDays.get(year+"-"+month);
		if(map==null || map.size()==0){
			getListData();
		}else{
			askDays.clear();
			askDays.putAll(map);
			dealDayCount(askDays);
		}
		// Redraws right away so the new month's layout shows even before fetched data arrives.
		notifyDataSetChanged();
	}
	/**
	 * 获取请假
	 */
	private void getListData() { 
		// Without a baby selected no request is made and the grid keeps its current data.
		if (Config.userInfo.babyInfo == null) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/leave/children-request-leave!find.action");
		params.put("bbId", Config.userInfo.getBabyInfo().getId());
		params.put("year", year+"");
		params.put("month", month+"");
		// The requested month is captured so that a response arriving after the user has moved to
		// another month is dropped.
		final int reqYear = year;
		final int reqMonth = month;
		request(month, true,params, AskLeaveBean.class, new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				if (reqYear != year || reqMonth != month) {
					return;
				}
				askDays.clear();
				AskLeaveBean bean = (AskLeaveBean) res;
				List<AskLeave> lists = bean.getBean();
				now = bean.now;
				try {
					// now is read as yyyyMMdd; a malformed value is ignored and the previous
					// server date is kept.
					nowYear=Integer.parseInt(now.substring(0, 4));
					nowMonth=Integer.parseInt(now.substring(4, 6));
					nowDate=Integer.parseInt(now.substring(6, 8));
				} catch (Exception e) {
				}
				Log.e("服务器日期", new StringBuilder(String.valueOf(nowYear)).append("年")
						.append(nowMonth).append("月").append(nowDate).append("日").toString());
				dealAskData(lists);
			
				// Keyed by the reqId returned with the response; month was passed as the first
				// argument to request.
				monthAskLeaves.put(year+"-"+reqId, lists);
				
				Map<Integer, Integer> map = monthAskDays.get(year+"-"+reqId);
				if(map!=null){
					askDays.putAll(map);
				}
				notifyDataSetChanged();
			}
			@Override
			public void onReqFail(int reqId,HtResp res) {
				// On failure the grid is emptied and both totals show zero.
				askDays.clear();
				tvDisease.setText("病假0天");
				tvEvent.setText("事假0天");
				notifyDataSetChanged();
			}
		});
	}
	/**
	 * 处理请假数据
	 * @param list
	 */
	private void dealAskData(List<AskLeave> list ){
		Map<Integer, Integer> NowAskDays = new HashMap<Integer, Integer>();
		for (int i = 0; list!=null&& i < list.size(); i++) {
			AskLeave askLeave = list.get(i);
			String beginTime = askLeave.getBeginTime();//请假开始时间
			String endTime = askLeave.getEndTime();//请假结束时间
			// Times are read as "yyyy-MM-dd ..."; any other format throws from parseInt or the
			// array index.
			int syear = Integer.parseInt(beginTime.split(" ")[0].split("-")[0]);
			int smonth = Integer.parseInt(beginTime.split(" ")[0].split("-")[1]);
			int sday = Integer.parseInt(beginTime.split(" ")[0].split("-")[2]);
			int eyear = Integer.parseInt(endTime.split(" ")[0].split("-")[0]);
			int emonth = Integer.parseInt(endTime.split(" ")[0].split("-")[1]);
			int eday = Integer.parseInt(endTime.split(" ")[0].split("-")[2]);
			int start = sday;
			// A leave that began before the displayed month is clipped to the 1st. E.g. 2024-02-27
			// to 2024-03-02, shown in March 2024, marks days 1 and 2.
			if(syear<year || smonth<month){
				start=1;
			}
			int max_date;
			// A leave running past the displayed month is filled to the month's last day. E.g.
			// 2024-03-30 to 2024-04-02 marks March 30 and 31.
			if(eyear>year || emonth>month){
				if(month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12)
	                max_date=31;
	            else if(month == 4 || month == 6 || month == 9 || month == 11)
	                max_date=30;
	            else {
	                // Gregorian leap rule: 2024 and 2000 give 29 days, 1900 gives 28.
	                if((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
	                    max_date=29;
	                else
	                    max_date=28;
	            }
				for(int j=start;j<=max_date;j++){
					// Where leaves overlap on a day, the later one in the list sets its type.
					NowAskDays.put(j, askLeave.getLeaveType());
				}
			}else{
				for(int j=start;j<=eday;j++){
					NowAskDays.put(j, askLeave.getLeaveType());
				}
			}
		}
		// Stored under the currently displayed year and month, which getListData has checked still
		// match the request.
		monthAskDays.put(year + "-" + month, NowAskDays);
		dealDayCount(NowAskDays);
	}
	
	private void dealDayCount(Map<Integer, Integer> NowAskDays){
		int countDisease=0,countEvent=0;
		Set<Map.Entry<Integer, Integer>> entrySet = NowAskDays.entrySet();
		for (Iterator<Map.Entry<Integer, Integer>> iterator = entrySet.iterator(); iterator.hasNext();) {
			Map.Entry<Integer, Integer> en = iterator.next();
			// Types other than 1 and 2 are left out of both totals.
			if(en.getValue()==1){
				countDisease++;
			}else if(en.getValue()==2){
				countEvent++;
			}
		}
		Log.e("dealDayCount()事假", new StringBuilder(String.valueOf(countEvent)).toString());
		Log.e("dealDayCount()事假", new StringBuilder(String.valueOf(countEvent)).toString());
		tvDisease.setText("病假"+countDisease+"天");
		tvEvent.setText("事假"+countEvent+"天");
	}
	/**
	 * 根据年月获取当月1号是星期几及当月天数
	 */
	private void accountCalendar() {
		String monthStr = "";
		if (month < 10) {
			monthStr = "0" + month;
		} else {
			monthStr = month + "";
		}
		// E.g. March 2024 gives "2024-03-01". If CalendarUtils throws, the previous dayForWeek and
		// daysOfMonth stay in use.
		String date = year+"-"+monthStr+"-"+"01";
		try {
			dayForWeek = CalendarUtils.dayForWeek(date);
			daysOfMonth = CalendarUtils.getDaysOfMonth(year, month);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The label shows the month unpadded, e.g. "2024-3".
		tvMonth.setText(year + "-" + month);

	}

	/**
	 * 刷新适配器
	 */
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged(dayForWeek, daysOfMonth);
	}

	// ///////////////////////////////////////////////////////////////
	// 月的事件处理
	// /////////////////////////////////////////////////////////////
	
	// 左右滑动变换
	private float mTouchStart;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchStart = ev.getRawX();
			break;
		case MotionEvent.ACTION_UP:
			float distance = ev.getRawX() - mTouchStart;
			// A horizontal swipe longer than a quarter of DensityUtil.sWidth changes month:
			// rightward goes to the previous month, leftward to the next.
			if (distance > DensityUtil.sWidth / 4) {
				switchMonthList(-1);
			} else if ((mTouchStart - ev.getRawX()) > DensityUtil.sWidth / 4) {
				switchMonthList(+1);
			}
			break;
		default:
			break;
		}
		// The event is always passed on, so taps on the grid and buttons still reach their views.
		return super.dispatchTouchEvent(ev);
	}
    /**
     * GridView item的点击事件
     */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {
		ImageView ivSelected = view.findViewById(R.id.iv_selected);
		TextView tvType = (TextView) view.findViewById(R.id.tvType);
		tvType.getText().toString();
		String date=tvType.getText().toString();
		// Cells with an empty type label are ignored; otherwise the label is read as the day of
		// month.
		if(!TextUtils.isEmpty(date)){
			Intent intent =null;
			String yearStr=year+"";
			String monthStr=month+"";
			String dateStr=date+"";
			
			String yearStr_now=nowYear+"";
			String monthStr_now=nowMonth+"";
			String dateStr_now=nowDate+"";
			if(monthStr.length()==1){
				monthStr="0"+monthStr;
			}
			if(dateStr.length()==1){
				dateStr="0"+dateStr;
			}
			if(monthStr_now.length()==1){
				monthStr_now="0"+monthStr_now;
			}
			if(dateStr_now.length()==1){
				dateStr_now="0"+dateStr_now;
			}
			// E.g. year 2024, month 3 and day "5" give 20240305.
			String selectedDate=yearStr+monthStr+dateStr;
			String selectedDate_now=yearStr_now+monthStr_now+dateStr_now;
			// Both dates are compared as yyyyMMdd integers, so numeric order matches calendar
			// order, and only today or earlier opens SafeLeaveAct. While the server date is still 0
			// it becomes "00000", so no day passes.
			if(Integer.parseInt(selectedDate)<=Integer.parseInt(selectedDate_now)){
				intent = new Intent(this, SafeLeaveAct.class);
				// The details screen receives the day as yyyy-MM-dd.
				intent.putExtra("time", yearStr+"-"+monthStr+"-"+dateStr);
				startActivity(intent);
			}else{
				toast("没有接送信息");
			}
		}
	}
	// 选择月份后切换显示
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			SafeLeaveListAct.this.year=year;
			// monthOfYear is 0-based; the chosen day is ignored.
			SafeLeaveListAct.this.month=monthOfYear+1;
			switchMonthChangeView();
		}
	};
}
