// Stand-in for the IDE's FileEditorManager: the project window's editor tabs.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class FileEditorManager {
    final List<Editor> editors = new ArrayList<>();
    private final JTabbedPane tabs;

    public FileEditorManager(JTabbedPane tabs) {
        this.tabs = tabs;
    }

    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    public VirtualFile[] getOpenFiles() {
        return editors.stream().map(Editor::getVirtualFile).toArray(VirtualFile[]::new);
    }

    public Editor getSelectedTextEditor() {
        int selected = tabs.getSelectedIndex();
        return selected < 0 ? null : editors.get(selected);
    }

    /** Opens the file in a tab, or selects its tab, with the caret on the line, in view. */
    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        VirtualFile file = descriptor.getFile();
        Editor editor = editors.stream().filter(e -> e.getVirtualFile().equals(file)).findFirst().orElse(null);
        if (editor == null) {
            try {
                editor = new Editor(file, Files.readString(Path.of(file.getPath())));
            } catch (IOException e) {
                return null;
            }
            editors.add(editor);
            tabs.addTab(file.getName(), editor.getComponent());
        }
        tabs.setSelectedComponent(editor.getComponent());
        Document document = editor.getDocument();
        JTextArea area = (JTextArea) editor.getContentComponent();
        // Only the line is used, clamped to the last line, and the descriptor's column is ignored,
        // where the IDE also puts the caret on that column.
        int offset = document.getLineStartOffset(Math.min(descriptor.getLine(), document.getLineCount() - 1));
        area.setCaretPosition(offset);
        if (focusEditor) area.requestFocusInWindow();
        // After the tab is laid out.
        SwingUtilities.invokeLater(() -> {
            try {
                area.scrollRectToVisible(area.modelToView2D(offset).getBounds());
            } catch (Exception ignored) {}
        });
        return editor;
    }
}
