// Stand-in for the IDE's JBColor: the theme is bright when the look and feel's panels are.
package com.intellij.ui;

import java.awt.Color;

import javax.swing.UIManager;

public class JBColor {
    public static boolean isBright() {
        Color background = UIManager.getColor("Panel.background");
        return background == null
                || background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114 > 128_000;
    }
}
