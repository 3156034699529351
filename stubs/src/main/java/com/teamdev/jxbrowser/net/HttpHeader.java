// Stand-in for JxBrowser's HttpHeader (commercial engine, not served).
package com.teamdev.jxbrowser.net;

public final class HttpHeader {
    private final String name;
    private final String value;

    private HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static HttpHeader of(String name, String value) {
        return new HttpHeader(name, value);
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
