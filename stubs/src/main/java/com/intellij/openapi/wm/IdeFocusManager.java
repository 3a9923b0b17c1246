// Stand-in for the IDE's IdeFocusManager: knows the project window that was activated last.
package com.intellij.openapi.wm;

public class IdeFocusManager {
    private static final IdeFocusManager INSTANCE = new IdeFocusManager();
    volatile IdeFrame lastFocused;

    public static IdeFocusManager getGlobalInstance() {
        return INSTANCE;
    }

    public IdeFrame getLastFocusedFrame() {
        return lastFocused;
    }
}
