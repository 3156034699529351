/*
 * Lazily creates and holds one process-wide JxBrowser Engine that the browsers in this code are
 * made from. Construction sets system properties, registers an interceptor that serves jar: URLs
 * by opening them directly with a content type chosen by extension, keeps profile data under
 * browser_data, and opens a remote-debugging port when the debugger setting is on. Standard output
 * and error are swapped for discarding streams while the engine starts and restored afterwards.
 * getInstance builds the singleton on first use, newBrowser asks it for a browser, and close shuts
 * it down so the next getInstance starts again.
 */
package jpos.browser;

import bass.eftpos.StringUtils;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;

import jpos.PosUtils;
import jpos.Settings;

public class BrowserEngine {
    /**
     * Engine owned by this instance, created in the constructor and closed through close.
     */
    private Engine engine = null;    
    /**
     * Singleton; null before first use and again after close.
     */
    private static BrowserEngine instance = null;

    // Constructors
    private BrowserEngine() {
        // Captured before redirection so the finally block can put them back even if engine
        // creation throws.
        final PrintStream originalStdOut = System.out;
        final PrintStream originalStdErr = System.err;
        
        System.setProperty("jxbrowser.dmp.dir", "");
        System.setProperty("jxbrowser.license.key", "YOUR_JXBROWSER_LICENSE_KEY");
        
        // Runs for each jar: request; on success the engine takes the file bytes from this job
        // instead of loading the URL itself, and on any exception the error is logged and the
        // request proceeds normally.
        InterceptUrlRequestCallback interceptJarCallback = params -> {
            try {
                // Get the URL from the request
                UrlRequest urlrequest = params.urlRequest();
                
                // Turn the "//file" part of the request url back into "file:"
                // so the jar path can be opened as a URL
                URL path = new URL(urlrequest.url().replace("//file", "file:"));
                
                // return content type
                UrlRequestJob job = params.newUrlRequestJob (
                        UrlRequestJob.Options.newBuilder(HttpStatus.OK)
                        .addHttpHeader(HttpHeader.of("Content-Type", getMimeType(path.toString())))
                        .build());

                // Open a stream to the file in the jar/zip
                try (DataInputStream in = new DataInputStream(path.openStream())) {
                    // Read the entire file in 1 shot
                    byte[] payload = new byte[in.available()];
                    in.readFully(payload);

                    // return the file data to the engine
                    job.write(payload);
                }

                // Must follow the write; it ends the response body the engine receives.
                job.complete();

                return InterceptUrlRequestCallback.Response.intercept(job);
            } catch (Exception ex) {
                // Log the error and continue
                PosUtils.logError(ex);
            }
            
            // Reached only after an exception, leaving the engine to handle the URL itself.
            return InterceptUrlRequestCallback.Response.proceed();
        };  
        
        // The profile directory browser_data is a relative path, so it is resolved against the
        // process working directory.
        EngineOptions.Builder buildOptions = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                .addScheme(Scheme.JAR, interceptJarCallback)
                .userDataDir(Paths.get("browser_data"));
        
        if (Settings.showBrowserDebugger()) {
            // Fixed port 9222; BrowserControl reads the resulting DevTools URL to fill its debug
            // view.
            buildOptions.addSwitch("--remote-debugging-port=9222");
        }
        
        EngineOptions options = buildOptions.build();
        
        // The dummy streams are closed by try-with-resources and the real streams restored in
        // finally, whether or not Engine.newInstance succeeds.
        try (PrintStream out = createDummyStream(); PrintStream err = createDummyStream()) {
            // Swallow the STD out+err messages while the browser engine is created
            System.setOut(out);
            System.setErr(err);
            
            engine = Engine.newInstance(options);
        } finally {
            // Restore STDOUT and STDERR
            System.setOut(originalStdOut);
            System.setErr(originalStdErr);            
        }    
    }
    
    // Methods
    public static synchronized BrowserEngine getInstance() {
        // synchronized stops two threads from building two engines on the first call.
        if (instance == null) {
            instance = new BrowserEngine();
        }
        
        return instance;
    }
   
    public Browser newBrowser() {
        // Goes through getInstance rather than this.engine, so after close a new engine is created
        // on demand.
        return getInstance().engine.newBrowser();
    }
    
    public void close() {
        if (instance != null) {
            // Closes the singleton's engine whichever instance this is called on, then clears the
            // singleton.
            instance.engine.close();
            instance = null;
        }
    }

    /**
     * Checks exact lowercase suffixes in order: a path ending .js returns text/javascript, while
     * .JPG or .gif fall through to the name-based guess.
     */
    private static String getMimeType(String filePath) {
        if (filePath.endsWith(".html")) {
            return "text/html";
        }
        
        if (filePath.endsWith(".css")) {
            return "text/css";
        }
        
        if (filePath.endsWith(".js")) {
            return "text/javascript";
        }
        
        if (filePath.endsWith(".svg")) {
            return "image/svg+xml";
        }
        
        if (filePath.endsWith(".jpg")) {
            return "image/jpeg";
        }
        
        if (filePath.endsWith(".png")) {
            return "image/png";
        }
        
        // Guess from the file name, defaulting to HTML
        String guessedType = URLConnection.guessContentTypeFromName(filePath);

        // The guess is passed on with text/html as the fallback value.
        return StringUtils.nullOrEmptyToValue(guessedType, "text/html");
    }
    
    private static PrintStream createDummyStream() {
        // write ignores every byte, so anything printed during engine start-up is lost.
        return new PrintStream(new OutputStream() {
           @Override
           public void write(int i) {
               // discard output
           }
        });
    }
}
