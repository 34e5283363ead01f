package com.zendavo.retailcashier.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zendavo.retailcashier.MyApplication;

/**
 * Short toasts from any thread: the toast is shown on the main thread.
 */
public class ToastUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showShort(final String text) {
        MAIN.post(() -> Toast.makeText(MyApplication.getApplication(), text, Toast.LENGTH_SHORT).show());
    }
}
