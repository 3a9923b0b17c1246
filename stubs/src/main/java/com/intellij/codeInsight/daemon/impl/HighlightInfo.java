// Stand-in for the IDE's HighlightInfo: what an analysis found in a range of a document.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.markup.RangeHighlighter;

public class HighlightInfo {
    private final HighlightSeverity severity;
    private final int startOffset;
    private final int endOffset;
    private final String description;

    /**
     * This stub builds the info straight from four values, while the IDE's HighlightInfo is made
     * through its builder.
     */
    public HighlightInfo(HighlightSeverity severity, int startOffset, int endOffset, String description) {
        this.severity = severity;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.description = description;
    }

    public static HighlightInfo fromRangeHighlighter(RangeHighlighter highlighter) {
        return highlighter.getErrorStripeTooltip() instanceof HighlightInfo info ? info : null;
    }

    public HighlightSeverity getSeverity() {
        return severity;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getDescription() {
        return description;
    }

    /** The stand-in's only analysis is the compiler, which is no inspection. */
    public String getInspectionToolId() {
        return null;
    }
}
