// Stand-in for the IDE's MarkupModel.
package com.intellij.openapi.editor.markup;

public interface MarkupModel {
    RangeHighlighter[] getAllHighlighters();
}
