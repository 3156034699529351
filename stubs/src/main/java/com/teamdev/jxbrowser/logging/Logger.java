// Stand-in for JxBrowser's Logger (commercial engine, not served).
package com.teamdev.jxbrowser.logging;

public final class Logger {
    private static volatile Level level;

    private Logger() {
    }

    public static void level(Level newLevel) {
        level = newLevel;
    }
}
