/*
 * Wraps a TextToSpeech engine. startup creates the engine with this object as listener, and the
 * engine later calls onInit. Only a SUCCESS status sets ready, which say checks before speaking.
 * Before that, after an error or after shutdown, say drops its text without queuing it.
 */
package org.belvovia.altimeterpro.util;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Helper : text to speech service
 */
public class Speaker implements TextToSpeech.OnInitListener {
    private static final String TAG = Speaker.class.getSimpleName();

    private TextToSpeech tts;
    private Context context;
    /**
     * Written from onInit and from shutdown, and read only by say.
     */
    private boolean ready = false;

    public Speaker(Context context) {
        this.tts = null;
        this.context = context;
    }

    /**
     * Null until startup runs.
     */
    public TextToSpeech getTts() {
        return this.tts;
    }

    public void say(String text) {

        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "say : " + text);
        }

        if( ready) {

            // Lollipop and later use the four-argument speak with a null utterance id. Either way,
            // text that arrives while the engine is still speaking is dropped, not queued.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if (!tts.isSpeaking()) {
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                }
            }else {
                if (!tts.isSpeaking()) {
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            }

        }
    }

    public void startup() {
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "startup()");
        }

        // The engine reports back asynchronously, so say calls made right after this are ignored
        // until onInit sets ready.
        tts = new TextToSpeech(this.context, this);
    }

    /**
     * After this, startup must run again before anything can be spoken.
     */
    public void shutdown() {
        // The engine is bound from startup on, ready or not, so it is released whenever it exists.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
            ready = false;
        }
    }

    @Override
    public void onInit(int status) {
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onInit(" + status + ")");
        }

        // There is no default branch, so any other status leaves ready unchanged.
        switch(status) {
            case TextToSpeech.ERROR : {
                Log.e(TAG, "ERROR");
                break;
            }

            case TextToSpeech.SUCCESS : {
                if(Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "SUCCESS");
                }
                ready = true;
            }
        }
    }
}
