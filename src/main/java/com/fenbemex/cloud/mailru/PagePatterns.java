/*
 * Holds the one regular expression that login uses to find the csrf token and the endpoint arrays
 * in the auth page.
 */
package com.fenbemex.cloud.mailru;

import java.util.regex.Pattern;

final class PagePatterns {
                
                static final Pattern pattern = Pattern.compile("\"csrf\"([: \n\r\t]+)\"([^\"]+)\"|\"get\"([: \n\r\t]+)\\[([^]]+)\\]|\"upload\"([: \n\r\t]+)\\[([^]]+)\\]|\"thumbnails\"([: \n\r\t]+)\\[([^]]+)\\]");
                
}
