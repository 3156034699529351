// Stand-in for JxBrowser's RenderingMode (commercial engine, not served).
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
    HARDWARE_ACCELERATED
}
