// Stand-in for JxBrowser's EngineOptions (commercial engine, not served): the options jpos sets.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

public final class EngineOptions {
    final RenderingMode renderingMode;
    final Map<Scheme, InterceptUrlRequestCallback> schemes;
    final List<String> switches;
    final Path userDataDir;

    private EngineOptions(Builder b) {
        renderingMode = b.renderingMode;
        schemes = b.schemes;
        switches = b.switches;
        userDataDir = b.userDataDir;
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder(renderingMode);
    }

    public static final class Builder {
        private final RenderingMode renderingMode;
        private final Map<Scheme, InterceptUrlRequestCallback> schemes = new LinkedHashMap<>();
        private final List<String> switches = new ArrayList<>();
        private Path userDataDir;

        private Builder(RenderingMode renderingMode) {
            this.renderingMode = renderingMode;
        }

        public Builder addScheme(Scheme scheme, InterceptUrlRequestCallback callback) {
            schemes.put(scheme, callback);
            return this;
        }

        public Builder addSwitch(String value) {
            switches.add(value);
            return this;
        }

        public Builder userDataDir(Path dir) {
            userDataDir = dir;
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(this);
        }
    }
}
