// Stand-in for JxBrowser's TitleChanged event (commercial engine, not served).
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.browser.Browser;

public interface TitleChanged {
    Browser browser();
}
