/*
 * Starts the counter's devices when the entry activity is created, and releases the bound service
 * and the customer display when it is destroyed. The devices are exposed through static fields, so
 * other code reaches the scale and the drawer service without holding a reference to the activity.
 * The drawer service is usable only after the asynchronous bind completes, so anything reading it
 * must expect null.
 */
package com.zendavo.retailcashier;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;

import com.zendavo.retailcashier.service.WeigherService;

import org.apache.commons.lang3.StringUtils;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The launcher activity, in which the cashier's pages run. It starts the devices of the counter:
 * the scale on its stored serial port, the cash drawer's service, and the customer display on a
 * second display.
 */
public class MyPandoraEntryActivity extends Activity {

    private static final String TAG = "MyPandoraEntryActivity";

    public static MyPandoraEntryActivity mainActivity;

    /**
     * Static and created only when null, so a recreated activity reuses the same scale object.
     */
    public static WeigherService weigherService;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    public static IWoyouService woyouService;

    private SubScreen subScreen;

    private final ServiceConnection woyouConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
            Log.i(TAG, "drawer service connected:" + (woyouService != null));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;

        if (weigherService == null) {
            weigherService = new WeigherService();
        }
        String weigherPort = new AndroidTool().getWeigherPort();
        // isNotEmpty treats null and "" alike, so when no port is stored the scale is not opened.
        if (StringUtils.isNotEmpty(weigherPort)) {
            try {
                weigherService.openWeightPort(weigherPort);
            } catch (Exception e) {
                Log.e(TAG, "open weigher port error:" + e.getMessage());
            }
        }

        Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService");
        // Android 5 and later reject bindService with an implicit intent, so the package is set
        // explicitly.
        intent.setPackage("woyou.aidlservice.jiuiv5");
        bindService(intent, woyouConnection, Context.BIND_AUTO_CREATE);

        Display[] displays = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
        // Index 0 is the built-in display; with a single display subScreen stays null and
        // getSubScreen returns null.
        if (displays.length > 1) {
            subScreen = new SubScreen(this, displays[1]);
            subScreen.show();
        }
    }

    public SubScreen getSubScreen() {
        return subScreen;
    }

    @Override
    protected void onDestroy() {
        unbindService(woyouConnection);
        // Null when only one display was present at creation.
        if (subScreen != null) {
            subScreen.dismiss();
        }
        super.onDestroy();
    }
}
