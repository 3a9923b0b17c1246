// Stand-in for the IDE's IdeFrame: a project's window.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
    Project getProject();
}
