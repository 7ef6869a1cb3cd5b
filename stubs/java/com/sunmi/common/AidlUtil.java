/*
 * Stand-in for the Sunmi receipt printer service helper (com.sunmi.common.AidlUtil). No registry
 * serves it. This stand-in is a printer without paper: once connected, everything it is asked to
 * print goes onto a paper roll kept in this process, which tests and runs read as lines
 * (getPrintedLines). Text runs on until a line break, as on a receipt printer; a QR code prints as
 * one line "[QR <content>]".
 */
package com.sunmi.common;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AidlUtil {
    private static final String TAG = "AidlUtil";

    private static final AidlUtil INSTANCE = new AidlUtil();
    private static final StringBuilder PAPER = new StringBuilder();

    private boolean connected;

    private AidlUtil() {
    }

    public static AidlUtil getInstance() {
        return INSTANCE;
    }

    public void connectPrinterService(Context context) {
        connected = true;
        Log.i(TAG, "printer service connected");
    }

    /** Resets the printer to its default style before a receipt; the stand-in keeps no style. */
    public void initPrinter() {
        if (!connected) {
            Log.w(TAG, "printer service not connected");
        }
    }

    public void printText(String content, float size, boolean isBold, boolean isUnderLine) {
        if (!connected) {
            Log.w(TAG, "printer service not connected, not printed: " + content);
            return;
        }
        synchronized (PAPER) {
            PAPER.append(content);
        }
    }

    public void printQr(String data, int moduleSize, int errorLevel) {
        if (!connected) {
            Log.w(TAG, "printer service not connected, QR not printed: " + data);
            return;
        }
        synchronized (PAPER) {
            if (PAPER.length() > 0 && PAPER.charAt(PAPER.length() - 1) != '\n') {
                PAPER.append('\n');
            }
            PAPER.append("[QR ").append(data).append("]\n");
        }
    }

    /** Feeds three blank lines, so the receipt can be torn off. */
    public void print3Line() {
        if (!connected) {
            Log.w(TAG, "printer service not connected");
            return;
        }
        synchronized (PAPER) {
            PAPER.append("\n\n\n");
        }
    }

    /** For tests and runs: everything printed in this process. */
    public static String getPrintedText() {
        synchronized (PAPER) {
            return PAPER.toString();
        }
    }

    /** For tests and runs: the printed lines, oldest first (the last one may still run on). */
    public static List<String> getPrintedLines() {
        List<String> lines = new ArrayList<String>(Arrays.asList(getPrintedText().split("\n", -1)));
        if (lines.get(lines.size() - 1).length() == 0) {
            lines.remove(lines.size() - 1);
        }
        return Collections.unmodifiableList(lines);
    }

    /** For tests and runs: tears the printed paper off. */
    public static void clearPrinted() {
        synchronized (PAPER) {
            PAPER.setLength(0);
        }
    }
}
