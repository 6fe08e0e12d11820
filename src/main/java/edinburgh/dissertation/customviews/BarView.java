/*
 * A slider that draws one bar split into evenly spaced categories, with a filled cursor marking
 * the current one. The bar is vertical when the device is in portrait and horizontal otherwise.
 * onMeasure copies the device orientation into a field that the bar-edge getters, onTouchEvent and
 * onDraw all branch on, so the first measure pass decides the axis. A touch is snapped to the
 * nearest category, stored in position and passed to every registered listener, and onDraw turns
 * position back into a coordinate. In the positive/negative style position is signed around the
 * bar's centre, and optional drawables can mark the two ends.
 */
package edinburgh.dissertation.customviews;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import edinburgh.dissertation.R;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class BarView extends View {

    /**
     * Listeners are called in the order they were added; the list accepts the same listener twice,
     * and it is then called twice.
     */
    private final ArrayList<OnBarPositionChangedListener> onBarPositionChangedListeners = new ArrayList<>();
    private final Paint paint = new Paint();
    private final Rect clippingRect = new Rect();

    /**
     * cursorWidth is the body's extent along the bar and cursorRectHeight its extent across it;
     * cursorHeight adds the pointed tip, so the tip sticks out 20 px past the body.
     */
    private final int cursorWidth = 50, cursorHeight = 80, cursorRectHeight = 60; // in pixels
    /**
     * Reused across draws, so onDraw resets it before building each cursor.
     */
    private final Path cursorPath = new Path();

    private int primaryColor = getResources().getColor(android.R.color.holo_blue_light);

    private boolean isPosNegStyle = false;
    /**
     * 0 means unset: getCategories then reports 201 in the positive/negative style and 100
     * otherwise, so the default follows the style even if the style changes later.
     */
    private int categories = 0;

    private Drawable positiveDrawable = null, negativeDrawable = null;

    /**
     * In the plain style this is the category index, from 0 at the bottom or left end. In the
     * positive/negative style it is signed around zero, and with an even count zero is skipped, so
     * 4 categories give -2, -1, 1, 2.
     */
    private float position = 0f;

    // Used internally to determine current orientation
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * 100 dp and 8 dp converted to pixels for this screen's density; they set each drawable's size
     * and the gap between a drawable and the bar's end.
     */
    private final int drawableDimension = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 100f, getContext().getResources().getDisplayMetrics());
    private final int drawablePadding = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, getContext().getResources().getDisplayMetrics());


    public BarView(final Context context) {
        this(context, null);
    }

    public BarView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.barViewStyle);
    }

    public BarView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public BarView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle);
        applyAttributeSet(attrs, defStyle, defStyleRes);
    }

    /**
     * An absent attribute keeps the current field value as its default, and absent graphics set
     * null. For categories the default 0 fails validCategories, so the count stays unset.
     */
    private void applyAttributeSet(final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        final TypedArray styledAttrs = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.BarView,
                defStyle,
                defStyleRes
        );
        try {
            setPrimaryColor(styledAttrs.getColor(R.styleable.BarView_primaryColor, primaryColor));
            // The style comes first, because setCategories reads it.
            setIsPosNegStyle(styledAttrs.getBoolean(R.styleable.BarView_isPosNegStyle, isPosNegStyle));
            setCategories(styledAttrs.getInt(R.styleable.BarView_categories, categories));
            setPositiveGraphic(styledAttrs.getDrawable(R.styleable.BarView_positiveGraphic));
            setNegativeGraphic(styledAttrs.getDrawable(R.styleable.BarView_negativeGraphic));
        } finally {
            // The TypedArray is recycled even if a setter throws.
            styledAttrs.recycle();
        }
    }

    public void setPrimaryColor(final int primaryColor) {
        this.primaryColor = primaryColor;
        invalidate();
    }

    /**
     * At least two categories are needed, because the step between categories divides the bar
     * length by getCategories() - 1.
     */
    private boolean validCategories(final int categories) {
        return categories > 1;
    }

    public int getCategories() {
        return categories == 0 ? (isPosNegStyle ? 201 : 100) : categories;
    }

    /**
     * Counts of 1 or less are ignored and the previous count is kept. In the positive/negative
     * style an even count has no zero category (see position), so a position of 0 is moved to 1.
     */
    public void setCategories(final int categories) {
        if (validCategories(categories)) {
            this.categories = categories;
            if (isPosNegStyle && categories % 2 == 0 && position == 0f) { // Previous default is now not default + 1
                this.position = 1f;
            }
            invalidate();
        }
    }

    public boolean getIsPosNegStyle() {
        return isPosNegStyle;
    }

    /**
     * Must be set before setCategories for that call's even-count check to see it; changing it
     * later does not change the stored position.
     */
    public void setIsPosNegStyle(final boolean isPosNegStyle) {
        this.isPosNegStyle = isPosNegStyle;
        invalidate();
    }

    public void setPositiveGraphic(final Drawable drawable) {
        this.positiveDrawable = drawable;
        invalidate();
    }

    /**
     * Wraps the bitmap in a BitmapDrawable built with this view's resources; null clears the
     * graphic.
     */
    public void setPositiveGraphic(final Bitmap bitmap) {
        if (bitmap != null) {
            setPositiveGraphic(new BitmapDrawable(getResources(), bitmap));
        } else {
            setPositiveGraphic((Drawable) null);
        }
    }

    public void setNegativeGraphic(final Drawable drawable) {
        this.negativeDrawable = drawable;
        invalidate();
    }

    public void setNegativeGraphic(final Bitmap bitmap) {
        if (bitmap != null) {
            setNegativeGraphic(new BitmapDrawable(getResources(), bitmap));
        } else {
            setNegativeGraphic((Drawable) null);
        }
    }

    public float getPosition() {
        return position;
    }

    /**
     * Expects a value on the scale described at the position field; it shows when the view next
     * draws.
     */
    public void setPosition(final float position) {
        this.position = position;
    }

    /**
     * Either drawable being set reserves room at both ends, so the bar stays centred with only one
     * graphic.
     */
    private boolean hasPosNegGraphics() {
        return positiveDrawable != null || negativeDrawable != null;
    }

    /**
     * The four edges bound the segment that categories are spread over; only the edges along the
     * bar's axis are inset. onTouchEvent and onDraw both use them, so a touch and the drawn cursor
     * agree.
     */
    public float getBarLeft() {
        final float barLeft;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            barLeft = getPaddingLeft();

        } else {
            // Half a cursor width, so a cursor centred on either end stays inside the padded area
            // that onDraw clips to. When any graphic is set, room for a drawable and its gap is
            // reserved at both ends.
            barLeft = (getPaddingLeft() + cursorWidth / 2) + (hasPosNegGraphics() ? (drawableDimension + drawablePadding) : 0);
        }

        return barLeft;
    }

    public float getBarTop() {
        final float barTop;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait mirror of the landscape left edge: with no padding and no graphics the top
            // is 0 + 50 / 2 = 25 px.
            barTop = (getPaddingTop() + cursorWidth / 2) + (hasPosNegGraphics() ? (drawableDimension + drawablePadding) : 0);

        } else {
            barTop = getPaddingTop();
        }

        return barTop;
    }

    public float getBarRight() {
        final float barRight;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            barRight = getWidth() - getPaddingRight();

        } else {
            barRight = (getWidth() - getPaddingRight() - cursorWidth / 2) - (hasPosNegGraphics() ? (drawableDimension + drawablePadding) : 0);
        }

        return barRight;
    }

    public float getBarBottom() {
        final float barBottom;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            barBottom = (getHeight() - getPaddingBottom() - cursorWidth / 2) - (hasPosNegGraphics() ? (drawableDimension + drawablePadding) : 0);

        } else {
            barBottom = getHeight() - getPaddingBottom();
        }

        return barBottom;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Orientation comes from the device configuration, not the view's size, and is refreshed
        // only here; touches and draws before the first measure use the portrait default.
        orientation = getResources().getConfiguration().orientation;

        // Cursor dimensions
        int desiredWidth = cursorWidth, desiredHeight = cursorHeight;

        // Swapping if being measured in a portrait view
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the cursor points sideways, so it needs 80 px across the view and 50 px
            // along the bar.
            final int temp = desiredHeight;
            desiredHeight = desiredWidth;
            desiredWidth = temp;
        }

        // Free space
        desiredWidth += (getPaddingLeft() + getPaddingRight());
        desiredHeight += (getPaddingTop() + getPaddingBottom());

        // Drawables and padding
        if (hasPosNegGraphics()) {
            // Two drawables fit along the bar's axis, and across it the view is at least one
            // drawable wide. Example in landscape, no padding, density 2: width 50 + 2 x 200 = 450
            // px, height max(80, 200) = 200 px.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                desiredHeight += drawableDimension * 2;
                desiredWidth = Math.max(desiredWidth, drawableDimension);
            } else {
                desiredWidth += drawableDimension * 2;
                desiredHeight = Math.max(desiredHeight, drawableDimension);
            }
        }

        final int maxWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
        final int maxHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
        // resolveSize keeps an exact size, caps the desired size at an AT_MOST limit, and uses the
        // desired size when unspecified.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent motionEvent) {
        // Only the first pointer is read. Every touch action, including moves, sets a new
        // position, so dragging moves the cursor.
        final MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
        motionEvent.getPointerCoords(0, pointerCoords);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            final float barTop = getBarTop(), barBottom = getBarBottom();
            final float barHeight = barBottom - barTop, touchY = pointerCoords.y;

            // The touch is clamped to the bar and measured up from the bottom, so higher means
            // larger. It is then divided by the step between categories and rounded. Example: a
            // 300 px bar with 4 categories has a 100 px step, and a touch 160 px above barBottom
            // gives round(1.6) = 2.
            position = (float) Math.round((barBottom - Math.min(Math.max(barTop, touchY), barBottom)) / (barHeight / (getCategories() - 1)));
        } else {
            final float barLeft = getBarLeft(), barRight = getBarRight();
            final float barWidth = barRight - barLeft, touchX = pointerCoords.x;

            // Same mapping from the left end; a touch left of barLeft gives 0 and one right of
            // barRight gives getCategories() - 1.
            position = (float) Math.round((Math.min(Math.max(barLeft, touchX), barRight) - barLeft) / (barWidth / (getCategories() - 1)));
        }

        // Makes the index signed around the centre using integer halving. With 5 categories 0..4
        // becomes -2..2. With 4, 0..3 becomes -2..1, and the non-negative results move up one to
        // give -2, -1, 1, 2.
        if (isPosNegStyle) {
            position -= getCategories() / 2;
            if (getCategories() % 2 == 0 && position >= 0) {
                position += 1;
            }
        }

        invalidate();

        // Listeners hear every touch event, even when the category has not changed.
        for (final OnBarPositionChangedListener onBarPositionChangedListener : onBarPositionChangedListeners) {
            onBarPositionChangedListener.onBarPositionChanged(position);
        }

        // Returning true claims the gesture, so the moves and the up that follow a down also reach
        // this view.
        return true;
    }

    @Override
    protected void onDraw(@NonNull final Canvas canvas) {
        // The shared Paint was left filled, coloured and thick by the previous draw, so its
        // colour, width and style are reset first.
        paint.setColor(getResources().getColor(android.R.color.darker_gray));
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        clippingRect.set(
                getPaddingLeft(),
                getPaddingTop(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom()
        );
        // Clipping to the padded area keeps the cursor, strokes and drawables out of the padding.
        canvas.clipRect(clippingRect);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            final float barTop = getBarTop(), barBottom = getBarBottom();
            // Without graphics the bar sits half of cursorRectHeight in, so the cursor body
            // starts at the left padding. With graphics it lines up with the drawables' centre.
            final float barPosition = hasPosNegGraphics() ? (getPaddingLeft() + drawableDimension / 2) : (getPaddingLeft() + cursorRectHeight / 2);
            final float barHeight = barBottom - barTop;

            // Drawing main bar
            canvas.drawLine(barPosition, barTop, barPosition, barBottom, paint);

            //region Drawing cursor
            paint.setColor(primaryColor);
            paint.setStrokeWidth(10);

            final float positionCoord;
            // The thick value stroke runs from the bar's centre to the cursor in the
            // positive/negative style, and from the bottom end otherwise.
            if (isPosNegStyle) {
                float pos = position;
                // Undoes onTouchEvent's skip over zero for even counts, then adds half the count
                // to get the index from the bottom. Example: with 4 categories position 1 becomes
                // 0, giving index 2 + 0 = 2, two steps above barBottom.
                if (getCategories() % 2 == 0 && pos > 0) --pos;
                positionCoord = barBottom - (barHeight / (getCategories() - 1)) * ((getCategories() / 2) + pos);
                canvas.drawLine(barPosition, barTop + (barHeight / 2), barPosition, positionCoord, paint);
            } else {
                positionCoord = barBottom - (barHeight / (getCategories() - 1)) * position;
                canvas.drawLine(barPosition, barBottom, barPosition, positionCoord, paint);
            }

            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // The body is cursorWidth tall and centred on the position. It is cursorRectHeight
            // wide, starting half that width left of the bar line, and its tip reaches
            // cursorHeight from the body's left edge.
            final float cursorRectTop = positionCoord - (cursorWidth / 2);
            final float cursorRectBottom = positionCoord + (cursorWidth / 2);
            final float cursorRectLeft = barPosition - (cursorRectHeight / 2);

            // Rectangle with a point facing right
            cursorPath.reset();
            cursorPath.moveTo(cursorRectLeft, cursorRectBottom);
            cursorPath.lineTo(cursorRectLeft + cursorRectHeight, cursorRectBottom);
            cursorPath.lineTo(cursorRectLeft + cursorHeight, positionCoord);
            cursorPath.lineTo(cursorRectLeft + cursorRectHeight, cursorRectTop);
            cursorPath.lineTo(cursorRectLeft, cursorRectTop);
            cursorPath.lineTo(cursorRectLeft, cursorRectBottom);
            canvas.drawPath(cursorPath, paint);
            //endregion

            // Pos / Neg graphics
            if (positiveDrawable != null) {
                // In portrait larger values are higher, so the positive graphic sits at the top
                // and the negative one at the bottom.
                positiveDrawable.setBounds(
                        getPaddingLeft(),
                        getPaddingTop(),
                        getPaddingLeft() + drawableDimension,
                        getPaddingTop() + drawableDimension
                );
                positiveDrawable.draw(canvas);
            }
            if (negativeDrawable != null) {
                negativeDrawable.setBounds(
                        getPaddingLeft(),
                        getHeight() - getPaddingBottom() - drawableDimension,
                        getPaddingLeft() + drawableDimension,
                        getHeight() - getPaddingBottom()
                );
                negativeDrawable.draw(canvas);
            }

        } else {
            final float barLeft = getBarLeft(), barRight = getBarRight();
            // Placement across the bar mirrors the portrait case, measured from the top padding.
            final float barPosition = hasPosNegGraphics() ? (getPaddingTop() + drawableDimension / 2) : (getPaddingTop() + cursorRectHeight / 2);
            final float barWidth = barRight - barLeft;

            // Drawing main bar
            canvas.drawLine(barLeft, barPosition, barRight, barPosition, paint);

            //region Drawing cursor
            paint.setColor(primaryColor);
            paint.setStrokeWidth(10);

            final float positionCoord;
            if (isPosNegStyle) {
                float pos = position;
                if (getCategories() % 2 == 0 && pos > 0) --pos;
                // Same index recovery as in portrait, counted from barLeft.
                positionCoord = barLeft + (barWidth / (getCategories() - 1)) * ((getCategories() / 2) + pos);
                canvas.drawLine(barLeft + (barWidth / 2), barPosition, positionCoord, barPosition, paint);
            } else {
                positionCoord = barLeft + (barWidth / (getCategories() - 1)) * position;
                canvas.drawLine(barLeft, barPosition, positionCoord, barPosition, paint);
            }

            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // Here the body is cursorWidth wide along the bar and cursorRectHeight tall, starting
            // above the bar line, and the tip points down to cursorHeight below its top.
            final float cursorRectLeft = positionCoord - (cursorWidth / 2);
            final float cursorRectRight = positionCoord + (cursorWidth / 2);
            final float cursorRectTop = barPosition - (cursorRectHeight / 2);

            // Rectangle with a point facing down
            cursorPath.reset();
            cursorPath.moveTo(cursorRectLeft, cursorRectTop);
            cursorPath.lineTo(cursorRectLeft, cursorRectTop + cursorRectHeight);
            cursorPath.lineTo(positionCoord, cursorRectTop + cursorHeight);
            cursorPath.lineTo(cursorRectRight, cursorRectTop + cursorRectHeight);
            cursorPath.lineTo(cursorRectRight, cursorRectTop);
            cursorPath.lineTo(cursorRectLeft, cursorRectTop);
            canvas.drawPath(cursorPath, paint);
            //endregion

            // Pos / Neg graphics
            if (positiveDrawable != null) {
                // Larger values lie to the right, so the positive graphic is at the right end and
                // the negative one at the left.
                positiveDrawable.setBounds(
                        getWidth() - getPaddingRight() - drawableDimension,
                        getPaddingTop(),
                        getWidth() - getPaddingRight(),
                        getPaddingTop() + drawableDimension
                );
                positiveDrawable.draw(canvas);
            }
            if (negativeDrawable != null) {
                negativeDrawable.setBounds(
                        getPaddingLeft(),
                        getPaddingTop(),
                        getPaddingLeft() + drawableDimension,
                        getPaddingTop() + drawableDimension
                );
                negativeDrawable.draw(canvas);
            }
        }
    }

    public void addOnBarPositionChangedListener(final OnBarPositionChangedListener onBarPositionChangedListener) {
        onBarPositionChangedListeners.add(onBarPositionChangedListener);
    }

    public void removeOnBarPositionChangedListener(final OnBarPositionChangedListener onBarPositionChangedListener) {
        // ArrayList.remove drops only the first matching entry, so a listener added twice must be
        // removed twice.
        onBarPositionChangedListeners.remove(onBarPositionChangedListener);
    }

    /**
     * Receives the new position on the scale described at the position field.
     */
    public interface OnBarPositionChangedListener {
        void onBarPositionChanged(float position);
    }
}
