// Stand-in for JxBrowser's Swing BrowserView (commercial engine, not served): the component that shows a Browser.
package com.teamdev.jxbrowser.view.swing;

import javax.swing.JComponent;

import com.teamdev.jxbrowser.browser.Browser;

public final class BrowserView extends JComponent {
    private BrowserView() {
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView();
    }
}
