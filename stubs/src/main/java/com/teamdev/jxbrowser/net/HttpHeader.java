// Stand-in for JxBrowser's HttpHeader (commercial engine, not served).
package com.teamdev.jxbrowser.net;

public final class HttpHeader {
    private HttpHeader() {
    }

    public static HttpHeader of(String name, String value) {
        return new HttpHeader();
    }
}
