/*
 * Turns a Uri into a cleaned URL string through one method.
 */
package com.dorsaren.callback;

import android.net.Uri;

public interface UrlCleaner {
    String cleanUrl(Uri uri);
}
