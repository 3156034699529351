// Stand-in for JxBrowser's Engine (commercial engine, not served): newInstance checks the licence key and refuses, as no key is valid here.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

public interface Engine {
    /**
     * The real engine starts only with a valid licence key (system property "jxbrowser.license.key").
     * This stand-in has no engine to start and accepts no key, so it always refuses, the way the real
     * engine refuses the placeholder key that jpos.browser.BrowserEngine sets.
     */
    static Engine newInstance(EngineOptions options) {
        String key = System.getProperty("jxbrowser.license.key", "").trim();
        if (key.isEmpty()) {
            throw new IllegalStateException("JxBrowser did not start: no licence key is set (jxbrowser.license.key)");
        }
        throw new IllegalStateException("JxBrowser did not start: the licence key is not valid");
    }

    Browser newBrowser();

    void close();
}
