/*
 * Shows one month of the current baby's leave days in a seven-column grid, totals sick and
 * personal leave days, and lets the user pick leave days on or after the server's current date and
 * send them as a cancellation. initView reads the month from the intent and computes the grid
 * layout. setListener then builds the adapter around the shared askDays map and fills it, either
 * from an AskLeaveBean passed in the intent or from the server through getListData. dealAskData
 * turns each leave's begin and end times into day-to-type entries, caches them per month, and
 * refreshes the totals. The previous and next buttons, the date picker and horizontal swipes all
 * lead through switchMonthChangeView, which reuses the cache or fetches again.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import com.lornedor.aibaby.utils.UserInfoUtils;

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

@SuppressLint("UseSparseArrays")
public class AskLeaveListActivity extends MyBaseActivity
		implements AdapterView.OnItemClickListener {

	/**
	 * Labels for the totals: tvDisease counts leave type 1 and tvEvent counts leave type 2, as
	 * tallied in dealDayCount.
	 */
	private TextView tvEvent, tvDisease;

	/**
	 * Year of the displayed month; it forms the first part of every cache key and of the cancel
	 * date strings.
	 */
	private int year;

	/**
	 * Displayed month, 1-based (1..12), kept in range by switchMonthList.
	 */
	private int month;

	private TextView tvMonth;

	private GridView grid;

	private Button bt_xiaojia;

	private AskLeaveListAdapter adapter;

	/**
	 * Grid offset of day 1 from CalendarUtils.dayForWeek; a cell's day of month is position -
	 * dayForWeek + 1, so with an offset of 3, position 5 is day 3.
	 */
	private int dayForWeek;

	private int daysOfMonth;

	/**
	 * Day of month to leave type for the displayed month. The adapter holds this same instance, so
	 * it is only changed with clear and putAll, never reassigned.
	 */
	private Map<Integer, Integer> askDays = new HashMap<Integer, Integer>();

	/**
	 * Per-month cache of day-to-type maps, keyed by the year, a dash and the unpadded month, such
	 * as year + "-3" for March.
	 */
	private Map<String, Map<Integer, Integer>> monthAskDays = new HashMap<String, Map<Integer, Integer>>();
	/**
	 * Raw leave lists stored under the same keys as monthAskDays.
	 */
	private Map<String, List<AskLeave>> monthAskLeaves = new HashMap<String, List<AskLeave>>();
	/**
	 * Days picked for cancellation, mapping day of month to the cell's day text; cleared on every
	 * month change so a pick never spans two months.
	 */
	public Map<Integer, String> cancleData = new HashMap<Integer, String>();

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_list);
		topManager.init("我的考勤", "请假");
		tvMonth = (TextView) getViewById(R.id.tvMonth);
		grid = (GridView) getViewById(R.id.grid);
		grid.setOnItemClickListener(this);
		// One column per weekday.
		grid.setNumColumns(7);

		bt_xiaojia = (Button) getViewById(R.id.bt_xiaojia);

		tvDisease = (TextView) getViewById(R.id.tvDisease);
		tvEvent = (TextView) getViewById(R.id.tvEvent);
		// Any exception here, for instance when the DATA bundle is absent, falls back to the
		// current month.
		try {
			// AskLeaveActivity hands y, m and the list inside a Bundle under BASE_INTENT_DATA.
			getIntent().putExtras(getIntent().getBundleExtra(DATA));
			year = this.getIntent().getIntExtra("y",
					Calendar.getInstance().get(Calendar.YEAR));
			month = this.getIntent().getIntExtra("m",
					Calendar.getInstance().get(Calendar.MONTH) + 1);
		} catch (Exception e) {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;
		}

		// Sets dayForWeek and daysOfMonth, which setListener needs when it builds the adapter.
		accountCalendar();
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnPre, R.id.btnNext, R.id.tvMonth, R.id.bt_xiaojia,
				R.id.btnRight);

		// The adapter receives askDays by reference, so later edits to the map show after
		// notifyDataSetChanged.
		adapter = new AskLeaveListAdapter(mAct, askDays, dayForWeek,
				daysOfMonth);
		grid.setAdapter(adapter);
		// A preloaded bean skips the network call; a missing or mistyped extra throws and falls
		// through to getListData.
		try {
			AskLeaveBean bean = (AskLeaveBean) getIntent().getSerializableExtra(
					"BASE_INTENT_DATA");
			List<AskLeave> leaves = bean.getBean();
			now = bean.now;
			// now starts with yyyyMMdd digits; if parsing fails, the previous server date (0 at
			// first) is kept.
			try {
				nowYear = Integer.parseInt(now.substring(0, 4));
				nowMonth = Integer.parseInt(now.substring(4, 6));
				nowDate = Integer.parseInt(now.substring(6, 8));
			} catch (Exception e) {
			}
			// An empty preloaded list leaves the grid blank and does not trigger a fetch.
			if (leaves != null && leaves.size() > 0) {
				monthAskLeaves.put(year + "-" + month, leaves);
				dealAskData(leaves);

				askDays.putAll(monthAskDays.get(year + "-" + month));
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
			switchMonthList(1);
			break;
		case R.id.btnRight:

			// The activity is stored in UserInfoUtils before AskLeaveActivity opens.
			UserInfoUtils.askLeaveListActivity = this;
			jump(AskLeaveActivity.class);
			break;
		case R.id.bt_xiaojia:
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.uptodown);
			bt_xiaojia.startAnimation(animation);
			// The button is hidden as the slide-out starts, and the cancel request is sent only
			// when the animation ends.
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					bt_xiaojia.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					cancelBaby();
				}
			});

			break;
		case R.id.tvMonth:
			selectMonth();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the picked days and the baby id to the cancel action; result code "100" reloads the
	 * current month from the server.
	 */
	private void cancelBaby() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/leave/attendance!cancelBaby.action");
		String dateStr = getDateStr();
		params.put("dateStr", dateStr);
		params.put("model.bbId", Config.userInfo.babyInfo.getId());
		request(params, ResultBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				toast(res.msg);
				if (res.code.equals("100")) {
					try {
						getListData();
					} catch (Exception e) {
						Log.e("请假出现了问题===", e.toString());
					}
				}
			}
		});
	}

	/**
	 * Joins the picked days as yyyyMMdd strings with commas and drops the leading comma. With
	 * month 3 and picks {5:"5", 12:"12"}, it gives Y0305,Y0312 for year Y, in HashMap order rather
	 * than sorted. With no picks it returns an empty string.
	 */
	private String getDateStr() {
		String dateStr = "";
		String monthStr;
		if (month < 10) {
			monthStr = "0" + month;
		} else {
			monthStr = month + "";
		}
		Set<Integer> keySet = cancleData.keySet();
		Iterator<Integer> keyIterator = keySet.iterator();
		while (keyIterator.hasNext()) {
			Integer key = keyIterator.next();
			String str = cancleData.get(key);
			if (str.length() == 1) {
				str = "0" + str;
			}
			String date = "," + year + monthStr + str;
			dateStr += date;
		}
		return dateStr.replaceFirst(",", "");
	}

	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			AskLeaveListActivity.this.year = year;
			// The picker reports a 0-based month.
			AskLeaveListActivity.this.month = monthOfYear + 1;

			switchMonthChangeView();
		}
	};

	private void selectMonth() {
		// Android creates a dialog opened through showDialog once and reuses it, so onCreateDialog
		// runs only on the first call.
		showDialog(DATA_PICKER_ID);
	}

	private final static int DATA_PICKER_ID = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DATA_PICKER_ID:
			dialog = new DatePickerDialog(this, onDateSetListener, 2011, 1, 1);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Depth-first search of the view tree; returns the first DatePicker found, or null.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Server date parsed from now; stays 0 until a response is parsed, and onItemClick ignores
	 * days before it.
	 */
	int nowYear;
	int nowMonth;
	int nowDate;

	/**
	 * Steps by one month with year wrap: month 12 + 1 becomes month 1 of year + 1, and month 1 - 1
	 * becomes month 12 of year - 1.
	 */
	private void switchMonthList(int offset) {
		month += offset;
		if (month < 1) {
			month = 12;
			year--;
		} else if (month > 12) {
			year++;
			month = 1;
		}

		switchMonthChangeView();
	}

	private void switchMonthChangeView() {
		// Clears the picks and hides the cancel button, then recomputes the layout for the new
		// month.
		cancleData.clear();
		bt_xiaojia.setVisibility(View.GONE);
		accountCalendar();
		Map<Integer, Integer> days = monthAskDays.get(year + "-" + month);
		// A month cached as empty is fetched again.
		if (days == null || days.size() == 0) {
			getListData();
		} else {
			askDays.clear();
			askDays.putAll(days);

			dealDayCount(askDays);
		}
		// The grid redraws with the new layout at once, even while a fetch is still pending.
		notifyDataSetChanged();
	}


	private void getListData() {
		// Without a baby selected, nothing is requested and the grid keeps its current days.
		if (Config.userInfo.babyInfo != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url_action", "/leave/children-request-leave!find.action");
			params.put("bbId", Config.userInfo.getBabyInfo().getId());
			params.put("year", year + "");
			params.put("month", month + "");
			// Captures the requested month so a response that arrives after the user has moved to
			// another month is dropped.
			final int reqYear = year;
			final int reqMonth = month;
			request(month, true, params, AskLeaveBean.class,
					new OnReqBackListener() {
						@Override
						public void onReqSuccess(int reqId, ResultBean res) {
							if (reqYear != year || reqMonth != month) {
								return;
							}
							askDays.clear();

							AskLeaveBean bean = (AskLeaveBean) res;

							List<AskLeave> leaves = bean.getBean();
							now = bean.now;
							try {
								nowYear = Integer.parseInt(now.substring(0, 4));
								nowMonth = Integer
										.parseInt(now.substring(4, 6));
								nowDate = Integer.parseInt(now.substring(6, 8));
							} catch (Exception e) {
							}
							Log.e("服务器日期", nowYear + "年" + nowMonth + "月" + nowDate + "日");
							// dealAskData reads the year and month fields, which equal reqYear and
							// reqMonth after the check above.
							dealAskData(leaves);
							monthAskLeaves.put(year + "-" + reqId, leaves);
							// The key uses reqId, the month given as the first argument to
							// request.
							Map<Integer, Integer> map = monthAskDays.get(year
									+ "-" + reqId);
							if (map != null) {
								askDays.putAll(map);
							}
							notifyDataSetChanged();
						}

						// On failure the month shows no leave and zero totals; nothing is cached,
						// so the next visit fetches again.
						@Override
						public void onReqFail(int reqId, HtResp res) {
							askDays.clear();
							tvDisease.setText("病假0天");
							tvEvent.setText("事假0天");
							notifyDataSetChanged();
						}
					});
		}
	}

	/**
	 * Server date string; its first eight characters are yyyyMMdd.
	 */
	String now = "";

	/**
	 * Times look like "yyyy-MM-dd ..." with the date before the first space. Each leave marks days
	 * clipped to the displayed month, and a later leave overwrites an earlier one on the same day.
	 * For example, a leave that begins in an earlier month and ends on day 3 of this month gives
	 * start 1 and marks days 1 to 3.
	 */
	private void dealAskData(List<AskLeave> leaves) {
		Map<Integer, Integer> askDays = new HashMap<Integer, Integer>();
		for (int i = 0; leaves != null && i < leaves.size(); i++) {
			AskLeave askLeave = leaves.get(i);
			String beginTime = askLeave.getBeginTime();
			String endTime = askLeave.getEndTime();
			int syear = Integer.parseInt(beginTime.split(" ")[0].split("-")[0]);
			int smonth = Integer
					.parseInt(beginTime.split(" ")[0].split("-")[1]);
			int sday = Integer.parseInt(beginTime.split(" ")[0].split("-")[2]);

			int eyear = Integer.parseInt(endTime.split(" ")[0].split("-")[0]);
			int emonth = Integer.parseInt(endTime.split(" ")[0].split("-")[1]);
			int eday = Integer.parseInt(endTime.split(" ")[0].split("-")[2]);

			int start = sday;
			if (syear < year || smonth < month) {
				start = 1;
			}

			// A leave that runs past this month fills up to the month's length. February uses the
			// Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400.
			if (eyear > year || emonth > month) {
				int max_date;
				if (month == 1 || month == 3 || month == 5 || month == 7
						|| month == 8 || month == 10 || month == 12) {
					max_date = 31;
				} else if (month == 4 || month == 6 || month == 9
						|| month == 11) {
					max_date = 30;
				} else {
					if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
						max_date = 29;
					} else {
						max_date = 28;
					}
				}
				for (int j = start; j <= max_date; j++) {
					askDays.put(j, askLeave.getLeaveType());
				}
			} else {
				for (int j = start; j <= eday; j++) {
					askDays.put(j, askLeave.getLeaveType());
				}
			}
		}
		// Replaces the cache entry, even with an empty map.
		monthAskDays.put(year + "-" + month, askDays);

		dealDayCount(askDays);
	}

	/**
	 * Only types 1 and 2 are counted; any other type shows as a marked day but adds to neither
	 * total.
	 */
	private void dealDayCount(Map<Integer, Integer> askDays) {

		int eventLeave = 0, diseaseLeave = 0;

		for (Map.Entry<Integer, Integer> entry : askDays.entrySet()) {

			if (entry.getValue() == 1) {
				diseaseLeave++;

			}else if (entry.getValue() == 2) {
				eventLeave++;
			}
		}
		Log.e("dealDayCount()事假", eventLeave + "");
		Log.e("dealDayCount()事假", eventLeave + "");
		tvDisease.setText("病假" + diseaseLeave + "天");
		tvEvent.setText("事假" + eventLeave + "天");
	}


	/**
	 * Builds a yyyy-MM-01 string with a zero-padded month, such as Y-03-01 for March. If
	 * CalendarUtils throws, the previous layout values remain.
	 */
	private void accountCalendar() {
		String monthStr;
		if (month < 10) {
			monthStr = "0" + month;
		} else {
			monthStr = month + "";
		}
		String date = year + "-" + monthStr + "-" + "01";
		try {

			dayForWeek = CalendarUtils.dayForWeek(date);
			daysOfMonth = CalendarUtils.getDaysOfMonth(year, month);

		} catch (Exception e) {
			e.printStackTrace();
		}
		tvMonth.setText(year + "-" + month);
	}

	/**
	 * Passes the layout values because they change with each month; askDays is already shared with
	 * the adapter.
	 */
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged(dayForWeek, daysOfMonth);

	}

	private float mTouchStart;

	/**
	 * A horizontal swipe longer than a quarter of the screen width changes the month: rightward
	 * goes to the previous month, leftward to the next. The event still goes to super, so taps and
	 * grid clicks keep working.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchStart = ev.getRawX();
			break;
		case MotionEvent.ACTION_UP:
			if (ev.getRawX() - mTouchStart > DensityUtil.sWidth / 4) {
				switchMonthList(-1);
			} else if (mTouchStart - ev.getRawX() > DensityUtil.sWidth / 4) {
				switchMonthList(1);
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ImageView iv_selected = (ImageView) view
				.findViewById(R.id.iv_selected);
		TextView tvType = (TextView) view.findViewById(R.id.tvType);

		String text = tvType.getText().toString();
		String date = tvType.getText().toString();
		// Empty day text marks a padding cell before day 1, which cannot be picked.
		if (TextUtils.isEmpty(date)) {
			return;
		}

		String yearStr = new StringBuilder(String.valueOf(year)).toString();
		String monthStr = new StringBuilder(String.valueOf(month)).toString();
		String dateStr = new StringBuilder(String.valueOf(date)).toString();

		String yearStr_now = new StringBuilder(String.valueOf(nowYear))
				.toString();
		String monthStr_now = new StringBuilder(String.valueOf(nowMonth))
				.toString();
		String dateStr_now = new StringBuilder(String.valueOf(nowDate))
				.toString();
		if (monthStr.length() == 1) {
			monthStr = "0" + monthStr;
		}

		if (dateStr.length() == 1) {
			dateStr = "0" + dateStr;
		}

		if (monthStr_now.length() == 1) {
			monthStr_now = "0" + monthStr_now;
		}
		if (dateStr_now.length() == 1) {
			dateStr_now = "0" + dateStr_now;
		}

		// Both dates become yyyyMMdd integers for comparison. If the server date is day 5 of month
		// 3, tapping day 4 of that month gives Y0304 against Y0305 and is ignored; the current day
		// itself can be picked.
		String selectedDate = yearStr + monthStr + dateStr;

		String selectedDate_now = yearStr_now + monthStr_now + dateStr_now;

		if (Integer.parseInt(selectedDate_now) > Integer
				.parseInt(selectedDate)) {

			return;
		}
		if (!TextUtils.isEmpty(text)) {
			// The tag holds the leave type; only types 1 and 2 can be toggled.
			int type = (Integer) tvType.getTag();
			if (type == 1 || type == 2) {

				if (iv_selected.getVisibility() == View.VISIBLE) {
					iv_selected.setVisibility(View.GONE);
					// Tapping a picked day again unpicks it, but the cancel button stays visible.
					cancleData.remove(position - dayForWeek + 1);
				} else {
					iv_selected.setVisibility(View.VISIBLE);
					cancleData.put(position - dayForWeek + 1, text);
					// The first pick slides the cancel button in.
					if (bt_xiaojia.getVisibility() != View.VISIBLE) {
						Animation animation = AnimationUtils.loadAnimation(this,
								R.anim.downtoup);
						bt_xiaojia.startAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								bt_xiaojia.setVisibility(View.VISIBLE);

							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
					}
				}
			}
		}
	}
}
