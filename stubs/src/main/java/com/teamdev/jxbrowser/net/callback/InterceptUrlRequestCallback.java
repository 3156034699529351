// Stand-in for JxBrowser's InterceptUrlRequestCallback (commercial engine, not served).
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;

public interface InterceptUrlRequestCallback {
    Response on(Params params);

    interface Params {
        UrlRequest urlRequest();

        UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options);
    }

    final class Response {
        private static final Response PROCEED = new Response();

        private Response() {
        }

        public static Response proceed() {
            return PROCEED;
        }

        /**
         * Ignores the job, unlike JxBrowser, where the intercepted request is answered through
         * that job.
         */
        public static Response intercept(UrlRequestJob job) {
            return new Response();
        }
    }
}
