// Stand-in for JxBrowser's EngineOptions (commercial engine, not served): the options jpos sets.
// The stand-in engine never starts (Engine.newInstance), so the options are not kept.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

public final class EngineOptions {
    private EngineOptions() {
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder addScheme(Scheme scheme, InterceptUrlRequestCallback callback) {
            return this;
        }

        public Builder addSwitch(String value) {
            return this;
        }

        public Builder userDataDir(Path dir) {
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions();
        }
    }
}
