// Stand-in for JxBrowser's JsObject (commercial engine, not served).
package com.teamdev.jxbrowser.js;

public interface JsObject {
    void putProperty(String name, Object value);
}
