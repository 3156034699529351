package jpos;

/** Helpers for the REST/web addresses in the settings. */
public final class RestRequest {
    private RestRequest() {
    }

    /** Trims a base URL, adds "http://" when it names no scheme and drops trailing slashes, so "?.." can follow. */
    public static String formatBaseURL(String url) {
        String base = url == null ? "" : url.trim();
        if (!base.isEmpty() && !base.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            base = "http://" + base;
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }
}
