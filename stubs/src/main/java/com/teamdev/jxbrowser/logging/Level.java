// Stand-in for JxBrowser's logging Level (commercial engine, not served).
package com.teamdev.jxbrowser.logging;

public enum Level {
    OFF
}
