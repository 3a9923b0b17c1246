// Stand-in for the IDE's Messages: a Swing message dialog.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.JOptionPane;

public class Messages {
    public static void showWarningDialog(Project project, String message, String title) {
        // The project is ignored and the dialog has no parent in this stub; the IDE places the
        // warning over the project's window.
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
    }
}
