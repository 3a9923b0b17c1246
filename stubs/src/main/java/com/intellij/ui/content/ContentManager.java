// Stand-in for the IDE's ContentManager: shows a tool window's contents, which are disposed when
// the project closes.
package com.intellij.ui.content;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.JPanel;

public class ContentManager {
    private final Project project;
    private final JPanel panel;

    public ContentManager(Project project, JPanel panel) {
        this.project = project;
        this.panel = panel;
    }

    public void addContent(Content content) {
        // The panel uses BorderLayout, so each new content takes the centre from the one before;
        // the IDE gives each content its own tab.
        panel.add(content.getComponent());
        Disposer.register(project, content);
        panel.revalidate();
    }
}
