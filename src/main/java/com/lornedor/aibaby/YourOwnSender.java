/*
 * ACRA calls this sender with each collected crash report. It writes the report's logcat text to a
 * new file under the app's log directory.
 */
package com.lornedor.aibaby;

import android.content.Context;

import fwork.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Set;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class YourOwnSender implements ReportSender {
    private Context ctx;

    public YourOwnSender(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        // iterate over collected crash data, they're all in the reportData bundle.
        Set<Map.Entry<ReportField, String>> rd = report.entrySet();
        for(Map.Entry<ReportField, String> entry:rd){
            ReportField key = entry.getKey();
        }

        // Alternatively, iterate only over those types of values in which you are interested:
        if (report.containsKey(ReportField.LOGCAT)) {
            String value = report.get(ReportField.LOGCAT);
            
            // Reports go into a "creash" subfolder, which is created on first use.
            File path = new File(FileUtils.getLogFilePath(ctx)+"/creash/");
            if(!path.exists()){
            	path.mkdirs();
            }
            
            // The name embeds System.currentTimeMillis(), giving one crash_<millis>.cr file per
            // report.
            String name = "crash_"+System.currentTimeMillis()+".cr";
            File file = new File(path, name);
            FileOutputStream fos;
			// Write errors are caught and ignored, so send does not throw ReportSenderException
			// from this block.
			try {
				fos = new FileOutputStream(file);
				fos.write(value.getBytes());
				fos.close();
			} catch (Exception e) {	}
        }
    }

}
