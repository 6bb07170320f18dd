/*
 * Accepts every incoming file transfer without asking. It saves the file to the app's temporary
 * directory under the name the sender gave it.
 */
package com.lornedor.aibaby.ui.act.chat;

import java.io.File;

import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

import com.lornedor.aibaby.MyApplication;

import fwork.utils.FileUtils;

/**
 * 接收文件：接受对方的传输请求，存入临时目录
 */
public class RecFileTransferListener implements FileTransferListener {

	@Override
	public void fileTransferRequest(FileTransferRequest request) {
		IncomingFileTransfer transfer = request.accept();
		try {
			// getName keeps only the last path segment, so a requested name like "a/b.jpg" is
			// saved as "b.jpg" in the temporary directory. Any failure to receive is only printed.
			transfer.recieveFile(new File(FileUtils.getTmpPath(MyApplication.context) + new File(request.getFileName()).getName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
