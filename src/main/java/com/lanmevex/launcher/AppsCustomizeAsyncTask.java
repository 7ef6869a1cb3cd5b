/*
 * Runs one page-loading job whose work is held in the AsyncTaskPageData passed to execute.
 * doInBackground calls that object's doInBackgroundCallback with this task, and onPostExecute
 * hands the same object to its postExecuteCallback.
 */
package com.lanmevex.launcher;

import android.os.AsyncTask;
import android.os.Process;

class AppsCustomizeAsyncTask extends AsyncTask<AsyncTaskPageData, Void, AsyncTaskPageData> {
    int page;
    int threadPriority;
    AsyncTaskPageData.Type dataType;
    AppsCustomizeAsyncTask(int p, AsyncTaskPageData.Type ty) {
        page = p;
        threadPriority = Process.THREAD_PRIORITY_DEFAULT;
        dataType = ty;
    }
    @Override
    protected AsyncTaskPageData doInBackground(AsyncTaskPageData... params) {
        // Exactly one data object is expected; any other count returns null without running a
        // callback.
        if (params.length != 1) return null;
        params[0].doInBackgroundCallback.run(this, params[0]);
        return params[0];
    }
    @Override
    protected void onPostExecute(AsyncTaskPageData result) {
        result.postExecuteCallback.run(this, result);
    }

    void setThreadPriority(int p) {
        threadPriority = p;
    }
    /**
     * setThreadPriority only stores the value, which takes effect on the calling thread here.
     */
    void syncThreadPriority() {
        Process.setThreadPriority(threadPriority);
    }
}
