// Stand-in for the IDE's JBCefBrowserBuilder.
package com.intellij.ui.jcef;

/**
 * Keeps only the URL, unlike the IDE's builder.
 */
public class JBCefBrowserBuilder {
    private String url;

    public JBCefBrowserBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public JBCefBrowser build() {
        return new JBCefBrowser(url);
    }
}
