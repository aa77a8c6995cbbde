package com.torderel.android.ui.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.equiis.collaborator.R;

public class WebViewActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String html = getIntent().getStringExtra("html");

        WebView webView = (WebView) findViewById(R.id.webview);
        String styling = "<link rel=\"stylesheet\" type=\"text/css\" href=\"kendo.css\" />";
        // The asset base URL lets the relative kendo.css link load from the app's assets. The link
        // is prepended to the supplied HTML.
        webView.loadDataWithBaseURL("file:///android_asset/",styling+html, "text/html", "UTF-8", "");
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
    }
}
