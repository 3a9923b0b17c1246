// Stand-in for the IDE's FileSaverDescriptor.
package com.intellij.openapi.fileChooser;

public class FileSaverDescriptor extends FileChooserDescriptor {
    public FileSaverDescriptor(String title, String description) {
        // The description is dropped, where the IDE's descriptor keeps it.
        super(true, false, false, false, false, false);
        setTitle(title);
    }
}
