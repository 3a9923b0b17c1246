// Stand-in for the IDE's SelectionModel.
package com.intellij.openapi.editor;

public interface SelectionModel {
    String getSelectedText();

    int getSelectionStart();

    int getSelectionEnd();
}
