// Stand-in for JxBrowser's Scheme (commercial engine, not served).
package com.teamdev.jxbrowser.net;

public final class Scheme {
    public static final Scheme JAR = new Scheme();

    private Scheme() {
    }
}
