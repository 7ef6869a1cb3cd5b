/*
 * Adapts a CHttpCallback to the HttpCallback that HttpAsyncTask expects, passing each call through
 * with the same task id. It narrows the completed result to CResultBlockDTO along the way.
 */
package com.welnerel.http;

import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.ResultBlockDTO;

/**
 * An HttpAsyncTask that reports to a CHttpCallback.
 */
public class CHttpAsyncTask extends HttpAsyncTask {

    public CHttpAsyncTask(int taskId, final CHttpCallback cHttpCallback) {
        super(taskId, new HttpCallback() {
            @Override
            public void onRequestBegin(int taskId) {
                cHttpCallback.onRequestBegin(taskId);
            }

            @Override
            public void onRequestComplete(int taskId, ResultBlockDTO result) {
                // The cast needs the result to be a CResultBlockDTO or null; any other
                // ResultBlockDTO type throws ClassCastException here.
                cHttpCallback.onRequestComplete(taskId, (CResultBlockDTO) result);
            }

            @Override
            public Object onTaskExecuting(int taskId) {
                return cHttpCallback.onTaskExecuting(taskId);
            }
        });
    }
}
