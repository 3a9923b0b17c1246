// Stand-in for JCEF's CefLoadHandlerAdapter, as the IDE bundles it.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public abstract class CefLoadHandlerAdapter {
    public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {}
}
