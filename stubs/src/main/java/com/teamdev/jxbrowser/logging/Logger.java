// Stand-in for JxBrowser's Logger (commercial engine, not served): the engine never starts, so there is nothing to log.
package com.teamdev.jxbrowser.logging;

public final class Logger {
    private Logger() {
    }

    public static void level(Level newLevel) {
    }
}
