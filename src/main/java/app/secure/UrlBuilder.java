/*
 * Joins the non-empty parts into one string and adds a slash only where the text so far doesn't
 * already end in one.
 */
package app.secure;

/**
 * Joins URL parts with single slashes.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    public static String build(String... parts) {
        StringBuilder url = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
                url.append('/');
            }
            // One leading slash is dropped after the first part, so build("a/", "/b") gives "a/b".
            url.append(url.length() > 0 && part.startsWith("/") ? part.substring(1) : part);
        }
        return url.toString();
    }
}
