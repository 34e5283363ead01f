/*
 * Stand-in for the cloud speech (TTS) SDK, which cannot be had here. Speaking is not rebuilt:
 * each text handed to startTts is written to the log as spoken.
 */
package com.alibaba.idst.nui;

import android.util.Log;

public class NativeNui {

    private static final NativeNui INSTANCE = new NativeNui();

    public static NativeNui GetInstance() {
        return INSTANCE;
    }

    public int startTts(String priority, String taskId, String text) {
        Log.i("NativeNui", "speak: " + text);
        return 0;
    }
}
