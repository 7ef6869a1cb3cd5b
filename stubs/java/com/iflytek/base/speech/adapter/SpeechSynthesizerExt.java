/*
 * Stand-in for the iFlytek speech engine (com.iflytek.base.speech.adapter.SpeechSynthesizerExt).
 * No registry serves that engine. This stand-in has no voice: each utterance it is asked to speak
 * is kept in a list that tests and runs read (getSpokenTexts), and is reported to the listener on
 * the main thread as onStart, onProgress(100), onEnd. One engine per Context.
 */
package com.iflytek.base.speech.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SpeechSynthesizerExt {
    private static final String TAG = "SpeechSynthesizerExt";

    private static final Map<Context, SpeechSynthesizerExt> INSTANCES = new WeakHashMap<Context, SpeechSynthesizerExt>();
    private static final List<String> SPOKEN = new ArrayList<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TtsListener listener;
    private boolean inited;
    private int speed;
    private int volume;
    private String role;
    private String engineType;

    public static synchronized SpeechSynthesizerExt getInstance(Context context) {
        SpeechSynthesizerExt tts = INSTANCES.get(context);
        if (tts == null) {
            tts = new SpeechSynthesizerExt();
            INSTANCES.put(context, tts);
        }
        return tts;
    }

    /** Makes the engine ready and reports onInited to listener. */
    public void initTtsEngine(final TtsListener listener, Object params) {
        this.listener = listener;
        this.inited = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInited();
                }
            }
        });
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    /**
     * Speaks text. Nothing is spoken before initTtsEngine or after destroy. Utterances are spoken
     * one after another in the order asked.
     */
    public void startSpeak(final String text, int mode) {
        if (!inited) {
            Log.w(TAG, "engine not initialised, not speaking: " + text);
            return;
        }
        final TtsListener l = listener;
        if (text == null || text.length() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (l != null) {
                        l.onError(new Error(Error.ERROR_TEXT_EMPTY));
                    }
                }
            });
            return;
        }
        synchronized (SPOKEN) {
            SPOKEN.add(text);
        }
        Log.i(TAG, "speak (" + engineType + ", " + role + ", speed " + speed + ", volume " + volume + "): " + text);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onStart();
                    l.onProgress(100);
                    l.onEnd();
                }
            }
        });
    }

    /** Drops the utterances not yet reported. */
    public void stopSpeak() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Releases the engine; getInstance then makes a new one for this Context. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        inited = false;
        listener = null;
        synchronized (SpeechSynthesizerExt.class) {
            INSTANCES.values().remove(this);
        }
    }

    /** For tests and runs: every text spoken in this process, oldest first. */
    public static List<String> getSpokenTexts() {
        synchronized (SPOKEN) {
            return Collections.unmodifiableList(new ArrayList<String>(SPOKEN));
        }
    }

    /** For tests and runs: forgets what was spoken. */
    public static void clearSpokenTexts() {
        synchronized (SPOKEN) {
            SPOKEN.clear();
        }
    }
}
