// Stand-in for the IDE's Document: the text of an editor's Swing text area.
package com.intellij.openapi.editor;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * A class over a Swing text area here; the IDE's Document is an interface.
 */
public class Document {
    private final JTextArea area;

    Document(JTextArea area) {
        this.area = area;
    }

    public String getText() {
        return area.getText();
    }

    public int getTextLength() {
        return area.getDocument().getLength();
    }

    public int getLineCount() {
        return area.getLineCount();
    }

    public int getLineNumber(int offset) {
        try {
            return area.getLineOfOffset(offset);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    public int getLineStartOffset(int line) {
        try {
            return area.getLineStartOffset(line);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }
}
