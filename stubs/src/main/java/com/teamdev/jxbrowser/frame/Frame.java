// Stand-in for JxBrowser's Frame (commercial engine, not served).
package com.teamdev.jxbrowser.frame;

public interface Frame {
    <T> T executeJavaScript(String javaScript);

    boolean isMain();

    void loadHtml(String html);
}
