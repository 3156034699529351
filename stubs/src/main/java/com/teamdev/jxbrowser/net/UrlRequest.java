// Stand-in for JxBrowser's UrlRequest (commercial engine, not served).
package com.teamdev.jxbrowser.net;

public interface UrlRequest {
    String url();
}
