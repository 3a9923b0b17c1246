// Stand-in for the IDE's FileChooserFactory: a Swing save dialog in the given folder, with the
// given name filled in.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.io.File;

import javax.swing.JFileChooser;

public class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static FileChooserFactory getInstance() {
        return INSTANCE;
    }

    public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
        return (baseDir, filename) -> {
            JFileChooser chooser = new JFileChooser(baseDir == null ? null : new File(baseDir.getPath()));
            chooser.setDialogTitle(descriptor.getTitle());
            if (filename != null) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), filename));
            // An existing file is returned without the replace prompt that the IDE's save dialog
            // shows.
            return chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION
                    ? new VirtualFileWrapper(chooser.getSelectedFile()) : null;
        };
    }
}
