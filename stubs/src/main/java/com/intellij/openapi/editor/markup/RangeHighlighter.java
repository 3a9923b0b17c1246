// Stand-in for the IDE's RangeHighlighter: a mark on a document that carries what was found there.
package com.intellij.openapi.editor.markup;

public class RangeHighlighter {
    private final Object tooltip;

    public RangeHighlighter(Object tooltip) {
        this.tooltip = tooltip;
    }

    public Object getErrorStripeTooltip() {
        return tooltip;
    }
}
