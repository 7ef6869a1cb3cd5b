/*
 * Wraps Android Log calls behind a per-instance switch that starts off, so nothing is written
 * until setLogEnabled(true). Error-level messages are prefixed with the file, line and method of
 * whoever called the logging method, found by searching the current thread's stack.
 */
package com.alibaba.sdk.android.utils;

import android.util.Log;

public class c {
    private boolean logEnabled = false;
    private String TAG = null;

    public c(String tag) {
        // The tag is stored only when d.a(tag) returns false; otherwise TAG stays null and is
        // passed to Log as it is.
        if (!d.a(tag)) {
            this.TAG = tag;
        }

    }

    public void setLogEnabled(boolean enabled) {
        this.logEnabled = enabled;
    }

    public void a(String message) {
        if (this.logEnabled) {
            Log.d(this.TAG, message);
        }

    }

    public void b(String message) {
        if (this.logEnabled) {
            Log.i(this.TAG, message);
        }

    }

    public void c(String message) {
        if (this.logEnabled) {
            Log.e(this.TAG, this.a() + " - " + message);
        }

    }

    public void a(Throwable throwable) {
        // A null throwable is ignored; otherwise the caller location and toString() go to the
        // error log, and the stack trace goes to standard error.
        if (this.logEnabled && throwable != null) {
            Log.e(this.TAG, this.a() + " - " + throwable.toString());
            throwable.printStackTrace();
        }

    }

    // Describes the stack frame two levels above this method's own frame (the first one named "a")
    // as "file:line - [method]".
    private String a() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int endIndex = trace.length;

        int index;
        // For a call from c(String), the stack holds the capture frames, then a(), then c(), then
        // the caller. The loop stops at the deepest frame named a, which is this method even when
        // a(Throwable) called it, so index + 2 reaches the caller.
        for (index = 0; index < endIndex; ++index) {
            if (trace[index].getMethodName().equals("a")) {
                break;
            }
        }

        // The index found above is applied to this second capture, which has the same depth
        // because it is taken from the same method.
        trace = Thread.currentThread().getStackTrace();
        index += 2;
        StackTraceElement targetElement = trace[index];
        return targetElement.getFileName() + ":" + targetElement.getLineNumber() + " - [" + targetElement.getMethodName() + "]";
    }
}
