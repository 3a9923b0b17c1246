// Stand-in for the IDE's HighlightSeverity: severities ordered by their rank.
package com.intellij.lang.annotation;

public class HighlightSeverity implements Comparable<HighlightSeverity> {
    /**
     * Only three of the IDE's severities exist here, and their names and ranks match the IDE's.
     */
    public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
    public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
    public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

    private final String name;
    private final int value;

    public HighlightSeverity(String name, int value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public int compareTo(HighlightSeverity other) {
        return Integer.compare(value, other.value);
    }

    @Override
    public String toString() {
        return name;
    }
}
