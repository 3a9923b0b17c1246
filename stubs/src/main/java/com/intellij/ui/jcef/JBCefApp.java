// Stand-in for the IDE's JBCefApp: the stand-in's browser is a Swing HTML view, always there.
package com.intellij.ui.jcef;

public final class JBCefApp {
    private JBCefApp() {}

    public static boolean isSupported() {
        return true;
    }
}
