package com.dorsaren.core.http;

import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class HttpDataFetcher {

    /**
     * One-shot override for the next fetch; fetch clears it after using it once.
     */
    private Uri pendingUri;

    private Request.Builder buildRequest(Uri uri, Map<String, String> query) {
        Request.Builder builder = new Request.Builder().a(uri.toString());

        for ( Map.Entry<String, String> e : query.entrySet() ) {
            builder.b(e.getKey(), e.getValue());
        }
        return builder;
    }

    /**
     * Throws HttpStatusException for any status from 300 upward or below 200. The returned uri is
     * the one actually requested, which may be pendingUri rather than the argument.
     */
    public FetchResponse fetch(Uri uri, Map<String, String> query) throws HttpStatusException {

        if (pendingUri !=null) {
            uri = pendingUri;
            pendingUri = null;

        }
        Request req = buildRequest(uri, query).c();
        Response resp = HttpClients.getClient().newCall(req).a();

        // The stream is returned without being read or closed here.
        InputStream inputStream = resp.e().b().f();
        int sc = resp.b();

        if (!(200 <= sc && sc <= 300)) throw new HttpStatusException(sc);

        // The map holds at most a Location entry and is otherwise empty.
        Map<String, String> headers = new HashMap<>();

        if (resp.h() != null && resp.h().g()) {
            headers.put("Location", resp.h().a("Location"));
        }

        return new FetchResponse(uri, inputStream, headers);
    }
}
