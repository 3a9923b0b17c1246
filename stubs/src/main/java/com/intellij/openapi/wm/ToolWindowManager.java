// Stand-in for the IDE's ToolWindowManager: a project window's tool windows by id.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToolWindowManager {
    final Map<String, ToolWindow> windows = new LinkedHashMap<>();

    public static ToolWindowManager getInstance(Project project) {
        return project.getService(ToolWindowManager.class);
    }

    public ToolWindow getToolWindow(String id) {
        return windows.get(id);
    }
}
