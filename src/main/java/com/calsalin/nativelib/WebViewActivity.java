/*
 * Screen that loads the "url" extra in a WebView with JavaScript on and a NativeFunc object
 * exposed to page scripts as NativeFunc, with the "title" extra shown above it. It subscribes to
 * EVENT_TYPE_KJL_LOGIN_SUCCESS and finishes on any event it receives.
 */
package com.calsalin.nativelib;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows a web page with NativeFunc as its bridge; it closes once the login has succeeded.
 */
public class WebViewActivity extends FragmentActivity implements EventBus.EventListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new NativeFunc(), "NativeFunc");
        webView.loadUrl(getIntent().getStringExtra("url"));
        EventBus.addListener(EventBus.EVENT_TYPE_KJL_LOGIN_SUCCESS, this);
    }

    @Override
    public void onEvent(int eventType, EventBus.EventTypeData data) {
        finish();
    }

    /**
     * Takes a View so that a layout's onClick attribute can name it.
     */
    public void onBack(View view) {
        finish();
    }
}
