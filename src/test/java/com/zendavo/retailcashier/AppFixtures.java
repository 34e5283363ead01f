package com.zendavo.retailcashier;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zendavo.retailcashier.util.DBHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test set-up: each test gets a database of its own, built by DBHelper as on a new install.
 */
final class AppFixtures {

    private AppFixtures() {
    }

    static void freshDatabase() throws Exception {
        Field holder = Class.forName(DBHelper.class.getName() + "$DbHolder").getDeclaredField("HELPER");
        holder.setAccessible(true);
        ((DBHelper) holder.get(null)).close();
        Constructor<DBHelper> constructor = DBHelper.class.getDeclaredConstructor(
                Context.class, String.class, SQLiteDatabase.CursorFactory.class, int.class);
        constructor.setAccessible(true);
        holder.set(null, constructor.newInstance(RuntimeEnvironment.getApplication(), "app.db", null, 39));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /**
     * The data of an okReturn answer; fails the test on an error answer.
     */
    static <T> T data(String answer, Class<T> type) {
        JSONObject result = JSON.parseObject(answer);
        if (result.getIntValue("resultCode") != 0) {
            throw new AssertionError("error answer: " + answer);
        }
        return result.getObject("data", type);
    }

    static String errorMsg(String answer) {
        JSONObject result = JSON.parseObject(answer);
        if (result.getIntValue("resultCode") != 1) {
            throw new AssertionError("not an error answer: " + answer);
        }
        return result.getString("errorMsg");
    }
}
