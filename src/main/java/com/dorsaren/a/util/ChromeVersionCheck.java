/*
 * Decides whether a user-agent string names Chrome or Chromium at major version 56 or later. One
 * pattern finds the brand token, and a second pulls the first number out of that token.
 */
package com.dorsaren.a.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChromeVersionCheck {

    private static final Pattern chromePattern =
            Pattern.compile("(Chrom(?:e|ium)/[0-9]*)", Pattern.CASE_INSENSITIVE);

    private static final Pattern versionPattern =
            Pattern.compile("(\\d+)");

    public static boolean isSupportedUserAgent(String userAgentString) {
        int chromeVersion = detectChromeVersion(userAgentString);
        // A missing token and an unparsable number both give -1, so both fail this check.
        return chromeVersion >= 56;
    }

    private static int detectChromeVersion(String userAgentString) {
        Matcher chromeMatcher = chromePattern.matcher(userAgentString);
        int chromeVersion = -1;
        // Only the first match counts, and the pattern allows zero digits, so a bare "Chromium/"
        // yields a token with no number and hence -1.
        if (chromeMatcher.find() && chromeMatcher.groupCount()==1) {
            String chromeBrand = chromeMatcher.group(1);
            chromeVersion = detectVersion(chromeBrand);
        }
        return chromeVersion;
    }

    private static int detectVersion(String chromeBrand) {
        Matcher matcher = versionPattern.matcher(chromeBrand);
        if (matcher.find() && matcher.groupCount()==1) {
            String version = matcher.group(1);
            try {
                // A digit run too long for an int throws here and is mapped to -1.
                return Integer.parseInt(version);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

}
