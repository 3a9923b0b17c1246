// Stand-in for the IDE's DiffRequestPanel: a request's two sides side by side under their titles.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DiffRequestPanel {
    private final JPanel component = new JPanel(new GridLayout(1, 2, 8, 0));

    public void setRequest(DiffRequest request) {
        component.removeAll();
        // The two texts are shown as plain read-only areas, with none of the IDE's change
        // highlighting, and any other kind of request leaves the panel empty.
        if (request instanceof SimpleDiffRequest simple)
            for (int i = 0; i < 2; i++) {
                JTextArea text = new JTextArea(simple.getContents().get(i).getText());
                text.setEditable(false);
                JScrollPane side = new JScrollPane(text);
                side.setBorder(BorderFactory.createTitledBorder(simple.getContentTitles().get(i)));
                component.add(side);
            }
        component.revalidate();
    }

    public JComponent getComponent() {
        return component;
    }
}
