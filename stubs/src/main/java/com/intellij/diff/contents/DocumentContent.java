// Stand-in for the IDE's DocumentContent.
package com.intellij.diff.contents;

public class DocumentContent extends DiffContent {
    public DocumentContent(String text) {
        super(text);
    }
}
