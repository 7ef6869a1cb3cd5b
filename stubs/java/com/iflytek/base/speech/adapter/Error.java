/*
 * Stand-in for the iFlytek speech engine's error report (com.iflytek.base.speech.adapter.Error).
 * No registry serves that engine; SpeechSynthesizerExt hands this to TtsListener.onError.
 */
package com.iflytek.base.speech.adapter;

public class Error {
    /** startSpeak was given no text. */
    public static final int ERROR_TEXT_EMPTY = 1;

    public int code;

    public Error(int code) {
        this.code = code;
    }
}
