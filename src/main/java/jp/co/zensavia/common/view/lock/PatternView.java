/*
 * Draws a 3x3 grid of rings and dots, lets the user trace a pattern across them by touch, and
 * reports the result through PatternListener. Touch input goes from onTouchEvent into handleTouch,
 * which uses selectCellAt, collectCellsBetween and findCellsNear to append cells to selectedCells;
 * onDraw then paints the rings, the line through the selected cells and, optionally, arrows. Cell
 * positions exist only after onSizeChanged builds them from outerRadius, the ring stroke width and
 * the padding, so restoring a pattern and the demonstration both need a prior layout pass.
 * setDrawMode switches colours and, outside NORMAL mode with cells selected, schedules a clear
 * after two seconds. startAnimation replays scripted touch events on a timer, and SavedState
 * carries the pattern text and flags across recreation.
 */
package jp.co.zensavia.common.view.lock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.zensavia.quickaction.lib.R;

// A 3x3 pattern lock view.
public class PatternView extends View {

    // Alpha of the pattern path.
    public static final int PATH_ALPHA = 160;

    /**
     * ringPaint and dotFillPaint draw every cell, the two selected paints draw only selected
     * cells, and pathPaint draws the connecting line; setDrawMode and clearPattern recolour them
     * in place.
     */
    public Paint pathPaint, ringPaint, dotFillPaint, selectedRingPaint, selectedDotPaint;
    public Path patternPath;
    /**
     * Reused for every arrow in onDraw, which resets it before building each transform.
     */
    public Matrix arrowMatrix;
    /**
     * Stays null unless the boolean attribute at index 9 is true; while null, no arrow bitmap is
     * built and no arrows are drawn.
     */
    public Paint arrowPaint;
    /**
     * handleTouch moves currentPoint into previousPoint before each event, so the two always hold
     * the last two touch positions; a non-null currentPoint makes onDraw extend the line to the
     * finger.
     */
    public PointF previousPoint;
    public PointF currentPoint;
    /**
     * Bound to the looper of the thread that constructs the view; both timers post their work
     * through it so the view is changed on that thread.
     */
    public Handler handler;
    /**
     * Ring radius, which is also the hit radius of a cell; it is read only from the attribute at
     * index 5 and must be non-zero before measuring, because onMeasure throws otherwise.
     */
    public float outerRadius;
    /**
     * Dot radius; a value of 0 is replaced by outerRadius / 3 in onSizeChanged.
     */
    public float innerRadius;
    /**
     * cells holds the nine grid cells in row-major order and is rebuilt on every size change;
     * selectedCells holds the traced cells in the order they were reached.
     */
    public ArrayList<Cell> cells, selectedCells;
    public PatternListener listener;
    /**
     * Any mode other than NORMAL shows the pattern even when visiblePattern is false.
     */
    public Lock.DrawMode drawMode;
    /**
     * While true, onTouchEvent returns false; startAnimation sets it and stopAnimation clears it.
     */
    public boolean locked;
    public boolean visiblePattern;
    public boolean useVibration;
    /**
     * Silences vibrate and keeps the animation ticks running; stopAnimation clears it, so ticks
     * already queued become no-ops.
     */
    public boolean animating;
    public Timer animationTimer;
    public Timer drawModeTimer;
    // Set when saving state stops the demonstration, so it restarts once the window is shown again.
    private boolean resumeAnimation;
    /**
     * Position in the demonstration script; negative values count up to 0 as a pause between
     * replays.
     */
    public int animationStep;
    /**
     * A third of the view size, used only to place the arrows in onDraw.
     */
    public float cellWidth;
    public float cellHeight;
    public float horizontalPadding;
    public float verticalPadding;
    /**
     * Set to 1.2 * innerRadius in onSizeChanged; while it is 0, setDrawMode skips rebuilding the
     * arrow bitmap.
     */
    public float arrowSize;
    public Bitmap arrowBitmap;
    /**
     * Pattern text from restored state, kept until the next onSizeChanged applies it to the
     * rebuilt cells.
     */
    public String savedPattern;
    /**
     * Resolved once in the constructor; NORMAL mode uses normalColor and error mode uses
     * errorColor.
     */
    public final int normalColor;
    public final int errorColor;

    public PatternView(Context context) {
        super(context);
        pathPaint = new Paint();
        ringPaint = new Paint();
        dotFillPaint = new Paint();
        selectedRingPaint = new Paint();
        selectedDotPaint = new Paint();
        patternPath = new Path();
        arrowMatrix = new Matrix();
        arrowPaint = null;
        previousPoint = null;
        currentPoint = null;
        handler = new Handler();
        outerRadius = 0;
        innerRadius = 0;
        animationTimer = null;
        drawModeTimer = null;
        cells = new ArrayList<>();
        selectedCells = new ArrayList<>();
        drawMode = Lock.DrawMode.NORMAL;
        locked = false;
        visiblePattern = true;
        useVibration = true;
        animating = false;
        animationStep = 0;
        horizontalPadding = 0;
        verticalPadding = 0;
        // These must be assigned before initFromAttributes, which reads normalColor for the
        // selected and arrow paints.
        normalColor = resolveColor(R.color.yellowGreen);
        errorColor = resolveColor(R.color.errorColor);
        // With no attributes, outerRadius stays 0, so the field has to be set before the view is
        // measured.
        initFromAttributes(null);
    }

    /**
     * Static accessors that the anonymous timer and runnable classes below use to reach this
     * view's state.
     */
    public static PatternListener getListener(PatternView view) {
        return view.listener;
    }

    public static Handler getMainHandler(PatternView view) {
        return view.handler;
    }

    public static boolean isAnimating(PatternView view) {
        return view.animating;
    }

    public static void dispatchTouch(PatternView view, MotionEvent event) {
        view.handleTouch(event);
    }

    // Checks whether the cell is already part of the drawn pattern.
    public final boolean isCellSelected(Cell cell) {
        // Cell.equals compares only row and column, so a cell rebuilt at the same grid position
        // still counts as selected.
        for (Cell selectedCell : selectedCells) {
            if (selectedCell.equals(cell)) {
                return true;
            }
        }
        return false;
    }

    // Draws the arrow head bitmap.
    public final void createArrowBitmap(float strokeWidth) {
        if (arrowPaint == null) {
            return;
        }
        // Builds a triangle with corners (0,0), (k,k) and (0,strokeWidth), where k is strokeWidth
        // scaled twice by the same cosine; it points toward +x, so rotating it by a segment's
        // angle in onDraw aims it at the next cell.
        PointF p1 = new PointF(0, 0);
        PointF p2 = new PointF(
                (float)((double)strokeWidth * Math.cos(0.7853981633974483) * Math.cos(0.7853981633974483)),
                (float)((double)strokeWidth * Math.cos(0.7853981633974483) * Math.cos(0.7853981633974483)));
        PointF p3 = new PointF(0, strokeWidth);
        int bitmapWidth = Math.round(p2.x);
        int bitmapHeight = Math.round(strokeWidth);
        // The bitmap is round(k) wide and round(strokeWidth) high; Bitmap.createBitmap rejects a
        // zero width or height.
        arrowBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(arrowBitmap);
        canvas.drawColor(Color.argb(0, 0, 0, 0));
        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.lineTo(p1.x, p1.y);
        // The triangle takes arrowPaint's colour at this moment, so the bitmap has to be rebuilt
        // whenever that colour changes, which setDrawMode does.
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * Returns null for an empty list; otherwise it joins the cell keys in order, so cells at
     * column 0 row 0 and column 1 row 0 give "(0,0)(1,0)".
     */
    @Nullable
    public final String patternToString(List<Cell> patternCells) {
        if (patternCells.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Cell cell : patternCells) {
            sb.append(cell.toKey());
        }
        return sb.toString();
    }

    // Returns the cell at the given column and row, or null if there is none.
    public Cell getPatternCircle(int column, int row) {
        // Linear scan of the grid, which returns null until onSizeChanged has built the cells.
        for (Cell cell : cells) {
            if (cell.getColumn() == column && cell.getRow() == row) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Null when nothing is selected; used for completion callbacks and saved state.
     */
    public String getPatternString() {
        return patternToString(selectedCells);
    }

    // Resolves a color resource.
    public final int resolveColor(int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(colorResId, null);
        } else {
            return ContextCompat.getColor(getContext(), colorResId);
        }
    }

    // Handles a touch event on the pattern grid.
    public final void handleTouch(MotionEvent event) {
        Cell selectedCell;
        int historySize;
        boolean empty;
        Cell[] addedCells;
        // The shift happens before the switch so every branch can join the previous position to
        // the new one.
        previousPoint = currentPoint;
        currentPoint = new PointF(event.getX(), event.getY());
        // Captured before any cell is added, so notifyPatternStarted fires only on the event that
        // adds the first cell.
        empty = selectedCells.isEmpty();
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press drops the old pattern and cancels any pending error clear, so that
                // timer cannot wipe the pattern being drawn.
                clearPattern();
                if (drawModeTimer != null)
                    drawModeTimer.cancel();
                // Only a cell directly under the finger starts the pattern; a press between cells
                // selects nothing and reports nothing.
                selectedCell = selectCellAt(currentPoint);
                if (selectedCell != null) {
                    notifyPatternStarted();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Picks up cells between the last move and the lift point, then clears both points
                // so onDraw stops drawing the trailing line; completion is reported only when at
                // least one cell was selected.
                collectCellsBetween(currentPoint, previousPoint);
                previousPoint = null;
                currentPoint = null;
                if (selectedCells.size() > 0) {
                    notifyPatternCompleted();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched historical samples are walked in order, each joined to the one before
                // it, so a fast swipe still passes through every cell it crossed.
                historySize = event.getHistorySize();
                PointF historyPoint = previousPoint;
                for (int i = 0; i < historySize; i++) {
                    PointF nextPoint = new PointF(event.getHistoricalX(i), event.getHistoricalY(i));
                    addedCells = collectCellsBetween(nextPoint, historyPoint);
                    if (empty && addedCells.length > 0) {
                        notifyPatternStarted();
                        empty = false;
                    }
                    previousPoint = nextPoint;
                    historyPoint = nextPoint;
                }
                // The final segment runs from the last historical sample to the event's current
                // position.
                addedCells = collectCellsBetween(currentPoint, previousPoint);
                if (empty && addedCells.length > 0) {
                    notifyPatternStarted();
                }
                break;
            // Uses the position of the pointer at the action index. Because control falls into the
            // next case with the same points, the second pass finds no new cells, since the first
            // pass has already selected them.
            case MotionEvent.ACTION_POINTER_DOWN:
                currentPoint = new PointF(event.getX(index), event.getY(index));
                addedCells = collectCellsBetween(currentPoint, previousPoint);
                if (empty && addedCells.length > 0) {
                    notifyPatternStarted();
                }
                // Falls through.
            case MotionEvent.ACTION_POINTER_UP:
                currentPoint = new PointF(event.getX(index), event.getY(index));
                addedCells = collectCellsBetween(currentPoint, previousPoint);
                if (empty && addedCells.length > 0) {
                    notifyPatternStarted();
                }
                break;
        }
        // Redraws after every event, including ones that add no cells, so the trailing line
        // follows the finger.
        invalidate();
    }

    public boolean isUseVibration() {
        return useVibration;
    }

    public boolean isVisiblePattern() {
        return visiblePattern;
    }

    // Adds the cells crossed between two points to the pattern and returns the newly added ones.
    public final Cell[] collectCellsBetween(PointF current, PointF previous) {
        List<Cell> collectedCells = new ArrayList<>();
        // Sorted nearest to the previous point first, which is the order the finger reached them.
        Cell[] foundCells = findCellsNear(current, previous);
        if (foundCells.length == 0) {
            return foundCells;
        }
        // With a pattern in progress, the gap between the last selected cell and the nearest new
        // hit is filled first. Example: last selected at column 0 row 0 and the finger lands on
        // column 2 row 0; the segment between their centres crosses column 1, so columns 1 and 2
        // of row 0 are added in that order here and the loop below skips column 2.
        if (selectedCells.size() != 0) {
            Cell startCell = foundCells[0];
            Cell endCell = selectedCells.get(selectedCells.size() - 1);
            PointF currentPoint = new PointF(startCell.getX(), startCell.getY());
            PointF previousPoint = new PointF(endCell.getX(), endCell.getY());
            Cell[] betweenCells = findCellsNear(currentPoint, previousPoint);
            for (Cell cell : betweenCells) {
                if (!isCellSelected(cell)) {
                    selectedCells.add(cell);
                    vibrate();
                    collectedCells.add(cell);
                }
            }
        }

        for (Cell cell : foundCells) {
            if (!isCellSelected(cell)) {
                selectedCells.add(cell);
                vibrate();
                collectedCells.add(cell);
            }
        }
        // Only cells newly added by this call are returned, in the order they were appended.
        return collectedCells.toArray(new Cell[collectedCells.size()]);
    }

    // Finds unselected cells hit by either point or by the segment between them,
    // sorted by distance from the previous point.
    public final Cell[] findCellsNear(PointF currentPoint, PointF previousPoint) {
        Vector2 patternVector;
        Vector2 centerVector;
        List<Cell> foundCells = new ArrayList<>();
        for (Cell cell : cells) {
            // Cells already in the pattern are never returned, so each call yields only fresh
            // cells.
            if (!isCellSelected(cell)) {
                // An endpoint inside the ring (boundary included) counts as a hit without the
                // segment test.
                if (cell.containsPoint(currentPoint.x, currentPoint.y)) {
                    foundCells.add(cell);
                } else if (cell.containsPoint(previousPoint.x, previousPoint.y)) {
                    foundCells.add(cell);
                } else {
                    // Projects the centre onto the segment: t = (centre - current)·(previous -
                    // current) / |previous - current|². Only 0 ≤ t ≤ 1 with a squared
                    // perpendicular distance below ringRadius² counts. Example: current (0,0),
                    // previous (100,0), centre (50,10), radius 20 give t = 0.5 and squared
                    // distance 100 < 400, so it is a hit. When both points coincide, t becomes NaN
                    // or infinite and the test fails, so only containment can match.
                    Vector2 currentVector = new Vector2(currentPoint.x, currentPoint.y);
                    Vector2 previousVector = new Vector2(previousPoint.x, previousPoint.y);
                    centerVector = new Vector2(cell.x, cell.y);
                    patternVector = previousVector.subtract(currentVector);
                    Vector2 centerVector2 = centerVector.subtract(currentVector);
                    float dot = centerVector2.dot(patternVector) / patternVector.dot(patternVector);
                    if (!((double) dot < 0.0D) && !((double) dot > 1.0D)) {
                        Vector2 targetVector = patternVector.scale(dot);
                        Vector2 projectionVector = centerVector2.subtract(targetVector);
                        if (projectionVector.lengthSquared() < cell.ringRadius * cell.ringRadius) {
                            foundCells.add(cell);
                        }
                    }
                }
            }
        }
        // Squared distance from the previous point orders the hits along the direction of travel.
        Collections.sort(foundCells, new DistanceComparator(previousPoint));
        return foundCells.toArray(new Cell[foundCells.size()]);
    }

    /**
     * Returns the first unselected cell containing the point, or null. Its only caller in this
     * class is the ACTION_DOWN branch, which runs right after clearPattern, so selectedCells is
     * empty and the gap-filling block does not run from there.
     */
    public final Cell selectCellAt(PointF currentPoint) {
        for (Cell cell : cells) {
            if (cell.containsPoint(currentPoint.x, currentPoint.y) && !isCellSelected(cell)) {
                if (selectedCells.size() > 0) {
                    Cell lastCell = selectedCells.get(selectedCells.size() - 1);
                    PointF currentPoint2 = new PointF(cell.getX(), cell.getY());
                    PointF lastCell2 = new PointF(lastCell.getX(), lastCell.getY());
                    Cell[] betweenCells = collectCellsBetween(currentPoint2, lastCell2);
                    for (Cell cell2 : betweenCells) {
                        selectedCells.add(cell2);
                        vibrate();
                    }
                }
                selectedCells.add(cell);
                vibrate();
                return cell;
            }
        }
        return null;
    }

    // Ignores touch input.
    public void lockView() {
        locked = true;
    }

    public final void initFromAttributes(AttributeSet attrs) {
        TypedArray a = null;
        // Attributes are read by index from the styleable array below; every read is skipped when
        // no attribute set was given.
        if (attrs != null) {
            a = getContext().obtainStyledAttributes(attrs, jp.co.zensavia.securebrowserpro.R.styleable.PatternView);
        }
        // Round joins and caps keep corners smooth where the line turns at a cell.
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setAntiAlias(true);
        pathPaint.setAlpha(PATH_ALPHA);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        if (a != null) {
            pathPaint.setColor(a.getColor(7, resolveColor(R.color.yellowGreen)));
            // A width of 0 is later replaced in onSizeChanged by 2 * innerRadius.
            pathPaint.setStrokeWidth(a.getDimension(8, 0));
        } else {
            pathPaint.setColor(resolveColor(R.color.yellowGreen));
        }
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        if (a != null) {
                ringPaint.setColor(a.getColor(4,
                        resolveColor(R.color.lightBlue)));
                // When the attribute is absent, the ring keeps its current stroke width.
                ringPaint.setStrokeWidth(a.getDimension(6,
                        ringPaint.getStrokeWidth()));
                outerRadius = a.getDimension(5, 0);
        } else {
            ringPaint.setColor(resolveColor(R.color.lightBlue));
        }
        dotFillPaint.setStyle(Paint.Style.FILL);
        dotFillPaint.setAntiAlias(true);
        if (a != null) {
            dotFillPaint.setColor(a.getColor(2,
                    resolveColor(R.color.lightBlue)));
            // A missing dot radius stays 0 and is derived from outerRadius in onSizeChanged.
            innerRadius = a.getDimension(3, 0);
        } else {
            dotFillPaint.setColor(resolveColor(R.color.lightBlue));
        }
        // Zero stroke widths on the two selected paints become outerRadius / 8 and innerRadius / 8
        // in onSizeChanged.
        selectedRingPaint.setColor(normalColor);
        selectedRingPaint.setStyle(Paint.Style.STROKE);
        selectedRingPaint.setAntiAlias(true);
        if (a != null) {
            selectedRingPaint.setStrokeWidth(a.getDimension(11, 0));
        }
        selectedDotPaint.setColor(normalColor);
        selectedDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectedDotPaint.setAntiAlias(true);
        if (a != null) {
            selectedDotPaint.setStrokeWidth(a.getDimension(10, 0));
        }
        if (a != null) {
            // Each padding is the gap between neighbouring cells; onSizeChanged adds it once per
            // row or column step.
            horizontalPadding = a.getDimension(1, 0);
            verticalPadding = a.getDimension(0, 0);
        }
        if (a != null ? a.getBoolean(9, false) : false) {
            arrowPaint = new Paint();
            arrowPaint.setColor(normalColor);
            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setAntiAlias(true);
        }
        if (a != null) {
            // Recycled only after the last indexed read.
            a.recycle();
        }
    }

    public final void notifyPatternCompleted() {
        if (listener != null) {
            // Sends the pattern text together with the number of selected cells.
            listener.onPatternCompleted(getPatternString(), selectedCells.size());
        }
    }

    public final void notifyPatternStarted() {
        // Switching back to NORMAL restores the normal colours, so an error display disappears as
        // soon as a new pattern begins.
        setDrawMode(Lock.DrawMode.NORMAL);
        if (listener != null) {
            listener.onPatternStarted();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(0, 0, 0, 0));
        // Draw all cells.
        for (Cell cell : cells) {
            canvas.drawCircle(cell.getX(), cell.getY(), cell.getRingRadius(), ringPaint);
            canvas.drawCircle(cell.getX(), cell.getY(), cell.dotRadius, dotFillPaint);
        }
        // With the pattern hidden, only the bare grid is drawn, and only in NORMAL mode; error
        // mode shows the pattern regardless.
        if (!isVisiblePattern() && drawMode == Lock.DrawMode.NORMAL) {
            return;
        }
        if (!selectedCells.isEmpty()) {
            // The line is rebuilt from the selection on every frame, so it always reflects the
            // current list.
            patternPath.reset();
            Cell firstCell = selectedCells.get(0);
            patternPath.moveTo(firstCell.getX(), firstCell.getY());
            for (int i = 1; i < selectedCells.size(); i++) {
                Cell selectedCell = selectedCells.get(i);
                patternPath.lineTo(selectedCell.getX(), selectedCell.getY());
            }
            // While the finger is down, the line continues from the last cell to the touch point.
            if (currentPoint != null) {
                patternPath.lineTo(currentPoint.x, currentPoint.y);
            }
            canvas.drawPath(patternPath, pathPaint);
        }

        // Selected rings and dots are drawn after the line so they sit on top of it.
        for (Cell selectedCell : selectedCells) {
            canvas.drawCircle(selectedCell.getX(), selectedCell.getY(), selectedCell.ringRadius, selectedRingPaint);
            canvas.drawCircle(selectedCell.getX(), selectedCell.getY(), selectedCell.dotRadius, selectedDotPaint);
        }
        // Draw an arrow from each selected cell towards the next one.
        if (arrowPaint != null && selectedCells.size() > 1) {
            for (int i = 0; i < selectedCells.size() - 1; i++) {
                arrowMatrix.reset();
                Cell cell1 = selectedCells.get(i);
                Cell cell2 = selectedCells.get(i + 1);
                Vector2 nextVector = Vector2.of(cell2.x, cell2.y);
                Vector2 firstVector = Vector2.of(cell1.x, cell1.y);
                Vector2 moveVector = nextVector.subtract(firstVector);
                // atan2 works in screen coordinates where y grows downward, so a next cell
                // directly below gives 90 degrees.
                float degrees = (float) Math.toDegrees(Math.atan2(moveVector.y, moveVector.x));
                // The bitmap is first placed in a cell-sized box, centred vertically, with its tip
                // at outerRadius minus the selected ring stroke to the right of the box centre. It
                // is then rotated about that centre and moved so the box centre lands on cell1.
                // Example: cellWidth 300, outerRadius 60, stroke 7.5 and bitmap width 20 give x =
                // 182.5, putting the tip 52.5 px right of centre.
                arrowMatrix.setTranslate(
                        cellWidth / 2 + outerRadius - selectedRingPaint.getStrokeWidth() - arrowBitmap.getWidth(),
                        cellHeight / 2 - arrowBitmap.getHeight() / 2.0F
                );
                arrowMatrix.postRotate(degrees, cellWidth / 2, cellHeight / 2);
                arrowMatrix.postTranslate(cell1.x - cellWidth / 2, cell1.y - cellHeight / 2);
                canvas.drawBitmap(arrowBitmap, arrowMatrix, arrowPaint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth;
        int viewHeight;
        int parentWidth = MeasureSpec.getMode(widthMeasureSpec);
        int parentHeight = MeasureSpec.getMode(heightMeasureSpec);
        // Sizing depends entirely on outerRadius, so measuring cannot proceed without it.
        if (outerRadius == 0.0f)
            throw new IllegalStateException("THe outer radius of the pattern lock is not set.");
        // Three cells, each 2 * (outerRadius + ring stroke) wide; for example, outerRadius 40 and
        // stroke 4 give 264.
        int windowWidth = (int) (3.0F * 2.0F * (outerRadius + ringPaint.getStrokeWidth()));
        // Only non-EXACTLY dimensions are replaced: the rebuilt spec keeps the parent's mode but
        // carries the grid size plus the two gaps, and super.onMeasure resolves it through View's
        // default sizing.
        if (parentWidth != MeasureSpec.EXACTLY) {
            viewWidth = windowWidth + (int) (horizontalPadding * 2);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, parentWidth);
        }
        if (parentHeight != MeasureSpec.EXACTLY) {
            viewHeight = windowWidth + (int) (verticalPadding * 2);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, parentHeight);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The stored pattern is not applied here; it waits in savedPattern until onSizeChanged has
        // cells to match it against.
        PatternView.SavedState ss = (PatternView.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        savedPattern = ss.pattern;
        visiblePattern = PatternView.SavedState.getVisiblePattern(ss);
        useVibration = PatternView.SavedState.getUseVibration(ss);
        locked = PatternView.SavedState.getLocked(ss);
        // Only the flag is restored; onSizeChanged restarts the demonstration when it is set.
        animating = PatternView.SavedState.getAnimating(ss);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        PatternView.SavedState ss = new PatternView.SavedState(superState);
        // The pattern text is captured before any demonstration is stopped, because stopping
        // clears the selection.
        ss.pattern = getPatternString();
        PatternView.SavedState.setVisiblePattern(ss, visiblePattern);
        PatternView.SavedState.setUseVibration(ss, useVibration);
        PatternView.SavedState.setLocked(ss, locked);
        PatternView.SavedState.setAnimating(ss, animating);
        if (animating) {
            stopAnimation();
            // Set after stopAnimation, because stopAnimation resets this flag to false.
            resumeAnimation = true;
        }
        return ss;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Restarts the demonstration once, on the first visible change after a save stopped it.
        if (visibility == VISIBLE && resumeAnimation) {
            resumeAnimation = false;
            startAnimation();
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (innerRadius == 0.0f) {
            innerRadius = outerRadius / 3.0f;
        }
        // Integer division happens first, so a width of 500 gives 166.
        cellWidth = width / 3;
        cellHeight = height / 3;
        // Side length of one cell's square, e.g. 2 * (40 + 4) = 88.
        float dotDiameter = 2.0F * (outerRadius + ringPaint.getStrokeWidth());
        // The grid plus two gaps; any extra width is split evenly to centre it. Example: width
        // 500, cell 88, padding 20 give 304 and an offset of 98.
        float actualWidth = dotDiameter * 3.0f + horizontalPadding * 2;
        float offsetHorizontal = 0.0f;
        if ((float) width > actualWidth) {
            offsetHorizontal = ((float) width - actualWidth) / 2.0f;
        }
        float actualHeight = dotDiameter * 3.0f + verticalPadding * 2;
        float offsetVertical = 0.0f;
        if ((float) height > actualHeight) {
            offsetVertical = ((float) height - actualHeight) / 2.0f;
        }
        cells.clear();
        for (int row = 0; row < 3; row++) {
            // Centre of row r is (outerRadius + stroke) * (2r + 1) + padding * r + offset; with 44
            // per half cell, padding 20 and offset 98, row 1 sits at 132 + 20 + 98 = 250.
            float y = (outerRadius + ringPaint.getStrokeWidth()) * (row * 2 + 1) + verticalPadding * row + offsetVertical;
            for (int column = 0; column < 3; column++) {
                float x = (outerRadius + ringPaint.getStrokeWidth()) * (column * 2 + 1) + horizontalPadding * column + offsetHorizontal;
                Cell cell = new Cell(x, y, outerRadius, innerRadius, row, column);
                cells.add(cell);
            }
        }
        // Fills in stroke widths that no attribute supplied, now that innerRadius is known.
        if (pathPaint.getStrokeWidth() <= 0.0f) {
            pathPaint.setStrokeWidth(innerRadius * 2);
        }
        if (selectedRingPaint.getStrokeWidth() == 0.0f) {
            selectedRingPaint.setStrokeWidth(outerRadius / 8.0f);
        }
        if (selectedDotPaint.getStrokeWidth() == 0.0f) {
            selectedDotPaint.setStrokeWidth(innerRadius / 8.0f);
        }
        if (arrowPaint != null) {
            // Arrows are sized from the dot radius and rebuilt on each size change.
            arrowSize = 1.2f * innerRadius;
            if (arrowSize > 0.0f) {
                createArrowBitmap(arrowSize);
            }
        }
        // Must follow the cell rebuild, since restorePattern looks cells up by column and row. Any
        // size change replaces the selection with savedPattern, which is null unless state was
        // restored since the last size change, and null clears the selection.
        restorePattern(savedPattern);
        savedPattern = null;
        // After a restore, an unlocked pattern in NORMAL mode is reported as completed again,
        // while one in any other mode is discarded.
        if (!locked && selectedCells.size() > 0) {
            if (drawMode == Lock.DrawMode.NORMAL) {
                notifyPatternCompleted();
            } else {
                clearPattern();
            }
        }
        if (animating) {
            // Safe to start here because the cells it looks up now exist.
            startAnimation();
        }
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    // View's touch handler.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while locked leaves the touch unconsumed, so the view sees no further
        // events of that gesture.
        if (locked) { return false; }
        handleTouch(event);
        return true;
    }

    // Restore a pattern.
    public final void restorePattern(String pattern) {
        // Any existing selection is dropped first; a null pattern therefore leaves the selection
        // empty.
        selectedCells.clear();
        if (pattern == null) {
            return;
        }
        // Splitting "(0,0)(1,0)" on ")" gives "(0,0" and "(1,0"; the leading "(" is stripped and
        // the rest split on "," into column and row. Malformed numbers throw
        // NumberFormatException.
        String[] stringCells = pattern.split("\\)");
        for (String stringCell : stringCells) {
            stringCell = stringCell.substring(1, stringCell.length());
            int column = Integer.parseInt(stringCell.split(",")[0]);
            int row = Integer.parseInt(stringCell.split(",")[1]);
            // Lookup is by position, so the restored entries are the freshly built cell objects;
            // coordinates that match no cell are skipped.
            for (Cell cell : cells) {
                if (cell.getColumn() == column && cell.getRow() == row) {
                    selectedCells.add(cell);
                }
            }
        }
    }

    // Vibrate a device, if the vibration is enabled and no animation is running.
    public final void vibrate() {
        // Demonstration touches stay silent.
        if (animating) {
            return;
        }
        // Any exception from the vibration call is printed and swallowed, so cell selection
        // continues.
        try {
            if (useVibration) {
                Lock.performKeyVibration(getContext());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setDrawMode(Lock.DrawMode drawMode) {
        this.drawMode = drawMode;
        // NORMAL restores the default colours; any other mode recolours only while cells are
        // selected, otherwise it just records the mode.
        if (drawMode == Lock.DrawMode.NORMAL) {
            dotFillPaint.setColor(resolveColor(R.color.lightBlue));
            ringPaint.setColor(resolveColor(R.color.lightBlue));
            selectedRingPaint.setColor(normalColor);
            selectedDotPaint.setColor(normalColor);
            pathPaint.setColor(normalColor);
            if (arrowPaint != null) {
                arrowPaint.setColor(normalColor);
            }
        } else if (selectedCells.size() > 0) {
            dotFillPaint.setColor(errorColor);
            ringPaint.setColor(errorColor);
            selectedRingPaint.setColor(errorColor);
            selectedDotPaint.setColor(errorColor);
            pathPaint.setColor(errorColor);
            if (arrowPaint != null) {
                arrowPaint.setColor(errorColor);
            }
            if (listener != null) {
                // Tells the listener the error display has started; the timer below reports false
                // once it has cleared.
                listener.onDrawModeError(true);
            }
            // Clear the error pattern after two seconds.
            if (drawModeTimer != null) {
                drawModeTimer.cancel();
            }
            // The task cancels its own Timer through this local, which ends that timer's thread
            // even if drawModeTimer has since been replaced.
            final Timer errorTimer = new Timer();
            drawModeTimer = errorTimer;
            drawModeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    errorTimer.cancel();
                    // TimerTask runs on the timer's own thread, so the clear is posted to the
                    // handler. drawMode stays non-NORMAL until the next pattern start resets it.
                    getMainHandler(PatternView.this).post(new Runnable() {
                        @Override
                        public void run() {
                            clearPattern();
                            if (getListener(PatternView.this) != null) {
                                getListener(PatternView.this).onDrawModeError(false);
                            }
                        }
                    });
                }
            }, 2000L);
        }
        if (arrowSize > 0.0f && arrowPaint != null) {
            // Rebuilds the bitmap so its pixels take on the new arrow colour.
            createArrowBitmap(arrowSize);
        }
        invalidate();
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setUseVibration(boolean useVibration) {
        this.useVibration = useVibration;
    }

    public void setVisiblePattern(boolean visiblePattern) {
        this.visiblePattern = visiblePattern;
    }

    // Replays a demonstration pattern in a loop until stopAnimation() is called.
    public void startAnimation() {
        // Locking keeps real touches from mixing with the replayed ones.
        lockView();
        if (animationTimer != null) {
            animationTimer.cancel();
        }
        animationTimer = new Timer();
        List<MotionEvent> events = new ArrayList<>();
        // Call only after layout, because getPatternCircle returns null until onSizeChanged has
        // built the cells.
        Cell[] cells = new PatternView.Cell[]{
                getPatternCircle(0, 0),
                getPatternCircle(1, 0),
                getPatternCircle(1, 1),
                getPatternCircle(1, 2)
        };
        // The script is one ACTION_DOWN (0) on the first cell followed by ACTION_MOVE (2) samples;
        // it has no ACTION_UP, so the demonstration reports a start but never a completion.
        events.add(MotionEvent.obtain(1L, 1L, 0, cells[0].getX(), cells[0].getY(), 0));
        // Each of the three segments gets 20 evenly spaced samples from its start cell toward the
        // next, ending one step short; cells 300 px apart give 15 px steps, with the last sample
        // at 285.
        for (int i = 0; i < 3; i++) {
            float cellXOffset = (cells[i + 1].getX() - cells[i].getX()) / 20.0f;
            float cellYOffset = (cells[i + 1].getY() - cells[i].getY()) / 20.0f;
            for (int j = 0; j < 20; j++) {
                events.add(MotionEvent.obtain(1L, 1L, 2,
                        cells[i].getX() + (float) j * cellXOffset,
                        cells[i].getY() + (float) j * cellYOffset, 0));
            }
        }
        animating = true;
        animationStep = 0;
        // The script holds 61 events, so endPause is 81. At 33 ms per tick, steps 0 to 60 replay,
        // 61 to 80 hold the finished pattern, 81 clears it, the next tick sets -20, and twenty
        // more ticks count back to 0 before the replay starts over.
        final int endPause = events.size() + 20;
        animationTimer.schedule(new TimerTask() {
            public void run() {
                getMainHandler(PatternView.this).post(new Runnable() {
                    public void run() {
                        // Ticks posted before stopAnimation find the flag cleared and do nothing.
                        if (!isAnimating(PatternView.this)) {
                            return;
                        }
                        if (PatternView.this.animationStep < 0) {
                            PatternView patternView = PatternView.this;
                            patternView.animationStep++;
                        } else if (PatternView.this.animationStep < events.size()) {
                            PatternView.dispatchTouch(PatternView.this,
                                    events.get(PatternView.this.animationStep));
                            PatternView.this.animationStep++;
                        } else if (PatternView.this.animationStep < endPause) {
                            PatternView.this.animationStep++;
                        } else if (PatternView.this.animationStep == endPause) {
                            PatternView.this.animationStep++;
                            PatternView.this.clearPattern();
                        } else {
                            PatternView.this.animationStep = -20;
                        }
                    }
                });
            }
        }, 0L, 33L);
    }

    public void stopAnimation() {
        // Leaves the view unlocked and the selection empty, whatever locked was before the call.
        animating = false;
        resumeAnimation = false;
        if (animationTimer != null) {
            animationTimer.cancel();
        }
        clearPattern();
        unLockView();
    }

    public void unLockView() {
        locked = false;
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint = new Paint();
        ringPaint = new Paint();
        dotFillPaint = new Paint();
        selectedRingPaint = new Paint();
        selectedDotPaint = new Paint();
        patternPath = new Path();
        arrowMatrix = new Matrix();
        arrowPaint = null;
        previousPoint = null;
        currentPoint = null;
        handler = new Handler();
        outerRadius = 0;
        innerRadius = 0;
        animationTimer = null;
        drawModeTimer = null;
        cells = new ArrayList<>();
        selectedCells = new ArrayList<>();
        drawMode = Lock.DrawMode.NORMAL;
        locked = false;
        visiblePattern = true;
        useVibration = true;
        animating = false;
        animationStep = 0;
        horizontalPadding = 0;
        verticalPadding = 0;
        normalColor = resolveColor(R.color.yellowGreen);
        errorColor = resolveColor(R.color.errorColor);
        initFromAttributes(attrs);
    }

    public PatternView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pathPaint = new Paint();
        ringPaint = new Paint();
        dotFillPaint = new Paint();
        selectedRingPaint = new Paint();
        selectedDotPaint = new Paint();
        patternPath = new Path();
        arrowMatrix = new Matrix();
        arrowPaint = null;
        previousPoint = null;
        currentPoint = null;
        handler = new Handler();
        outerRadius = 0;
        innerRadius = 0;
        animationTimer = null;
        drawModeTimer = null;
        cells = new ArrayList<>();
        selectedCells = new ArrayList<>();
        drawMode = Lock.DrawMode.NORMAL;
        locked = false;
        visiblePattern = true;
        useVibration = true;
        animating = false;
        animationStep = 0;
        horizontalPadding = 0;
        verticalPadding = 0;
        normalColor = resolveColor(R.color.yellowGreen);
        errorColor = resolveColor(R.color.errorColor);
        initFromAttributes(attrs);
    }

    // This constructor does not apply the view's attributes.
    @TargetApi(21)
    public PatternView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int ignoredFirst, int ignoredSecond) {
        // The four-argument View constructor this calls requires API 21.
        super(context, attrs, defStyleAttr, defStyleRes);
        pathPaint = new Paint();
        ringPaint = new Paint();
        dotFillPaint = new Paint();
        selectedRingPaint = new Paint();
        selectedDotPaint = new Paint();
        patternPath = new Path();
        arrowMatrix = new Matrix();
        arrowPaint = null;
        previousPoint = null;
        currentPoint = null;
        handler = new Handler();
        outerRadius = 0;
        innerRadius = 0;
        animationTimer = null;
        drawModeTimer = null;
        cells = new ArrayList<>();
        selectedCells = new ArrayList<>();
        drawMode = Lock.DrawMode.NORMAL;
        locked = false;
        visiblePattern = true;
        useVibration = true;
        animating = false;
        animationStep = 0;
        horizontalPadding = 0;
        verticalPadding = 0;
        normalColor = resolveColor(R.color.yellowGreen);
        errorColor = resolveColor(R.color.errorColor);
    }

    // Clean up a pattern.
    public void clearPattern() {
        // Only the ring and dot colours are reset; the selected and line paints keep their
        // colours, and drawMode is left unchanged.
        selectedCells.clear();
        ringPaint.setColor(resolveColor(R.color.lightBlue));
        dotFillPaint.setColor(resolveColor(R.color.lightBlue));
        invalidate();
    }

    /**
     * One grid cell: its centre in view pixels, ring and dot radii, and a row and column from 0 to
     * 2.
     */
    public static class Cell {
        public float x;
        public float y;
        public float ringRadius;
        public float dotRadius;
        public int row;
        public int column;

        public int getColumn() {
            return column;
        }

        /**
         * Column comes first, so the cell at row 2, column 1 gives "(1,2)", the format
         * restorePattern parses back.
         */
        public String toKey() {
            return String.format("(%s,%s)", column, row);
        }

        public float getRingRadius() {
            return ringRadius;
        }

        public int getRow() {
            return row;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public boolean containsPoint(float x, float y) {
            // Squared distance avoids a square root; the boundary counts as inside, so with radius
            // 10 a point exactly 10 away is contained.
            float d2 = (x - this.x) * (x - this.x) + (y - this.y) * (y - this.y);
            return !(d2 > ringRadius * ringRadius);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Cell)) {
                return false;
            }
            Cell other = (Cell) obj;
            return this.getRow() == other.getRow() && this.getColumn() == other.getColumn();
        }

        public Cell(float x1, float y1, float r1, float r2, int row, int column) {
            x = x1;
            y = y1;
            ringRadius = r1;
            dotRadius = r2;
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Orders cells by squared distance from origin, nearest first; equal distances compare as 0.
     */
    public static class DistanceComparator implements Comparator<Cell> {
        public PointF origin;

        public DistanceComparator(PointF origin) {
            this.origin = origin;
        }

        @Override
        public int compare(Cell cell1, Cell cell2) {
            float x1 = cell1.x;
            float y1 = cell1.y;
            float x2 = cell2.x;
            float y2 = cell2.y;
            float d1 = (x1 - origin.x) * (x1 - origin.x) + (y1 - origin.y) * (y1 - origin.y);
            float d2 = (x2 - origin.x) * (x2 - origin.x) + (y2 - origin.y) * (y2 - origin.y);
            float val = d1 - d2;
            if (val > 0.0f) {
                return 1;
            } else {
                return val < 0.0f ? -1 : 0;
            }
        }
    }

    /**
     * Minimal 2D vector; scale and subtract return new instances and leave the receiver unchanged.
     */
    public static class Vector2 {
        public float x;
        public float y;

        public Vector2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float dot(Vector2 v) {
            return this.x * v.x + this.y * v.y;
        }

        public float lengthSquared() {
            return this.x * this.x + this.y * this.y;
        }

        public PatternView.Vector2 scale(float s) {
            return new PatternView.Vector2(this.x * s, this.y * s);
        }

        public PatternView.Vector2 subtract(PatternView.Vector2 v) {
            return new PatternView.Vector2(this.x - v.x, this.y - v.y);
        }

        public static PatternView.Vector2 create(float x, float y) {
            return new PatternView.Vector2(x, y);
        }

        public static PatternView.Vector2 of(float x, float y) {
            return PatternView.Vector2.create(x, y);
        }
    }

    /**
     * onDrawModeError receives true when an error display starts and false once the timer has
     * cleared it.
     */
    public interface PatternListener {
        void onPatternCompleted(String pattern, int size);

        void onPatternStarted();

        void onDrawModeError(boolean isError);
    }

    public static class SavedState extends BaseSavedState {

        public String pattern;
        public boolean visiblePattern;
        public boolean useVibration;
        public boolean locked;
        public boolean animating;

        public static boolean getVisiblePattern(PatternView.SavedState state) {
            return state.visiblePattern;
        }

        /**
         * Each static setter stores the value and returns it unchanged.
         */
        public static boolean setVisiblePattern(PatternView.SavedState state, boolean value) {
            state.visiblePattern = value;
            return value;
        }

        public static boolean getUseVibration(PatternView.SavedState state) {
            return state.useVibration;
        }

        public static boolean setUseVibration(PatternView.SavedState state, boolean value) {
            state.useVibration = value;
            return value;
        }

        public static boolean getLocked(PatternView.SavedState state) {
            return state.locked;
        }

        public static boolean setLocked(PatternView.SavedState state, boolean value) {
            state.locked = value;
            return value;
        }

        public static boolean getAnimating(PatternView.SavedState state) {
            return state.animating;
        }

        public static boolean setAnimating(PatternView.SavedState state, boolean value) {
            state.animating = value;
            return value;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Field order here must match the read order in the Parcel constructor below.
            super.writeToParcel(out, flags);
            out.writeString(this.pattern);
            out.writeValue(this.visiblePattern);
            out.writeValue(this.useVibration);
            out.writeValue(this.locked);
            out.writeValue(this.animating);
        }

        public SavedState(Parcel options) {
            super(options);
            this.pattern = options.readString();
            // readValue returns a boxed Boolean that is unboxed into the field, in the same order
            // writeToParcel wrote it.
            this.visiblePattern = ((Boolean) options.readValue(this.getClass().getClassLoader()));
            this.useVibration = ((Boolean) options.readValue(this.getClass().getClassLoader()));
            this.locked = ((Boolean) options.readValue(this.getClass().getClassLoader()));
            this.animating = ((Boolean) options.readValue(this.getClass().getClassLoader()));
        }

        /**
         * Parcelable requires this creator so the framework can rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<PatternView.SavedState> CREATOR
                = new Parcelable.Creator<PatternView.SavedState>() {
            @Override
            public PatternView.SavedState createFromParcel(Parcel options) {
                return new PatternView.SavedState(options);
            }

            @Override
            public PatternView.SavedState[] newArray(int size) {
                return new PatternView.SavedState[size];
            }
        };

        /**
         * Used by onSaveInstanceState to wrap the state View itself saved.
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }
    }
}
