// Stand-in for the IDE's ScrollingModel.
package com.intellij.openapi.editor;

import java.awt.Rectangle;

public interface ScrollingModel {
    Rectangle getVisibleArea();
}
