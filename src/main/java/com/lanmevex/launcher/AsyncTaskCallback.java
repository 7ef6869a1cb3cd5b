/*
 * Callback run by AppsCustomizeAsyncTask, receiving the task and its page data.
 */
package com.lanmevex.launcher;

interface AsyncTaskCallback {
    void run(AppsCustomizeAsyncTask task, AsyncTaskPageData data);
}
