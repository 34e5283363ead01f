/*
 * Stand-in for the on-device product recognition engine, which cannot be had here. startService
 * runs a small HTTP service on 127.0.0.1:17339 with the endpoints the app calls. Activating the
 * device is a licence check, and this stand-in always refuses it: /register never gives a
 * deviceId, so nothing is activated, and an unactivated service makes no predictions. Status and
 * the feedback, config and classifier posts are answered.
 */
package com.czltek.cataandroid;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CataAndroid {

    private static final String TAG = "CataAndroid";
    private static final int PORT = 17339;
    /** The device has not been activated. */
    private static final int NOT_ACTIVATED = 1003;
    /** The activation code was refused. */
    private static final int CODE_REFUSED = 1004;

    private static HttpServer server;

    public static synchronized void startService(Context context) {
        if (server != null) {
            return;
        }
        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            httpServer.createContext("/register", CataAndroid::register);
            httpServer.createContext("/status", exchange -> {
                JSONObject status = new JSONObject();
                status.put("running", true);
                status.put("activated", false);
                status.put("deviceSerial", Build.SERIAL);
                answer(exchange, status);
            });
            httpServer.createContext("/predict-product-names", exchange -> {
                JSONObject prediction = new JSONObject();
                prediction.put("hasPrediction", false);
                prediction.put("errorCode", NOT_ACTIVATED);
                prediction.put("message", "设备未激活");
                answer(exchange, prediction);
            });
            httpServer.createContext("/prediction-feedback-name", CataAndroid::accepted);
            httpServer.createContext("/update-config", CataAndroid::accepted);
            httpServer.createContext("/update-classifier", CataAndroid::accepted);
            httpServer.start();
            server = httpServer;
            Log.i(TAG, "service started on port " + PORT);
        } catch (IOException e) {
            Log.e(TAG, "service start failed:" + e.getMessage());
        }
    }

    public static synchronized boolean isStarted() {
        return server != null;
    }

    /**
     * GET tells the registration state, POST {"passphrase"} tries to activate: both answer without
     * a deviceId.
     */
    private static void register(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject result = new JSONObject();
        result.put("deviceSerial", Build.SERIAL);
        result.put("trial", false);
        if ("POST".equals(exchange.getRequestMethod())) {
            Log.i(TAG, "activation refused:" + body);
            result.put("errorCode", CODE_REFUSED);
        } else {
            result.put("errorCode", NOT_ACTIVATED);
        }
        answer(exchange, result);
    }

    private static void accepted(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Log.i(TAG, exchange.getRequestURI().getPath() + " received:" + body);
        JSONObject result = new JSONObject();
        result.put("errorCode", 0);
        answer(exchange, result);
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
