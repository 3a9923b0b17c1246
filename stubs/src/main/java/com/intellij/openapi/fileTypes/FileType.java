// Stand-in for the IDE's FileType.
package com.intellij.openapi.fileTypes;

public interface FileType {
    /**
     * getName is the only member in this stub; the IDE's FileType also gives a description, a
     * default extension, an icon and whether it is binary.
     */
    String getName();
}
