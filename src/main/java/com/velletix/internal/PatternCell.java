package com.velletix.internal;

// One cell of the 3x3 pattern grid.
public class PatternCell {
    public final int row;
    public final int column;

    public PatternCell(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
