/*
 * Callbacks for when the WebView core reports ready or fails.
 */
package com.dorsaren.a.webview;

public interface CoreListener {
    void onReady();
    void onError(String message);
}
