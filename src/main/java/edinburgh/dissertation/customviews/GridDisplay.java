/*
 * Draws a grid of evenly spaced lines inside the view's padding and lets the user pick a point on
 * it by touch. A touch stores the point as two percentages of the padded area, from 0 to 100. It
 * then redraws the view and passes the percentages to every registered listener. onDraw turns the
 * stored percentages back into pixels and draws a crosshair and ring marker over the grid. Line
 * counts, colours and line width come from XML attributes or the setters, and each setter triggers
 * a redraw.
 */
package edinburgh.dissertation.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import edinburgh.dissertation.R;

import java.util.ArrayList;

public class GridDisplay extends View {

    /**
     * Called in insertion order after each touch; a listener added twice is called twice, and
     * remove drops only one occurrence.
     */
    private final ArrayList<OnGridPositionChangedListener> onGridPositionChangedListeners = new ArrayList<>();
    /**
     * One Paint is reused through each onDraw pass and restyled step by step, so each drawing step
     * inherits whatever style the previous step left.
     */
    private final Paint paint = new Paint();
    private final Rect clippingRect = new Rect();

    private int primaryColor = getResources().getColor(android.R.color.black);
    private int secondaryColor = getResources().getColor(android.R.color.holo_blue_light);
    private int lineWidth = 2;
    private int horizontalLines = 2;
    private int verticalLines = 2;
    /**
     * -1 means no touch has happened yet; onDraw draws the marker only once both values are above
     * -1, and a touch stores values from 0 to 100.
     */
    private float horizontalPosition = -1.0f;
    private float verticalPosition = -1.0f;

    public GridDisplay(final Context context) {
        this(context, null);
    }

    public GridDisplay(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.gridDisplayStyle);
    }

    public GridDisplay(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * defStyleAttr goes to the superclass, but defStyleRes is used only for the attribute lookup
     * below.
     */
    public GridDisplay(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr);

        applyAttributeSet(attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributeSet(final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.GridDisplay,
                defStyleAttr, defStyleRes);

        try {
            setPrimaryColor(styledAttrs.getColor(R.styleable.GridDisplay_primaryColor,
                    primaryColor));
            setSecondaryColor(styledAttrs.getColor(R.styleable.GridDisplay_secondaryColor,
                    secondaryColor));
            setLineWidth(styledAttrs.getInteger(R.styleable.GridDisplay_lineWidth, lineWidth));
            // The field still holds 2 here, so Math.max stops an attribute value such as 1 from
            // lowering the count; the setter applies the same floor.
            setHorizontalLines(Math.max(horizontalLines, styledAttrs.getInteger(R.styleable.GridDisplay_horizontalLines, horizontalLines)));
            setVerticalLines(Math.max(verticalLines, styledAttrs.getInteger(R.styleable.GridDisplay_verticalLines, verticalLines)));
        } finally {
            styledAttrs.recycle();
        }
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
        invalidate();
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
        invalidate();
    }

    public void setLineWidth(int lineWidth) {
        // Widths of 0 or below become 1 px.
        this.lineWidth = Math.max(1, lineWidth);
        invalidate();
    }

    public void setHorizontalLines(int horizontalLines) {
        // At least two lines are kept because onDraw divides the height by the count minus one; 0
        // or 1 becomes 2.
        this.horizontalLines = Math.max(horizontalLines, 2);
        invalidate();
    }

    public void setVerticalLines(int verticalLines) {
        this.verticalLines = Math.max(verticalLines, 2);
        invalidate();
    }

    public float getHorizontalPosition() {
        return horizontalPosition;
    }

    public float getVerticalPosition() {
        return verticalPosition;
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent motionEvent) {
        // Only pointer index 0 is read, so any extra fingers in a multitouch gesture are ignored.
        final MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();

        motionEvent.getPointerCoords(0, pointerCoords);

        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();

        // The touch is clamped to the padded area, then scaled to a percentage; e.g. paddingLeft
        // 10, width 200, x 110 gives (110 - 10) / 200 * 100 = 50, and x -5 clamps to 10 and gives
        // 0.
        horizontalPosition = (Math.min(Math.max(getPaddingLeft(), pointerCoords.x),
                getPaddingLeft() + width) - getPaddingLeft()) / (float)width * 100.0f;

        verticalPosition = (Math.min(Math.max(getPaddingTop(), pointerCoords.y),
                getPaddingTop() + height) - getPaddingTop()) / (float)height * 100.0f;

        // Redraw first so the marker follows the finger, then report the new percentages.
        invalidate();

        for(final OnGridPositionChangedListener listener : onGridPositionChangedListeners) {
            listener.onGridPositionChanged(horizontalPosition, verticalPosition);
        }

        // Returning true for every event, including ACTION_DOWN, keeps the gesture's later move
        // and up events coming here, so dragging moves the marker continuously.
        return true;
    }

    @Override
    protected void onDraw(@NonNull final Canvas canvas) {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();

        clippingRect.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

        // Clipping keeps the white background, the grid and the 75 px marker arms inside the
        // padded area.
        canvas.clipRect(clippingRect);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(clippingRect, paint);

        // reset drops the white fill style so the grid lines use the configured colour and stroke
        // width.
        paint.reset();
        paint.setColor(primaryColor);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);

        // Vertical lines are counted by verticalLines but spaced across the width; integer
        // division can leave the last line short of the right edge, e.g. width 100 and 4 lines
        // gives spacing 33 and lines at 0, 33, 66 and 99.
        int horizontalSpacing = width / (verticalLines - 1);

        for(int i = 0, n = verticalLines; i < n; ++i) {
            canvas.drawLine(horizontalSpacing * i + getPaddingLeft(), getPaddingTop(),
                    horizontalSpacing * i + getPaddingLeft(), getPaddingTop() + height, paint);
        }

        // The same truncation applies to the horizontal lines, which are spaced down the height.
        int verticalSpacing = height / (horizontalLines - 1);

        for(int i = 0, n = horizontalLines; i < n; ++i) {
            canvas.drawLine(getPaddingLeft(), verticalSpacing * i + getPaddingTop(),
                    getPaddingLeft() + width, verticalSpacing * i + getPaddingTop(), paint);
        }

        if(horizontalPosition > -1.0f && verticalPosition > -1.0f) {
            final float horizontalCoord = (horizontalPosition / 100.0f) * (float)width + (float)getPaddingLeft();
            final float verticalCoord = (verticalPosition / 100.0f) * (float)height + (float)getPaddingTop();

            paint.setColor(secondaryColor);
            // The paint keeps the STROKE style set for the grid, so the circle below is drawn as a
            // 10 px ring, not a filled disc.
            paint.setStrokeWidth(3.0f);

            canvas.drawLine(horizontalCoord - 75.0f, verticalCoord, horizontalCoord + 75.0f, verticalCoord, paint);
            canvas.drawLine(horizontalCoord, verticalCoord - 75.0f, horizontalCoord, verticalCoord + 75.0f, paint);

            paint.setStrokeWidth(10.0f);

            canvas.drawCircle(horizontalCoord, verticalCoord, 50.0f, paint);
        }
    }

    public void addOnGridSelectionChangedListener(final OnGridPositionChangedListener listener) {
        onGridPositionChangedListeners.add(listener);
    }

    public void removeOnGridSelectionChangedListener(final OnGridPositionChangedListener listener) {
        onGridPositionChangedListeners.remove(listener);
    }

    public interface OnGridPositionChangedListener {
        public void onGridPositionChanged(final float horizontalPosition, final float verticalPosition);
    }
}
