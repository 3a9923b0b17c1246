// Stand-in for the IDE's DiffContent: one side of a diff, as text.
package com.intellij.diff.contents;

public class DiffContent {
    private final String text;

    public DiffContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
