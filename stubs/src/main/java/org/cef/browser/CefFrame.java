// Stand-in for JCEF's CefFrame, as the IDE bundles it.
package org.cef.browser;

public interface CefFrame {
    boolean isMain();
}
