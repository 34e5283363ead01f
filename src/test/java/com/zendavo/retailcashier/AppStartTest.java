/*
 * Starts the launcher activity under Robolectric and then checks the database it built: the
 * application class, the static handle to the running activity, the schema version and the
 * expected tables. The table check uses containsAll, so extra tables pass and only missing ones
 * fail.
 */
package com.zendavo.retailcashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavo.retailcashier.util.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsAndBuildsTheDatabase() {
        // setup() takes the activity through create, start and resume before the static
        // mainActivity field and the database are checked.
        MyPandoraEntryActivity activity = Robolectric.buildActivity(MyPandoraEntryActivity.class).setup().get();
        assertSame(activity, MyPandoraEntryActivity.mainActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);

        SQLiteDatabase db = DBHelper.getDb();
        assertEquals(39, db.getVersion());
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        List<String> tables = new ArrayList<>();
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        // The table names are already copied out, so the cursor is closed before the handle goes
        // back through DBHelper.closeDb.
        cursor.close();
        DBHelper.closeDb(db);
        assertTrue(tables.containsAll(Arrays.asList("usb_printer_info", "commod_category", "commod_info",
                "commod_sku_info", "merchant_order_info", "merchant_order_detail", "hang_order_detail",
                "merchant_refund_info", "cashier_shift_info", "tb_member", "app_config", "tb_unit",
                "commod_thumbnail", "commod_sku_sub_code")));
    }
}
