// Stand-in for JxBrowser's UrlRequestJob (commercial engine, not served).
package com.teamdev.jxbrowser.net;

import java.util.ArrayList;
import java.util.List;

public interface UrlRequestJob {
    void write(byte[] data);

    void complete();

    final class Options {
        final HttpStatus status;
        final List<HttpHeader> headers;

        private Options(HttpStatus status, List<HttpHeader> headers) {
            this.status = status;
            this.headers = headers;
        }

        public static Builder newBuilder(HttpStatus status) {
            return new Builder(status);
        }

        public static final class Builder {
            private final HttpStatus status;
            private final List<HttpHeader> headers = new ArrayList<>();

            private Builder(HttpStatus status) {
                this.status = status;
            }

            public Builder addHttpHeader(HttpHeader header) {
                headers.add(header);
                return this;
            }

            public Options build() {
                return new Options(status, headers);
            }
        }
    }
}
