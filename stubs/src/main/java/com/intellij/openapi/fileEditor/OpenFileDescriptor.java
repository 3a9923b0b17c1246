// Stand-in for the IDE's OpenFileDescriptor: a file and a line to open it at.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
    private final Project project;
    private final VirtualFile file;
    private final int line;

    /**
     * The column is dropped in this stub; the IDE's descriptor keeps it and places the caret there
     * when it navigates.
     */
    public OpenFileDescriptor(Project project, VirtualFile file, int logicalLine, int logicalColumn) {
        this.project = project;
        this.file = file;
        this.line = logicalLine;
    }

    public VirtualFile getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus);
    }
}
