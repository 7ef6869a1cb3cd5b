/*
 * Runs one request through Android's AsyncTask and takes all its work from an HttpCallback.
 * onRequestBegin runs on the UI thread first, onTaskExecuting runs in the background, then
 * onRequestComplete receives the result. taskId goes to every call, so one callback can serve
 * several tasks.
 */
package com.lanmevex.http;

import android.os.AsyncTask;

public class HttpAsyncTask extends AsyncTask
{
    private int taskId;
    private HttpCallback httpCallback;
    private String methodName;

    public HttpAsyncTask(int taskId, HttpCallback httpCallback) {
        this.taskId = taskId;
        this.httpCallback = httpCallback;
    }

    /**
     * Replacing the callback mid-run makes later stages call the new one. Passing null skips them,
     * and doInBackground then returns null.
     */
    public void setHttpCallback(HttpCallback httpCallback){
        this.httpCallback = httpCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (httpCallback != null) {
            httpCallback.onRequestBegin(taskId);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (httpCallback != null) {
            return httpCallback.onTaskExecuting(taskId);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (httpCallback != null) {
            // The background result is cast here, so onTaskExecuting must return a ResultBlockDTO
            // or null; anything else throws ClassCastException.
            httpCallback.onRequestComplete(taskId, (ResultBlockDTO) result);
        }
    }
}
