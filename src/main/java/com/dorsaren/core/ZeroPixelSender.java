/*
 * Sends one fire-and-forget GET to a statistics URI and only logs the outcome. A query value built
 * from the current time plus a random offset makes each request URI different.
 */
package com.dorsaren.core;

import android.net.Uri;

import com.dorsaren.a.util.TeleportLog;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class ZeroPixelSender {
    private OkHttpClient client;
    private Uri pixelUri;

    ZeroPixelSender(OkHttpClient client, Uri pixelUri) {
        this.client = client;
        this.pixelUri = pixelUri;
    }

    void send() {
        // A null or empty URI sends nothing.
        if (pixelUri == null || pixelUri.equals(Uri.EMPTY)) {
            return;
        }

        // timestamp plus random offset keeps the request from being cached
        final double currTime = new Date().getTime();
        // rand lies between 0 and 10000. For example, a time of 1000 ms plus a rand of 42 gives
        // the key "1042".
        final double rand = Math.ceil(Math.random() * 10000);
        final String key = Long.toString((long) (currTime + rand));
        final Uri requestUri =
                pixelUri.buildUpon()
                        .appendQueryParameter("", key)
                        .build();

        final Request request =
                new Request.Builder()
                .url(requestUri.toString())
                .get()
                .build();
        // enqueue runs the call on OkHttp's dispatcher threads, so send returns at once.
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TeleportLog.logError(
                        this.getClass().getSimpleName(),
                        "Zero pixel stat failed. " +
                                "Msg: "+e.getMessage(),
                        e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                TeleportLog.info(
                        this.getClass().getSimpleName(),
                        "Zero pixel stat success"
                );
                // Closing the response releases its connection, because the body is never read.
                response.close();
            }
        });
    }
}
