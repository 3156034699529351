// Stand-in for JxBrowser's FrameLoadFailed event (commercial engine, not served).
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public interface FrameLoadFailed {
    Frame frame();
}
