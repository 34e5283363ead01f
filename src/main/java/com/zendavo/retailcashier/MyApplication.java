package com.zendavo.retailcashier;

import android.app.Application;

import com.zendavo.retailcashier.util.USBPrinterMulti;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: gives the rest of the app its context and a pool for background work, keeps
 * MyActivityManager told of the activity in front, and opens the USB printers.
 */
public class MyApplication extends Application {

    private static MyApplication application;

    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

    public static MyApplication getApplication() {
        return application;
    }

    public static ExecutorService getExecutorService() {
        return executorService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        registerActivityLifecycleCallbacks(MyActivityManager.getInstance());
        USBPrinterMulti.getInstance().init(this);
    }
}
