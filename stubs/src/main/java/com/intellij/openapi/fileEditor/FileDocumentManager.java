// Stand-in for the IDE's FileDocumentManager: the documents of the open editors.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

public class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    private static Editor find(Predicate<Editor> test) {
        for (Project project : ProjectManager.getInstance().getOpenProjects())
            for (Editor editor : FileEditorManager.getInstance(project).editors)
                if (test.test(editor)) return editor;
        return null;
    }

    public VirtualFile getFile(Document document) {
        // Only the documents of open editors are searched, so a document with no open editor gives
        // null, where the IDE maps any document loaded from a file back to that file.
        Editor editor = find(e -> e.getDocument() == document);
        return editor == null ? null : editor.getVirtualFile();
    }

    /** The file's document while it is open in an editor, else null. */
    public Document getCachedDocument(VirtualFile file) {
        Editor editor = find(e -> e.getVirtualFile().equals(file));
        return editor == null ? null : editor.getDocument();
    }

    /** Whether the file's open document differs from the file on disk. */
    public boolean isFileModified(VirtualFile file) {
        Document document = getCachedDocument(file);
        try {
            return document != null && !document.getText().equals(Files.readString(Path.of(file.getPath())));
        } catch (IOException e) {
            return true;
        }
    }
}
