// Stand-in for the IDE's MarkupModelEx.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.MarkupModel;

public interface MarkupModelEx extends MarkupModel {
}
