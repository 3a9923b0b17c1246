// Stand-in for the IDE's FileTypeManager: a file's type is named from its extension (JAVA for
// A.java), PLAIN_TEXT when it has none.
package com.intellij.openapi.fileTypes;

import java.util.Locale;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    public FileType getFileTypeByFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // In this stub any extension names a type, so a.txt gives TXT; the IDE maps only
        // registered extensions, .txt to PLAIN_TEXT and others to UNKNOWN.
        String name = dot <= 0 || dot == fileName.length() - 1 ? "PLAIN_TEXT"
                : fileName.substring(dot + 1).toUpperCase(Locale.ROOT);
        return () -> name;
    }
}
