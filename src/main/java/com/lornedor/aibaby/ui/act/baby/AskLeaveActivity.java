/*
 * Lets a parent fill in and submit a leave request for the current baby. The start and end date
 * and time are held in the year/month/day/hour/minute fields, which the picker dialogs update.
 * submit() rebuilds both moments from those fields, checks them and sends the request. On success
 * it opens the leave list, caches the reason for later picking, shows a prompt and closes. Months
 * are kept 1-based in the fields and converted at each picker boundary. setListener dereferences
 * rgp and etReason, so find must have run before it.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.AskLeaveBean;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.view.AskLeaveView;
import com.lornedor.aibaby.utils.EtLength;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.Prefer;
import fwork.net008.bean.ResultBean;
import fwork.utils.AnimUtils;
import fwork.utils.DateUtils;
import fwork.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**请假*/
public class AskLeaveActivity extends MyBaseActivity{

	private AskLeaveView mView;
	/**原因*/
	private EditText etReason;
	
	private RadioGroup rgp;
	
	/**
	 * Holds the list shown by the last reason dialog; the dialog's click handler indexes into this
	 * same array.
	 */
	private String[] mReasonItems;
	
	/**开始日期*/
	private int year1,month1, day1;
	/**开始时间*/
	private int hour1 = 8,minute1 = 0;
	/**结束日期*/
	private int year2, month2, day2;
	/**结束时间*/
	private int hour2 = 17, minute2 = 0;
	
	/**
	 * The x offset the tab underline was last moved to; each type change animates from here to
	 * mAnimToX.
	 */
	private float mAnimStartX = 0,mAnimToX = 0;
	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new AskLeaveView(mAct);
		setContentView(mView.view);
		
		topManager.init("请假", "出勤");
		
		// Seeds both start and end dates with today; the hours keep their field defaults of 8:00
		// and 17:00.
		initTime();
	}

	private void initTime() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so 1 is added to keep the fields 1-based, e.g. March gives 3.
		int monthOfYear = c.get(Calendar.MONTH) + 1;
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		
		year2 = year;
		year1 = year;
		month2 = monthOfYear;
		month1 = monthOfYear;
		day2 = dayOfMonth;
		day1 = dayOfMonth;
	}
	
	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnSubmit,R.id.tvDateS,R.id.tvDateE,R.id.tvTimeS,R.id.tvTimeE,R.id.ibtnMore);
		rgp.setOnCheckedChangeListener(new MyChecker());
		
		// Typing is capped at 70 characters, while submit applies its own separate limit of 100.
		EtLength.LimitLength(mAct,70,etReason,"请假原因不能超过70个字");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tvDateS:
			getDateDialog(1);
			break;
		case R.id.tvTimeS:
			getTimeDialog(1);
			break;
		case R.id.tvDateE:
			getDateDialog(2);
			break;
		case R.id.tvTimeE:
			getTimeDialog(2);
			break;
		case R.id.ibtnMore:
			selectReason();
			break;
		case R.id.btnSubmit:
			submit();
			break;
		// Opens the list for the start month; any list screen already open is finished first, so
		// only one stays on the stack.
		case R.id.btnRight:
			Bundle bundle = new Bundle();
			bundle.putInt("y", year1);
			bundle.putInt("m", month1);
			if(UserInfoUtils.askLeaveListActivity != null){
				UserInfoUtils.askLeaveListActivity.finish();
				UserInfoUtils.askLeaveListActivity = null;
			}
			jumpData(AskLeaveListActivity.class, bundle);
			finish();
			break;
		default:
			break;
			
		}
	}
	
	/**从已缓存的原因中选取*/
	private void selectReason() {
		// Cached reasons are stored as one comma-joined string; an empty cache splits into a
		// single empty element, which isStringArrNull treats as empty, so the two built-in reasons
		// are used instead.
		mReasonItems = Prefer.getInstense(mAct, "cache_prefer_xml").getString("cache_ask_resaon", "").
				split(",");
		if(isStringArrNull(mReasonItems)){
			mReasonItems = new String[]{"病假","事假"};
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setItems(mReasonItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				etReason.setText(mReasonItems[which]);
			}
		});
		builder.show();
	}
	/**获取时间Dialog*/
	private void getTimeDialog(final int type) {
		// Type 1 edits the start time and any other value edits the end time; the dialog opens on
		// the current stored value.
		int timeH = (type == 1)?hour1:hour2;
		int timeM = (type == 1)?minute1:minute2;
		
		new TimePickerDialog(mAct, new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				switch (type) {
				case 1:
					hour1 = hourOfDay;
					minute1 = minute;
					ViewUtils.setText(mView.tvTimeS, DateUtils.getTime(hour1, minute1), AskLeaveActivity.this);
					break;
				case 2:
					hour2 = hourOfDay;
					minute2 = minute;
					ViewUtils.setText(mView.tvTimeE, DateUtils.getTime(hour2, minute2), AskLeaveActivity.this);
					break;
				default:
					break;
				}
			}
		}, timeH, timeM, true).show();
	}
	
	/**获取日期Dialog*/
	private void getDateDialog(final int type) {
		int year = (type == 1)?year1:year2;
		int monthOfYear = (type == 1)?month1:month2;
		int dayOfMonth = (type == 1)?day1:day2;
		
		new DatePickerDialog(mAct, R.style.datepicker_dialog_base_style,new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
				switch (type) {
				case 1:
					year1 = year;
					// DatePicker reports months 0-based, so December arrives as 11 and is stored
					// as 12.
					month1 = monthOfYear + 1;
					day1 = dayOfMonth;
					ViewUtils.setText(mView.tvDateS, DateUtils.getDate(year1, month1, day1), AskLeaveActivity.this);
					break;
				case 2:
					year2 = year;
					month2 = monthOfYear + 1;
					day2 = dayOfMonth;
					ViewUtils.setText(mView.tvDateE, DateUtils.getDate(year2, month2, day2), AskLeaveActivity.this);
					break;
				default:
					break;
				}
				
			}
		},year,monthOfYear - 1,dayOfMonth).show();
	}
	
	/**提交*/
	private void submit() {
		if(Config.userInfo.babyInfo == null){
			toast("请先完善宝宝信息");
		}else{
			// The fields are joined without zero padding, so hour 8 and minute 0 become "8:0"; the
			// single-letter pattern parses that form.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:m",Locale.CHINA);
			String startTime = year1 + "-" + month1 + "-" + day1 + " " + hour1 + ":" + minute1;
			String endTime = year2 + "-" + month2 + "-" + day2 + " " + hour2 + ":" + minute2;
			final Date dateS, dateE;
			try {
				dateS = sdf.parse(startTime);
				dateE = sdf.parse(endTime);
				// An end equal to the start is rejected as well, because after() is strict.
				if(!dateE.after(dateS)){
					toast("结束日期必须晚于开始日期");
				}else{
					final String reason = etReason.getText().toString().trim();
					if(reason.length() > 100){
						toast("请假原因过长");
					}else{
						// Reformatting pads the values again, so "8:0" is sent as "08:00", and
						// ":00" is then appended for the seconds.
						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA);
						
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("url_action", "/leave/children-request-leave!save.action");
						params.put("bbId",Config.userInfo.babyInfo.getId());
						params.put("orgId",Config.userInfo.babyInfo.getOrgId());
						params.put("classId",Config.userInfo.babyInfo.getClassId());
						params.put("gradeId",Config.userInfo.babyInfo.getGradeId());
						params.put("parentUserId",Config.userInfo.getId());
						
						params.put("beginTime",sdf2.format(dateS) + ":00");
						params.put("endTime",sdf2.format(dateE) + ":00");
						// Any state other than rbtnEvent, including no checked button, is sent as
						// type "1".
						params.put("leaveType", (rgp.getCheckedRadioButtonId() == R.id.rbtnEvent)?"2":"1");
						params.put("leaveReason",reason);
						
						request(params,AskLeaveBean.class, new OnReqBackListener() {
							
							@Override
							public void onReqSuccess(int reqId, ResultBean res) {
								AskLeaveBean bean = (AskLeaveBean) res;
								Bundle bundle = new Bundle();
								bundle.putSerializable("BASE_INTENT_DATA", bean);
								bundle.putInt("y", year1);
								bundle.putInt("m", month1);
								if(UserInfoUtils.askLeaveListActivity != null){
									UserInfoUtils.askLeaveListActivity.finish();
									UserInfoUtils.askLeaveListActivity = null;
								}
								jumpData(AskLeaveListActivity.class, bundle);
								// The reason is cached only after a successful save, so reasons
								// from failed requests never reach the picker list.
								dealPreferReason(reason);
								showPromptView();
								finish();
							}
						});
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**提交成功提示*/
	protected void showPromptView() {
		LinearLayout layout = new LinearLayout(mAct);
		layout.setBackgroundResource(R.drawable.ask_prompt_submit_bg);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		
		ImageView imageView = new ImageView(mAct);
		imageView.setImageResource(R.drawable.ask_prompt_right_pic);
		layout.addView(imageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		TextView textView = new TextView(mAct);
		textView.setText("提交成功");
		textView.setTextSize(18);
		textView.setTextColor(Color.WHITE);
		layout.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		showPrompt(layout);
	}

	/**处理缓存的请假原因*/
	private void dealPreferReason(String reasonMore) {
		// The cache check is a plain substring test, so a reason such as "病" is not added when
		// "病假" is already cached. An empty reason leaves the cache unchanged.
		String reasonPre = Prefer.getInstense(mAct, "cache_prefer_xml").getString("cache_ask_resaon", "");
		if(TextUtils.isEmpty(reasonMore)){
			
		}else if(reasonPre.contains(reasonMore)){
			
		}else{
			if(TextUtils.isEmpty(reasonPre)){
				reasonPre = reasonMore;
			}else{
				reasonPre += "," + reasonMore;
			}
			Prefer.getInstense(mAct, "cache_prefer_xml").putString("cache_ask_resaon",reasonPre);
		}
	}
	
	@Override
	public void find() {
		etReason = (EditText) getViewById(R.id.etReason);
		rgp = (RadioGroup) getViewById(R.id.rgp);
		
		// Both date labels show today's date and the time labels show the same defaults that
		// initTime and the field initializers hold, so the screen matches what submit would send.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
		int aDay = 86400000;
		long currentTimeMillis = System.currentTimeMillis();
		long dayWhole = currentTimeMillis % aDay;
		
		String tommrow = sdf.format(currentTimeMillis);
		mView.tvDateS.setText(tommrow);
		mView.tvDateE.setText(tommrow);
		mView.tvTimeS.setText("08:00");
		mView.tvTimeE.setText("17:00");
	}
	
	/**请假类型选择监听*/
	private class MyChecker implements RadioGroup.OnCheckedChangeListener{
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			switch (checkedId) {
			case R.id.rbtnEvent:
				mAnimToX = 0;
				break;
			case R.id.rbtnDisease:
				// Sick leave moves the underline two of its own widths to the right; leave type
				// "2" moves it back to 0.
				mAnimToX = mView.viewLine.getWidth() * 2;
				break;
			default:
				break;
			}
			AnimUtils.moveFrontBg(mView.viewLine, mAnimStartX, mAnimToX, 0, 0);
			// Saves the end position so the next change animates from where this one stopped.
			mAnimStartX = mAnimToX;
		}
	}
	
	/**
	 * Returns true for null, for a zero-length array, or when every element is null or empty; a
	 * single non-empty element makes it false.
	 */
	private boolean isStringArrNull(String[] arr){
		if(arr != null){
			for(String s : arr){
				if(!TextUtils.isEmpty(s)){
					return false;
				}
			}
			return true;
		}else{
			return true;
		}
	}
}
