/*
 * Pairs a Uri to fetch with the output stream that receives its bytes, and offers no close method
 * of its own.
 */
package com.dorsaren.a.segment;

import android.net.Uri;

import java.io.OutputStream;

public class UriStreamRequest extends RequestParams {
    private Uri uri;
    private OutputStream stream;

    public UriStreamRequest(Uri uri, OutputStream stream) {
        this.uri = uri;
        this.stream = stream;
    }

    public OutputStream getStream() {
        return stream;
    }

    public Uri getUri() {
        return uri;
    }

}
