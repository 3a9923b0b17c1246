// Stand-in for the IDE's FileChooserDescriptor: what a file chooser may pick.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    final boolean files;
    final boolean folders;
    final boolean multiple;
    private String title;

    /**
     * The three jar arguments are ignored, where the IDE's descriptor keeps them.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
                                 boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        files = chooseFiles;
        folders = chooseFolders;
        multiple = chooseMultiple;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
