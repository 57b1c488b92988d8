/*
 * Keeps a WebView and URL captured at construction, so that the string delivered to onReceiveValue
 * reaches KioskActivity.onScriptResult together with them.
 */
package org.telronia.kiosk;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final KioskActivity activity;
    public final String url;
    public final WebView webView;

    public ScriptResultCallback(WebView webView, String url, KioskActivity kioskActivity) {
        this.activity = kioskActivity;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public final void onReceiveValue(String result) {
        KioskActivity.onScriptResult(activity, webView, url, result);
    }
}
