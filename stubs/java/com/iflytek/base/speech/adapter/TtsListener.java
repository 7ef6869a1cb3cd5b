/*
 * Stand-in for the iFlytek speech engine's listener (com.iflytek.base.speech.adapter.TtsListener).
 * No registry serves that engine; SpeechSynthesizerExt reports to it.
 */
package com.iflytek.base.speech.adapter;

public interface TtsListener {

    /** The engine is ready to speak. */
    void onInited();

    /** An utterance starts. */
    void onStart();

    /** How far the current utterance has got, in percent. */
    void onProgress(int pos);

    /** The current utterance is done. */
    void onEnd();

    void onError(Error error);
}
