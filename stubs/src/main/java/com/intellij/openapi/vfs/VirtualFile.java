// Stand-in for the IDE's VirtualFile: a file or folder on the local disk.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;

import java.io.File;

public class VirtualFile {
    private final File file;

    VirtualFile(File file) {
        this.file = file.toPath().toAbsolutePath().normalize().toFile();
    }

    public String getPath() {
        return file.getPath().replace(File.separatorChar, '/');
    }

    public String getName() {
        return file.getName();
    }

    /**
     * This stub reads the disk on every call; the IDE answers from its cached file record.
     */
    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isInLocalFileSystem() {
        return true;
    }

    public VirtualFile getParent() {
        return file.getParentFile() == null ? null : new VirtualFile(file.getParentFile());
    }

    public FileType getFileType() {
        return FileTypeManager.getInstance().getFileTypeByFileName(getName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile other && other.file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "file://" + getPath();
    }
}
