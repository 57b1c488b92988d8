package org.telronia.kiosk;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class ScriptResultCallback implements ValueCallback {
    public final KioskActivity activity;
    public final String url;
    public final WebView webView;

    public ScriptResultCallback(WebView webView, String url, KioskActivity kioskActivity) {
        this.activity = kioskActivity;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // The cast assumes this callback only ever receives String values; any other type throws
        // ClassCastException.
        String result = (String) obj;

        KioskActivity kioskActivity = this.activity;
        WebView webView = this.webView;
        String url = this.url;
        KioskActivity.onScriptResult(kioskActivity, webView, url, result);

    }
}
