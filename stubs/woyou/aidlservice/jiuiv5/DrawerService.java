/*
 * Stand-in for the counter's built-in printer service, which cannot be had here; a device is not
 * rebuilt. Opening the drawer is counted and logged, and the result is answered through the
 * callback as the real service does. The start example makes it bindable.
 */
package woyou.aidlservice.jiuiv5;

import android.os.RemoteException;
import android.util.Log;

public class DrawerService extends IWoyouService.Stub {

    private int openCount;

    @Override
    public void openDrawer(ICallback callback) throws RemoteException {
        openCount++;
        Log.i("DrawerService", "cash drawer opened (" + openCount + ")");
        callback.onRunResult(true, 0, "");
    }

    public int getOpenCount() {
        return openCount;
    }
}
