// Stand-in for the IDE's JBCefJSQuery: a link clicked in the browser's page is handed to the
// handlers, as the page's script would hand it on.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class JBCefJSQuery implements Disposable {
    private static final AtomicInteger ids = new AtomicInteger();
    private final int id = ids.incrementAndGet();
    private final JBCefBrowser browser;
    private final List<Function<String, Response>> handlers = new CopyOnWriteArrayList<>();

    private JBCefJSQuery(JBCefBrowser browser) {
        this.browser = browser;
    }

    public static JBCefJSQuery create(JBCefBrowser browser) {
        JBCefJSQuery query = new JBCefJSQuery(browser);
        browser.queries.add(query);
        return query;
    }

    public void addHandler(Function<String, Response> handler) {
        handlers.add(handler);
    }

    /** The JS call that hands the value of {@code queryResult} to the handlers. */
    public String inject(String queryResult) {
        return "window.cefQuery_" + id + "({request: '' + " + queryResult + "});";
    }

    void handle(String request) {
        // Handler responses are dropped in this stub; the IDE passes a non-null response back to
        // the page's script.
        for (Function<String, Response> handler : handlers) handler.apply(request);
    }

    @Override
    public void dispose() {
        browser.queries.remove(this);
    }

    public static class Response {
        public Response(String response) {}
    }
}
