/*
 * Defines the three stages HttpAsyncTask calls, each keyed by task id.
 */
package com.lanmevex.http;

public interface HttpCallback  {
    public void onRequestBegin(int taskId);
    public void onRequestComplete(int taskId, ResultBlockDTO result);
    public Object onTaskExecuting(int taskId);
}
