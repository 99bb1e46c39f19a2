package com.velletix.internal.widget;

import com.velletix.internal.PatternCell;

import java.util.List;

public class PatternUtils {

    // One digit per cell, row * 3 + column, in the order drawn: the top row from left to right is "012".
    public static String patternToString(List<PatternCell> pattern) {
        if (pattern == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (PatternCell cell : pattern) {
            builder.append(cell.row * 3 + cell.column);
        }
        return builder.toString();
    }
}
