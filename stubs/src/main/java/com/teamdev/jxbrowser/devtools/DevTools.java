// Stand-in for JxBrowser's DevTools (commercial engine, not served).
package com.teamdev.jxbrowser.devtools;

import java.util.Optional;

public interface DevTools {
    Optional<String> remoteDebuggingUrl();
}
