// Stand-in for the IDE's WindowManager: a project's status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    public StatusBar getStatusBar(Project project) {
        return project.getService(StatusBar.class);
    }
}
