/*
 * Turns touches into an ordered list of grid cells and reports it to an OnPatternListener. A down
 * touch clears the list and starts a stroke, each move adds the cell under the finger if it is
 * near that cell's centre and not yet chosen, and lifting the finger hands a copy of the list to
 * the listener while the cells stay shown. onDraw reads the same list and the last finger
 * position, which is why every touch ends with invalidate().
 */
package com.velletix.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velletix.internal.PatternCell;

import java.util.ArrayList;
import java.util.List;

// The 3x3 grid on which the unlock pattern is drawn.
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternDetected(List<PatternCell> pattern);

        void onPatternCleared();
    }

    /**
     * Cells in the order they were entered; no cell appears twice, because addCellAt checks
     * isChosen first.
     */
    private List<PatternCell> pattern = new ArrayList<PatternCell>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean practiceMode;
    private boolean inProgress;
    /**
     * Last touch position, used only for the live line from the last cell to the finger in
     * practice mode.
     */
    private float fingerX, fingerY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Line width of 6 dp, so a density of 2 gives 12 pixels; the dots are drawn filled, so
        // only the practice-mode lines depend on it.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    // Also draws the lines of the path as the finger goes.
    public void setPracticeMode(boolean practiceMode) {
        this.practiceMode = practiceMode;
        invalidate();
    }

    public boolean hasPattern() {
        return !pattern.isEmpty();
    }

    // True while the finger is still drawing.
    public boolean isInProgress() {
        return inProgress;
    }

    public void clearPattern() {
        pattern.clear();
        if (listener != null) {
            listener.onPatternCleared();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The listener hears onPatternCleared before the new stroke, then onPatternStart once
            // the first cell is added.
            clearPattern();
            inProgress = true;
            addCellAt(fingerX, fingerY);
            break;
        case MotionEvent.ACTION_MOVE:
            addCellAt(fingerX, fingerY);
            break;
        case MotionEvent.ACTION_UP:
            inProgress = false;
            // The cells stay on the grid until clearPattern().
            if (hasPattern() && listener != null) {
                // A copy is passed, so a later clear or stroke does not change the list the
                // listener holds.
                listener.onPatternDetected(new ArrayList<PatternCell>(pattern));
            }
            // Other actions, such as a cancel, only move the finger position and redraw.
            break;
        }
        invalidate();
        return true;
    }

    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
        // Cell index by dividing by a third of the view: on a 300-pixel-wide view x = 250 gives
        // column (int) (250 / 100) = 2; a position just below 0 truncates to 0 but fails the
        // distance check below.
        int row = (int) (y / cellHeight), column = (int) (x / cellWidth);
        // Only near a cell's centre, so that a diagonal does not catch the corners of its neighbours.
        if (row < 0 || row > 2 || column < 0 || column > 2 || isChosen(row, column)
                || Math.hypot(x - (column + .5f) * cellWidth, y - (row + .5f) * cellHeight) > Math.min(cellWidth, cellHeight) / 3) {
            // On 100 by 100 cells the limit is 33.3 pixels, so a touch 30 pixels from the centre
            // counts and one 34 pixels away does not.
            return;
        }
        pattern.add(new PatternCell(row, column));
        // Fires when the first cell of a stroke is added, which can be on a later move if the down
        // touch missed every centre.
        if (pattern.size() == 1 && listener != null) {
            listener.onPatternStart();
        }
    }

    /**
     * A linear scan over at most nine cells.
     */
    private boolean isChosen(int row, int column) {
        for (PatternCell cell : pattern) {
            if (cell.row == row && cell.column == column) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
        // A tenth of the smaller cell side; chosen cells are drawn at twice this, so 100-pixel
        // cells give dots of 10 and 20 pixels.
        float radius = Math.min(cellWidth, cellHeight) / 10;
        // Lines are drawn before the dots so the dots sit on top of them.
        if (practiceMode) {
            paint.setColor(0xAAFFFFFF);
            for (int i = 1; i < pattern.size(); i++) {
                PatternCell from = pattern.get(i - 1), to = pattern.get(i);
                canvas.drawLine((from.column + .5f) * cellWidth, (from.row + .5f) * cellHeight,
                        (to.column + .5f) * cellWidth, (to.row + .5f) * cellHeight, paint);
            }
            // The live line to the finger is shown only while the finger is down.
            if (inProgress && hasPattern()) {
                PatternCell last = pattern.get(pattern.size() - 1);
                canvas.drawLine((last.column + .5f) * cellWidth, (last.row + .5f) * cellHeight, fingerX, fingerY, paint);
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean chosen = isChosen(row, column);
                paint.setColor(chosen ? 0xFFE53935 : Color.WHITE);
                canvas.drawCircle((column + .5f) * cellWidth, (row + .5f) * cellHeight, chosen ? radius * 2 : radius, paint);
            }
        }
    }
}
