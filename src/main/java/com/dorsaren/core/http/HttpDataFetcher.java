/*
 * Performs one blocking GET through the shared client and wraps a successful body as a
 * FetchResponse. fetch builds the request from the given URI and headers and executes it. Any
 * status outside 200–299 is rejected with HttpStatusException, and a followed redirect is reported
 * through a Location header that holds the final URL.
 */
package com.dorsaren.core.http;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class HttpDataFetcher {

    private Uri pendingUri;

    private Request.Builder buildRequest(Uri uri, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(uri.toString());

        // requestHeaders must not be null; each entry becomes one request header.
        for ( Map.Entry<String, String> e : headers.entrySet() ) {
            builder.addHeader(e.getKey(), e.getValue());
        }
        return builder;
    }

    public FetchResponse fetch(Uri uri, Map<String, String> requestHeaders) throws IOException {

        // A non-null pendingUri replaces the given uri for this call only and is then cleared.
        if (pendingUri !=null) {
            uri = pendingUri;
            pendingUri = null;

        }
        Request req = buildRequest(uri, requestHeaders).build();
        Response resp = HttpClients.getClient().newCall(req).execute();

        // The stream is taken before the status check; on success the caller must close it to
        // release the connection.
        InputStream inputStream = resp.body().source().inputStream();
        int sc = resp.code();

        if (!(200 <= sc && sc < 300)) {
            resp.close();
            throw new HttpStatusException(sc);
        }

        Map<String, String> headers = new HashMap<>();

        // Only a redirect adds a header: a 302 followed to a new URL gives Location set to that
        // URL, while the FetchResponse URI stays the one requested.
        if (resp.priorResponse() != null && resp.priorResponse().isRedirect()) {
            headers.put("Location", resp.request().url().toString());
        }

        return new FetchResponse(uri, inputStream, headers);
    }
}
