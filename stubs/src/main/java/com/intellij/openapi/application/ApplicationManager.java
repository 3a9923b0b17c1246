// Stand-in for the IDE's ApplicationManager: holds the one Application that the host made.
package com.intellij.openapi.application;

public class ApplicationManager {
    static volatile Application application;

    public static Application getApplication() {
        return application;
    }
}
