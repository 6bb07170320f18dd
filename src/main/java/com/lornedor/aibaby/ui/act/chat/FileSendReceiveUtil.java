/*
 * Sends a local file to an XMPP contact through Smack's file transfer and relays its progress to a
 * FileProgressCallback on the main thread. sendFile finds the contact's full JID from the roster
 * presence, then starts the transfer. It stores the transfer in fileSendQuere under the file's
 * absolute path and polls the transfer's status, posting MyHandler messages whose codes are the
 * int fields start, process, success, cancel and fail. receiveFile only registers a
 * RecFileTransferListener on a new FileTransferManager for the connection.
 */
package com.lornedor.aibaby.ui.act.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lornedor.aibaby.ui.act.chat.emoji.FileTypeUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

public class FileSendReceiveUtil {
	/**
	 * Holds each file being sent, keyed by its absolute path. An entry is added once sending
	 * starts and removed when polling sees the cancelled, error or complete status.
	 */
	private Map<String, OutgoingFileTransfer> fileSendQuere=new HashMap<String, OutgoingFileTransfer>();
	/**
	 * Used as Message.what codes, and MyHandler's switch matches the same literal values: 0, 1, 2
	 * and -1.
	 */
	private int start=0,process=1,success=2,cancel=3,fail=-1;
	
	/**
	 * 发送文件
	 * @param conn 当前登录用户的XMPPConnection对象
	 * @param filepath 文件的绝对路径
	 * @param callback 发送文件进度回调接口
	 */
	public void sendFile(XMPPConnection conn, String filepath, final FileProgressCallback callback){
		//通过查看花名册相应人的Presence的状态，看其是否在线，得到接收者的完整JID
		Presence pre = conn.getRoster().getPresence("user@chat.example");
		System.out.println(pre);
		// When the contact is unavailable the method returns without sending anything and without
		// calling back.
		if(pre.getType()!=Presence.Type.unavailable){
			FileTransferManager fileTransferManager = new FileTransferManager(conn);//创建文件传输管理器
			OutgoingFileTransfer transfer = fileTransferManager.createOutgoingFileTransfer(pre.getFrom());//创建传输对象，接收者JID为完整的JID
			// MyHandler posts to the main Looper, so the callbacks run on the main thread while
			// sendFile blocks the thread that calls it.
			final MyHandler myHandler=new MyHandler(callback);
			Message msg=new Message();
			try {
				File file = new File(filepath);
				try {
					// The file-type label from FileTypeUtil is sent as the transfer's description.
					// The exception is rethrown so that the outer catch posts a fail message.
					transfer.sendFile(file, FileTypeUtil.getFileType(file));//第二个参数描述文件的类型
				} catch (SmackException e) {
					e.printStackTrace();
					throw e;
				}
				callback.onStart(file.getAbsolutePath());
				fileSendQuere.put(file.getAbsolutePath(), transfer);
				msg=myHandler.obtainMessage(start, file.getAbsolutePath());
				myHandler.sendMessage(msg);
				// Polls the status every 100 ms until the transfer is done, blocking the calling
				// thread for the whole send.
				boolean done=false;
				while(!done){
					Thread.sleep(100);
					// done is read before the status checks. So if the transfer ends in a status
					// that none of the branches match, the loop still stops, and no final message
					// is posted.
					done=transfer.isDone();
					if(transfer.getStatus()==FileTransfer.Status.in_progress){
						System.out.println(transfer.getStatus());
						System.out.println(transfer.getProgress());
						System.out.println(transfer.isDone());
						msg=myHandler.obtainMessage(process, file.getAbsolutePath());
						// getProgress is a fraction, which is turned into a whole percent: for
						// example, 0.456 × 100 is truncated to 45.
						msg.arg1=(int) (transfer.getProgress()*100);
						myHandler.sendMessage(msg);
					}else if(transfer.getStatus()==FileTransfer.Status.cancelled){
						msg=myHandler.obtainMessage(cancel, file.getAbsolutePath());
						myHandler.sendMessage(msg);
						fileSendQuere.remove(file.getAbsolutePath());
						break;
					}else if(transfer.getStatus()==FileTransfer.Status.error){
						msg=myHandler.obtainMessage(fail, file.getAbsolutePath());
						myHandler.sendMessage(msg);
						fileSendQuere.remove(file.getAbsolutePath());
						break;
					}else if(transfer.getStatus()==FileTransfer.Status.complete){
						msg=myHandler.obtainMessage(success, file.getAbsolutePath());
						myHandler.sendMessage(msg);
						fileSendQuere.remove(file.getAbsolutePath());
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including an interrupt during the sleep, is reported as fail with
				// the file's absolute path.
				msg=myHandler.obtainMessage(fail, new File(filepath).getAbsolutePath());
				myHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 接收文件
	 * @param conn 当前登录用户的XMPPConnection对象
	 */
	public void receiveFile(final XMPPConnection conn){
		FileTransferManager fileTransferManager = new FileTransferManager(conn);
		fileTransferManager.addFileTransferListener(new RecFileTransferListener());
	}
	
	/**
	 * 文件传输进度
	 *
	 */
	class MyHandler extends Handler{
		FileProgressCallback callback;
		public MyHandler(FileProgressCallback callback){
			// Binding to the main Looper makes handleMessage run on the UI thread, whichever
			// thread calls sendFile.
			super(Looper.getMainLooper());
			this.callback=callback;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 3 (cancel) has no case, so it falls to default and no callback fires for a
			// cancelled transfer.
			switch (msg.what) {
			case 0:
				callback.onStart((String) msg.obj);
				break;
			case 1:
				// arg1 carries the whole-number percent computed in the polling loop.
				callback.currentProcess((String)msg.obj, msg.arg1);
				break;
			case 2:
				callback.onSuccess((String) msg.obj);
				break;
			case -1:
				callback.onFail((String) msg.obj);
				break;
			default:
				break;
			}
		}
		
	}
}
