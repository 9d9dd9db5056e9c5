/*
 * Wraps one Uri together with the inherited parameter map.
 */
package com.dorsaren.a.segment;

import android.net.Uri;

public class UriRequest extends RequestParams {
    private Uri uri;


    public UriRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
