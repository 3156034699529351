// Stand-in for JxBrowser's Observer (commercial engine, not served).
package com.teamdev.jxbrowser.event;

public interface Observer<E> {
    void on(E event);
}
