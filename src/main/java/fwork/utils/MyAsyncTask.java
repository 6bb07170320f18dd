/*
 * Runs doInBackground on a new thread, then posts to a Handler so onPostExecute runs on the thread
 * that constructed the task, which therefore needs a Looper, as the main thread has.
 */
package fwork.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
public abstract class MyAsyncTask {
	private Handler handler;
	private boolean flag;

	public MyAsyncTask() {
		this.flag = true;
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				if (flag) {
					onPostExecute();
				}
			}
		};
	}
	
	
	public void onPreExecute(){}
	
	public abstract void doInBackground();
	
	public void onPostExecute(){}

	public MyAsyncTask execute(){
		onPreExecute();
		Thread thread = new Thread(){
			@Override
			public void run() {
				doInBackground();
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
		return this;
	}
	
	/**
	 * keeps onPostExecute from running once the background work ends
	 */
	public void cancelExe() {
		// Only suppresses onPostExecute; the background work still runs to completion.
		this.flag = false;
	}

	
}
