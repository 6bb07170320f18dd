/*
 * Thread whose run only calls requestServer; start() runs it on a new thread.
 */
package fwork.net008.base;

public abstract class HtThread extends Thread{
	public final static String TAG="HttpRequest";
	
	@Override
	public void run() {
		requestServer();
	}
	
	public abstract void requestServer(); 
}
