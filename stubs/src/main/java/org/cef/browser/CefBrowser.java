// Stand-in for JCEF's CefBrowser, as the IDE bundles it.
package org.cef.browser;

public interface CefBrowser {
    void executeJavaScript(String code, String url, int line);

    String getURL();
}
