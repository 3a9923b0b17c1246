// Stand-in for the IDE's FileChooser: a Swing file chooser that picks what the descriptor allows.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JFileChooser;

public final class FileChooser {
    private FileChooser() {}

    public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        // This only sets the folder the dialog starts in, which is the file's parent when toSelect
        // is a file, where the IDE also selects toSelect itself.
        JFileChooser chooser = new JFileChooser(toSelect == null ? null : new File(toSelect.getPath()));
        chooser.setDialogTitle(descriptor.getTitle());
        chooser.setFileSelectionMode(descriptor.files && descriptor.folders ? JFileChooser.FILES_AND_DIRECTORIES
                : descriptor.folders ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(descriptor.multiple);
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return new VirtualFile[0];
        File[] chosen = descriptor.multiple ? chooser.getSelectedFiles() : new File[]{chooser.getSelectedFile()};
        return Arrays.stream(chosen).map(LocalFileSystem.getInstance()::findFileByIoFile)
                .filter(Objects::nonNull).toArray(VirtualFile[]::new);
    }
}
