// Stand-in for the IDE's Editor: a file's text in a Swing text area, with its selection and the
// part of it in view.
package com.intellij.openapi.editor;

import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Editor implements SelectionModel, ScrollingModel {
    private final VirtualFile file;
    private final JTextArea area;
    private final JScrollPane component;
    private final Document document;

    public Editor(VirtualFile file, String text) {
        this.file = file;
        area = new JTextArea(text);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        component = new JScrollPane(area);
        document = new Document(area);
    }

    public VirtualFile getVirtualFile() {
        return file;
    }

    public Document getDocument() {
        return document;
    }

    public JComponent getComponent() {
        return component;
    }

    public JComponent getContentComponent() {
        return area;
    }

    public SelectionModel getSelectionModel() {
        return this;
    }

    public ScrollingModel getScrollingModel() {
        return this;
    }

    public LogicalPosition xyToLogicalPosition(Point p) {
        // The column is always 0, where the IDE also works out the column under the point.
        return new LogicalPosition(document.getLineNumber(area.viewToModel2D(p)), 0);
    }

    @Override
    public String getSelectedText() {
        return area.getSelectedText();
    }

    @Override
    public int getSelectionStart() {
        return area.getSelectionStart();
    }

    @Override
    public int getSelectionEnd() {
        return area.getSelectionEnd();
    }

    @Override
    public Rectangle getVisibleArea() {
        return area.getVisibleRect();
    }
}
