// Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.Browser (commercial engine, not served): only the members jpos calls.
package com.teamdev.jxbrowser.browser;

import java.util.Optional;

import com.teamdev.jxbrowser.devtools.DevTools;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

public interface Browser {
    Navigation navigation();

    Optional<Frame> mainFrame();

    DevTools devTools();

    String title();

    <C> void set(Class<C> callbackClass, C callback);

    <E> void on(Class<E> eventClass, Observer<E> observer);

    void close();
}
