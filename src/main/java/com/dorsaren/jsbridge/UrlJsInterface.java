/*
 * Lets the web script clean a URL: the string is parsed into a Uri, handed to the UrlCleaner, and
 * the result is returned to the script.
 */
package com.dorsaren.jsbridge;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.dorsaren.callback.UrlCleaner;

public class UrlJsInterface {

	private UrlCleaner urlCleaner;

	public UrlJsInterface(UrlCleaner cleaner) {
		urlCleaner = cleaner;
	}

	@JavascriptInterface
	public String cleanUrl(String url) {
		return urlCleaner.cleanUrl(Uri.parse(url));
	}
}
