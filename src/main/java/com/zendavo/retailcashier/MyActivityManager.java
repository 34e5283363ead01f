/*
 * Tracks the activity most recently created or resumed, holding it only through a weak reference
 * so this process-wide singleton never keeps a finished activity in memory. Destroying the tracked
 * activity clears it. getCurrentActivity returns null before any activity exists, after that
 * clearing, or once the collector has reclaimed the activity.
 */
package com.zendavo.retailcashier;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Knows the activity in front. The application registers it for activity lifecycle callbacks.
 */
public class MyActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final MyActivityManager INSTANCE = new MyActivityManager();

    /**
     * Starts as an empty reference, so get() returns null rather than the field itself being null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static MyActivityManager getInstance() {
        return INSTANCE;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Compares by identity: if A was resumed and B was then created, destroying A leaves B
        // current.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
