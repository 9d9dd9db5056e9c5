/*
 * Notified with the target URI when a fetch is redirected.
 */
package com.dorsaren.task.callback;

import android.net.Uri;

public interface RedirectListener {
    void onRedirect(Uri uri);
}
