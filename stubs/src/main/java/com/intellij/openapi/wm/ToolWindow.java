// Stand-in for the IDE's ToolWindow: a panel beside the editors, filled by its factory the first
// time it is shown.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ToolWindow {
    final JPanel component = new JPanel(new BorderLayout());
    private final ProjectFrame frame;
    private final ToolWindowFactory factory;
    private final ContentManager contentManager;
    private boolean created;

    ToolWindow(ProjectFrame frame, ToolWindowFactory factory) {
        this.frame = frame;
        this.factory = factory;
        contentManager = new ContentManager(frame.getProject(), component);
    }

    public void show() {
        if (!created) {
            created = true;
            factory.createToolWindowContent(frame.getProject(), this);
        }
        frame.showToolWindow(component);
    }

    public boolean isVisible() {
        return component.isShowing();
    }

    /**
     * This stub clears the side panel whatever it shows, so it also hides another tool window; the
     * IDE hides only this one.
     */
    public void hide() {
        frame.showToolWindow(null);
    }

    public ContentManager getContentManager() {
        return contentManager;
    }
}
