// Stand-in for JxBrowser's Swing BrowserView (commercial engine, not served): the component that shows a Browser.
package com.teamdev.jxbrowser.view.swing;

import javax.swing.JComponent;

import com.teamdev.jxbrowser.browser.Browser;

public final class BrowserView extends JComponent {
    private final transient Browser browser;

    private BrowserView(Browser browser) {
        this.browser = browser;
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }
}
