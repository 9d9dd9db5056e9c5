package com.dorsaren.core.playlist;

import java.util.regex.Pattern;

/**
 * Patterns that find the scheme and authority of an absolute http(s) URL, the part that is
 * replaced by the proxy's own address.
 */
public class HlsPatterns {

    /**
     * Matches at the start of a playlist line, e.g. "https://cdn.example.com:8443" in
     * "https://cdn.example.com:8443/v/1.ts".
     */
    public static final Pattern HOST_PATTERN = Pattern.compile("^https?://[^/?#\\s]+");

    /**
     * Matches the URL inside a BaseURL element anywhere on its line.
     */
    public static final Pattern BASE_URL_PATTERN = Pattern.compile("https?://[^/?#<\\s]+");
}
