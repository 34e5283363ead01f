package com.zendavo.retailcashier;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.webkit.WebView;

/**
 * The customer display: a web view shown on the second display. Message 1 sent to handler carries
 * JavaScript for the display's page, which runs on the main thread.
 */
public class SubScreen extends Presentation {

    private WebView webView;

    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && webView != null) {
                webView.evaluateJavascript(String.valueOf(msg.obj), null);
            }
        }
    };

    public SubScreen(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
    }
}
