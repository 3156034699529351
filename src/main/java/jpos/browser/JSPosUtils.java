package jpos.browser;

/**
 * Bound into web pages as window.pos (BrowserControl). The program's own pages ask it nothing,
 * so it offers no methods.
 */
public class JSPosUtils {
}
