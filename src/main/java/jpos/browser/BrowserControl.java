/*
 * Swing panel that hosts one embedded browser taken from the shared BrowserEngine, with an
 * optional DevTools browser stacked below it in a vertical split when
 * Settings.showBrowserDebugger() is on. Named Java objects kept in binds are copied onto the
 * page's window object each time script is injected into a frame, so page JavaScript can call into
 * them. Callers load content through the load methods and call disposeBrowserObjects when
 * finished, which closes both browsers and the shared engine.
 */
package jpos.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.logging.Level;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import jpos.Settings;

public class BrowserControl extends JPanel {
    // Instance parts
    private BrowserEngine browserEngine;
    /**
     * Main browser, set once in init and nulled by disposeBrowserObjects, after which the load
     * methods and getBrowser no longer have a browser to work on.
     */
    private Browser browser;
    private BrowserView view;
    /**
     * DevTools browser and its view; both stay null unless the debugger setting was on during
     * init.
     */
    private Browser debugBrowser;
    private BrowserView debugView;
    /**
     * Created only in debug mode, which is why both splitter methods check it for null.
     */
    private JSplitPane splitParts;

    /**
     * Read by the injection callback at every injection, so an object added through setBoundObject
     * after construction reaches only frames injected after that call, such as those of the next
     * page load.
     */
    private Map<String, Object> binds = new HashMap<>();

    // Constructors
    public BrowserControl() {
        init(false);
    }

    public BrowserControl(boolean includeJSUtils) {
        init(includeJSUtils);
    }

    private void init(boolean includeJSUtils) {
        setLayout(new BorderLayout());

        // Hide JxBrowser logging
        Logger.level(Level.OFF);
        
        // Get the global engine
        browserEngine = BrowserEngine.getInstance();
        
        // Create the browser
        try {
            // If the shared engine rejects the request with IllegalStateException, it is closed
            // and rebuilt once; a failure on the second attempt propagates out of the constructor.
            browser = browserEngine.newBrowser();
        }
        catch(IllegalStateException ex) {
            // Try 1 time to recreate
            browserEngine.close();
            browserEngine = BrowserEngine.getInstance();
            browser = browserEngine.newBrowser();
        }
        
        // Registered under the key pos, so the page sees it as window.pos.
        if (includeJSUtils) {
            // Bind the pos utilities object
            binds.put("pos", new JSPosUtils());
        }
        
        // Inject listener to bind JS functions
        browser.set(InjectJsCallback.class, params -> {
            // With nothing bound, the frame's window object is not fetched at all.
            if (binds.size() > 0) {
                // Each injected frame has its own window, so the properties are set per frame.
                JsObject window = (JsObject)params.frame().executeJavaScript("window");
                for(Map.Entry<String, Object> bind : binds.entrySet()) {
                    window.putProperty(bind.getKey(), bind.getValue());
                }
            }
            return InjectJsCallback.Response.proceed();
        });
        
        // Create the browser UI component
        view = BrowserView.newInstance(browser);
        
        // Create the dev tools if enabled
        if (Settings.showBrowserDebugger()) {
            // Second browser on the same engine that shows the DevTools UI for the main browser
            // through its remote-debugging URL; BrowserEngine opens the debugging port under the
            // same setting.
            debugBrowser = browserEngine.newBrowser();
            
            debugBrowser.navigation().loadUrl(browser.devTools().remoteDebuggingUrl().orElse(""));
            debugView = BrowserView.newInstance(debugBrowser);

            // Create a split plane
            splitParts = new JSplitPane();
            // Vertical split puts the page on top and DevTools below; the divider is positioned
            // later through initialiseSplitterPosition.
            splitParts.setOrientation(JSplitPane.VERTICAL_SPLIT);

            // Add browser and debug tools to split plane
            splitParts.setTopComponent(view);
            splitParts.setBottomComponent(debugView);

            // Add the split plane to panel
            add(splitParts, BorderLayout.CENTER);
        } else {
            add(view, BorderLayout.CENTER);
        }
    }
    
    public void requestViewFocus() {
        view.requestFocusInWindow();
    }
    
    public void setBoundObject(String name, Object object) {
        binds.put(name, object);
    }
    
    public Object getBoundObject(String name) {
        return binds.get(name);
    }
    
    public void loadURL(String page) {
        browser.navigation().loadUrl(page);
    }  
        
    public void loadHTML(String html) {
        // Does nothing when the browser has no main frame yet.
        browser.mainFrame().ifPresent(frame -> {
            frame.loadHtml(html);
        });
    }
    
    public void loadFromJar(String page) {
        // Class.getResource resolves page relative to this class's package unless it starts with a
        // slash, and returns null for a missing page, so toString then throws
        // NullPointerException; a jar URL produced here is served by the JAR scheme interceptor in
        // BrowserEngine.
        browser.navigation().loadUrl(getClass().getResource(page).toString());
    }
    
    public void reload() {
        browser.navigation().reload();
    }

    public Browser getBrowser() {
        return browser;
    }

    public Browser getDebugBrowser() {
        return debugBrowser;
    }
    
    public void disposeBrowserObjects() {
        // Need to kill the browser engine after use
        
        if (browser != null) {
            // Exceptions from close are ignored so the remaining objects are still released.
            try { browser.close(); } catch(Exception ex) {}
            browser = null;
        }
        
        view = null;
        
        if (debugBrowser != null) {
            try { debugBrowser.close(); } catch(Exception ex) {}
            debugBrowser = null;
        }
        
        debugView = null;

        if (browserEngine != null) {
            // Closing the engine clears the BrowserEngine singleton, so the next BrowserControl
            // built anywhere gets a fresh engine.
            try { browserEngine.close(); } catch(Exception ex) {}
            browserEngine = null;
        }
    }
    
    public void initialiseSplitterPosition(int windowHeight) {
        // Initialise the divider size (2/3 of window height)
        if (Settings.showBrowserDebugger()) {
            if (splitParts != null) {
                // Integer arithmetic gives the page two thirds of the height: 600 gives 1200 / 3 =
                // 400, and 700 gives 1400 / 3 = 466.
                splitParts.setDividerLocation((windowHeight * 2) / 3 );
            }
        }
    }
    
    public void initialiseSplitterPosition(int direction, int dividePoint) {
        // Initialise the divide size as specified
        if (Settings.showBrowserDebugger()) {
            if (splitParts != null) {
                // direction is a JSplitPane orientation constant; both calls are skipped when
                // debug mode is off or no split pane exists.
                splitParts.setOrientation(direction);
                splitParts.setDividerLocation(dividePoint);
            }
        }
    }
}
