// Stand-in for the IDE's StartupActivity: run by the host for each project once it is open.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
    void runActivity(Project project);

    interface DumbAware extends StartupActivity, com.intellij.openapi.project.DumbAware {
    }
}
