/*
 * Drives a bottom input bar inside an Activity. show reveals the llMod container, clears the
 * field, sets its hint, hooks the caller's listener to the save button, then focuses the field and
 * asks for the soft keyboard. hide reverses this and returns the typed text. When the field loses
 * focus, hide also runs, so the bar closes when focus moves away.
 */
package com.lornedor.aibaby.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lornedor.aibaby.R;

public class BottomEditManager{
		
	private Context context;
	public TextView btnSave;
	public EditText etCon;
	public View llMod;
	public View.OnClickListener liser;

	/**
	 * Looks ids up in the activity's current content view, so construct this after setContentView.
	 * The layout must contain llMod, et and btnSave.
	 */
	public BottomEditManager(Activity context) {
		this.context = context;
		llMod = context.findViewById(R.id.llMod);
		etCon = (EditText) context.findViewById(R.id.et);
		btnSave = (TextView) context.findViewById(R.id.btnSave);
		
		etCon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The text returned by hide is dropped here. It stays in etCon until the next show
				// clears it.
				if(!hasFocus){
					hide();
				}
			}
		});
	}
	
	/**
	 * Each call replaces the save listener. The field is emptied before the hint is set, so a
	 * previous entry never carries over.
	 */
	public void show(View.OnClickListener liser,String hint){
		this.liser = liser;
		llMod.setVisibility(View.VISIBLE);
		etCon.setText("");
		etCon.setHint(hint);
		btnSave.setOnClickListener(liser);
		etCon.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT is a soft request, so the system may decline to show the keyboard.
		imm.showSoftInput(etCon, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Can run when the bar is already hidden, and it still returns the current text. Right after
	 * show that text is the empty string.
	 */
	public String hide(){
		llMod.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etCon.getWindowToken(), 0);
		String content = etCon.getText().toString();
		return content;
	}

	public boolean isShow() {
		return llMod.getVisibility() == View.VISIBLE;
	}

}
