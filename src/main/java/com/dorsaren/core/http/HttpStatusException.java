/*
 * IOException raised for a non-2xx HTTP response; it keeps the status code.
 */
package com.dorsaren.core.http;

import java.io.IOException;

public class HttpStatusException extends IOException {
    private int statusCode;

    public HttpStatusException(int sc) {
        this.statusCode = sc;
    }
}
