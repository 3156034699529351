// Stand-in for JxBrowser's HttpStatus (commercial engine, not served).
package com.teamdev.jxbrowser.net;

public enum HttpStatus {
    OK
}
