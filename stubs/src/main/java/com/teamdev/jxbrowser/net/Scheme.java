// Stand-in for JxBrowser's Scheme (commercial engine, not served).
package com.teamdev.jxbrowser.net;

public final class Scheme {
    public static final Scheme JAR = new Scheme("jar");

    private final String name;

    private Scheme(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
