// Stand-in for JxBrowser's Navigation (commercial engine, not served).
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.event.Observer;

public interface Navigation {
    void loadUrl(String url);

    void reload();

    <E> void on(Class<E> eventClass, Observer<E> observer);
}
