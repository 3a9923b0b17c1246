// Stand-in for the IDE's DiffContentFactory: contents from text, or from a file's open document,
// else its text on disk.
package com.intellij.diff;

import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DiffContentFactory {
    private static final DiffContentFactory INSTANCE = new DiffContentFactory();

    public static DiffContentFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The project and file type are ignored in this stub; the IDE's factory uses the type to
     * highlight the text.
     */
    public DocumentContent create(Project project, String text, FileType type) {
        return new DocumentContent(text);
    }

    public DiffContent create(Project project, VirtualFile file) {
        Document document = FileDocumentManager.getInstance().getCachedDocument(file);
        try {
            return new DocumentContent(document != null ? document.getText() : Files.readString(Path.of(file.getPath())));
        } catch (IOException e) {
            return new DocumentContent("");
        }
    }
}
