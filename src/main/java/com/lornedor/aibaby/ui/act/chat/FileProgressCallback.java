/*
 * Receives lifecycle and progress events for a file transfer, each tagged with the file's path.
 */
package com.lornedor.aibaby.ui.act.chat;

public interface FileProgressCallback {
    
        public void onStart(String path);
        public void onSuccess(String path);
        public void onFail(String path);
        public void currentProcess(String path, double currentProcess);
}
