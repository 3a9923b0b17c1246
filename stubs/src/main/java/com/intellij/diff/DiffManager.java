// Stand-in for the IDE's DiffManager: a diff in a window of its own, or a panel to place.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.awt.Window;

import javax.swing.JFrame;

public class DiffManager {
    private static final DiffManager INSTANCE = new DiffManager();

    public static DiffManager getInstance() {
        return INSTANCE;
    }

    public void showDiff(Project project, DiffRequest request) {
        DiffRequestPanel panel = createRequestPanel(project, null, null);
        panel.setRequest(request);
        JFrame frame = new JFrame(request.getTitle());
        frame.add(panel.getComponent());
        frame.setSize(900, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Ignores all three arguments, so the panel is not tied to the parent's disposal as it is in
     * the IDE.
     */
    public DiffRequestPanel createRequestPanel(Project project, Disposable parent, Window window) {
        return new DiffRequestPanel();
    }
}
