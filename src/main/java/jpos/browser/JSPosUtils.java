package jpos.browser;

import com.teamdev.jxbrowser.js.JsAccessible;

import jpos.PosUtils;
import jpos.SP;

/** Bound into web pages as window.pos: what a page may ask the till. */
public class JSPosUtils {
    @JsAccessible
    public String getStoreNo() {
        return SP.sParams.getStore().getStoreNo();
    }

    @JsAccessible
    public String getTillNumber() {
        return SP.sParams.tillnum;
    }

    @JsAccessible
    public void logError(String message) {
        PosUtils.logError("Web page: " + message);
    }
}
