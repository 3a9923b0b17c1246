// Stand-in for the IDE's ApplicationNamesInfo: the stand-in IDE's own name.
package com.intellij.openapi.application;

public final class ApplicationNamesInfo {
    private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

    public static ApplicationNamesInfo getInstance() {
        return INSTANCE;
    }

    public String getFullProductName() {
        // This is a fixed name, where the IDE returns its own product's full name.
        return "Stand-in IDE";
    }
}
