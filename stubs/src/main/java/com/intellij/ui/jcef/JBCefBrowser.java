// Stand-in for the IDE's JBCefBrowser: the page shows in a Swing HTML view. Script is not run (there
// is no script engine); after each load the load handlers run with the main frame, and a clicked
// link goes to the browser's queries.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import org.cef.browser.CefBrowser;

public class JBCefBrowser implements Disposable {
    final List<JBCefJSQuery> queries = new CopyOnWriteArrayList<>();
    private final JEditorPane view = new JEditorPane();
    private final JScrollPane component = new JScrollPane(view);
    private final JBCefClient client = new JBCefClient();
    private final CefBrowser cefBrowser = new CefBrowser() {
        @Override
        public void executeJavaScript(String code, String url, int line) {}

        @Override
        public String getURL() {
            return view.getPage() == null ? "" : view.getPage().toString();
        }
    };

    JBCefBrowser(String url) {
        view.setEditable(false);
        // A clicked link never navigates the view in this stub and only reaches the queries; a
        // real browser loads the link unless the page's script stops it.
        view.addHyperlinkListener(e -> {
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            String target = e.getURL() != null ? e.getURL().toString() : e.getDescription();
            for (JBCefJSQuery query : queries) query.handle(target);
        });
        view.addPropertyChangeListener("page", e -> client.loaded(cefBrowser));
        if (url != null) loadURL(url);
    }

    public static JBCefBrowserBuilder createBuilder() {
        return new JBCefBrowserBuilder();
    }

    public JComponent getComponent() {
        return component;
    }

    public void loadURL(String url) {
        // Forgets the page shown, so that the same URL loads again.
        view.getDocument().putProperty(javax.swing.text.Document.StreamDescriptionProperty, null);
        try {
            view.setPage(url);
        } catch (IOException e) {
            view.setContentType("text/plain");
            view.setText("Cannot load " + url + ": " + e);
        }
    }

    public JBCefClient getJBCefClient() {
        return client;
    }

    public CefBrowser getCefBrowser() {
        return cefBrowser;
    }

    @Override
    public void dispose() {
        // Disposing only drops the queries in this stub; the IDE also closes the browser and frees
        // its native resources.
        queries.clear();
    }
}
