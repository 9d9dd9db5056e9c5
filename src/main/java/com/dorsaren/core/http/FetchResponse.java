/*
 * Carries one fetched resource: the URI it was requested with, its open body stream, which the
 * reader must close, and the response headers.
 */
package com.dorsaren.core.http;

import android.net.Uri;

import java.io.InputStream;
import java.util.Map;

public class FetchResponse {

    public Uri uri;
    public final InputStream stream;
    public final Map<String, String> headers;

    public FetchResponse(Uri uri, InputStream stream, Map<String, String> headers) {
        this.uri = uri;
        this.stream = stream;
        this.headers = headers;
    }
}
