// Stand-in for JxBrowser's UrlRequestJob (commercial engine, not served).
package com.teamdev.jxbrowser.net;

public interface UrlRequestJob {
    void write(byte[] data);

    void complete();

    /** The stand-in engine never starts (Engine.newInstance), so the options are not kept. */
    final class Options {
        private Options() {
        }

        public static Builder newBuilder(HttpStatus status) {
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            public Builder addHttpHeader(HttpHeader header) {
                return this;
            }

            public Options build() {
                return new Options();
            }
        }
    }
}
