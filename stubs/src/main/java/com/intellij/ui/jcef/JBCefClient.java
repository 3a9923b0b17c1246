// Stand-in for the IDE's JBCefClient: the load handlers run after each page load. The Swing view
// never opens a popup, so life-span handlers are never called.
package com.intellij.ui.jcef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;

public class JBCefClient {
    private final List<CefLoadHandlerAdapter> loadHandlers = new CopyOnWriteArrayList<>();

    public void addLifeSpanHandler(CefLifeSpanHandlerAdapter handler, CefBrowser browser) {}

    public void addLoadHandler(CefLoadHandlerAdapter handler, CefBrowser browser) {
        loadHandlers.add(handler);
    }

    void loaded(CefBrowser browser) {
        // Every load reports status 200 and the main frame in this stub, whatever the page's
        // source.
        for (CefLoadHandlerAdapter handler : loadHandlers) handler.onLoadEnd(browser, () -> true, 200);
    }
}
