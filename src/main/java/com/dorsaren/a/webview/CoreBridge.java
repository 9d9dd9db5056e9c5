/*
 * Sends JavaScript calls into a WebView once the relay script there reports that it is ready.
 * Control calls wait in pendingCalls until onReady sets the initialized flag and flushes them,
 * while segment calls are refused with an exception as long as the script is not initialized.
 * Every outgoing call passes through dispatch, which posts a script evaluation to the shared
 * handler.
 */
package com.dorsaren.a.webview;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.error.TeleportRuntimeException;
import com.dorsaren.jsbridge.InitJsInterface;
import com.dorsaren.jscall.CallType;
import com.dorsaren.jscall.ControlCall;
import com.dorsaren.jscall.JsCall;

import java.util.LinkedList;

class CoreBridge implements CoreListener {

    private WebView webView;
    private Handler handler;
    private String config;
    private LinkedList<JsCall> pendingCalls;

    /**
     *  Read and written from different threads
     */
    private volatile boolean initialized = false;


    CoreBridge(WebView webView, Handler handler, String config) {
        this.webView = webView;
        pendingCalls = new LinkedList<>();
        this.handler = handler;
        this.config = config;
        // The init interface gets this bridge as its CoreListener.
        registerInterface();
    }

    @SuppressLint("AddJavascriptInterface")
    private void registerInterface() {
        webView.addJavascriptInterface(new InitJsInterface(this), "ScriptInitInterface");
    }

    private void sendSegmentCall(JsCall jsCall) {
        if (!initialized) {
            // The segment call is not queued: a status check goes out instead, and the caller gets
            // the exception.
            checkInitialized();
            throw new TeleportRuntimeException("Relay script not initialized");
        } else {
            dispatch(jsCall);
        }
    }

    private void checkInitialized() {
        ControlCall controlCall = new ControlCall("checkTeleportInitialized", null, null);
        dispatch(controlCall);
    }

    private synchronized void sendControlCall(JsCall jsCall) {
        // An initialize call is sent at once and also queued, so it goes out a second time at the
        // next flush.
        if (isInitializeCall(jsCall)) {
            dispatch(jsCall);
        }
        pendingCalls.add(jsCall);
        if (pendingCalls.size() > 0 && initialized) {
            flushPendingCalls();
        }
    }

    private synchronized void flushPendingCalls() {
        if (pendingCalls.size() > 0) {
            JsCall call;
            // poll removes each call as it is sent, so each queued call is dispatched once, in
            // queue order.
            while ((call = pendingCalls.poll()) != null) {
                dispatch(call);
            }
        }
    }

    private boolean isInitializeCall(JsCall jsCall) {
        return jsCall.getMethod().equals("initializeTeleport");
    }

    private void dispatch(final JsCall jsCall) {
        TeleportLog.info(getClass().getSimpleName(), jsCall.toString());
        // Below KitKat the call is logged but never evaluated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            handler.post(() -> evaluateScript(jsCall));
        }
    }

    @SuppressLint("NewApi")
    private void evaluateScript(JsCall jsCall) {
        // Runs on the handler's thread, and the script's result goes to the call's own callback.
        webView.evaluateJavascript(jsCall.toScript(), jsCall.getCallback());
    }

    @Override
    public void onReady() {
        this.initialized = true;
        flushPendingCalls();
    }

    public void sendCall(JsCall jsCall) {
        if (jsCall.type == CallType.SEGMENT_CALL) {
            sendSegmentCall(jsCall);
        } else
        if (jsCall.type == CallType.CONTROL_CALL) {
            sendControlCall(jsCall);
        }
    }

    @Override
    public void onError(String message) {
        TeleportLog.error(getClass().getSimpleName(), "Core non initialized: " + message);
        // On error the initialize call is sent directly, bypassing the queue, with the same config
        // string.
        ControlCall controlCall = new ControlCall("initializeTeleport", new String[]{config}, null);
        dispatch(controlCall);
    }
}
