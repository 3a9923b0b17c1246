// Stand-in for the IDE's JBLabel.
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
    public JBLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }
}
