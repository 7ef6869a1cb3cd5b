/*
 * Implemented by users of CHttpAsyncTask, which wraps it in an HttpCallback and casts the
 * completed result to CResultBlockDTO.
 */
package com.welnerel.http;

/**
 * Callbacks of a CHttpAsyncTask: begin and complete on the UI thread, onTaskExecuting on a
 * worker thread, returning a CResultBlockDTO or null.
 */
public interface CHttpCallback {
    public void onRequestBegin(int taskId);
    public void onRequestComplete(int taskId, CResultBlockDTO result);
    public Object onTaskExecuting(int taskId);
}
