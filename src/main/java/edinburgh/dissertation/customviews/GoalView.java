/*
 * A compound view that puts a text label beside a square progress counter and passes styling and
 * progress to them. Its setters forward each value to the matching child, so both children share
 * the text colour, size and typeface. onMeasure sizes the label first and then gives the counter a
 * square from the width the label leaves. onLayout places the label at the left, vertically
 * centred, and the counter right-aligned at the top.
 */
package edinburgh.dissertation.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import edinburgh.dissertation.R;

@SuppressWarnings("unused")
public class GoalView extends ViewGroup {

    private final TextView goalTextView;
    private final ProgressCounterView goalProgressCounterView;

    public GoalView(final Context context) {
        this(context, null);
    }

    public GoalView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.goalViewStyle);
    }

    public GoalView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GoalView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle);

        // The children are built without this view's XML attributes, so they don't repeat its id,
        // padding or background; applyAttributeSet passes the styling on to them.
        goalTextView = new TextView(context);
        goalProgressCounterView = new ProgressCounterView(context);

        // The label is added first and the counter second.
        addView(goalTextView);
        addView(goalProgressCounterView);

        // Must come after the children are created, because each setter forwards to a child.
        applyAttributeSet(attrs, defStyle, defStyleRes);
    }

    private void applyAttributeSet(final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        final TypedArray styledAttrs = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.GoalView,
                defStyle,
                defStyleRes
        );
        try {
            // Each colour falls back to a fixed holo colour when its attribute is absent.
            setPrimaryColor(styledAttrs.getColor(R.styleable.GoalView_primaryColor, getResources().getColor(android.R.color.holo_orange_light)));
            setSecondaryColor(styledAttrs.getColor(R.styleable.GoalView_secondaryColor, getResources().getColor(android.R.color.holo_red_light)));

            setTextColor(styledAttrs.getColor(R.styleable.GoalView_android_textColor, getResources().getColor(android.R.color.holo_green_light)));
            setSecondaryTextColor(styledAttrs.getColor(R.styleable.GoalView_secondaryTextColor, getResources().getColor(android.R.color.holo_blue_light)));

            // The line width is read as a plain integer, with 10 as the default.
            setLineWidth(styledAttrs.getInteger(R.styleable.GoalView_lineWidth, 10));

            // Missing text becomes the empty string, so the label is never given null.
            setText((styledAttrs.getString(R.styleable.GoalView_android_text) != null) ? styledAttrs.getString(R.styleable.GoalView_android_text) : "");
            // getDimension returns pixels, with a raw 20 px default, so the label is told the unit
            // is pixels and does not scale it again.
            setTextSize(styledAttrs.getDimension(R.styleable.GoalView_android_textSize, 20));

        } finally {
            styledAttrs.recycle();
        }
    }

    public void setPrimaryColor(final int primaryColor) {
        goalProgressCounterView.setPrimaryColor(primaryColor);
        invalidate();
    }

    public void setSecondaryColor(final int secondaryColor) {
        goalProgressCounterView.setSecondaryColor(secondaryColor);
        invalidate();
    }

    /**
     * The text colour is shared by both children.
     */
    public void setTextColor(final int textColor) {
        goalTextView.setTextColor(textColor);
        goalProgressCounterView.setTextColor(textColor);
        invalidate();
    }

    public void setSecondaryTextColor(final int secondaryTextColor) {
        goalProgressCounterView.setSecondaryTextColor(secondaryTextColor);
        invalidate();
    }

    public void setLineWidth(final int lineWidth) {
        goalProgressCounterView.setLineWidth(lineWidth);
        invalidate();
    }

    public void setText(final String text) {
        goalTextView.setText(text);
        invalidate();
    }

    public void setTextSize(final float textSize) {
        goalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        goalProgressCounterView.setTextSize(textSize);
        invalidate();
    }

    public void setTypeface(final Typeface typeface) {
        goalTextView.setTypeface(typeface);
        goalProgressCounterView.setTypeface(typeface);
        invalidate();
    }

    /**
     * Only the counter shows progress; the value is passed on as given.
     */
    public void setPercentDecimal(final float percentDecimal) {
        goalProgressCounterView.setPercentDecimal(percentDecimal);
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Pre-adjusting for children to keep proportions reasonable

        final int childWidthMeasureSpec;
        // An unspecified width stays unspecified; otherwise the label may use up to the full
        // width.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            childWidthMeasureSpec = widthMeasureSpec;
        } else {
            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.AT_MOST
            );
        }

        final int childHeightMeasureSpec;
        // Otherwise the label is capped at half of the available height, so a 400 px limit gives
        // it at most 200 px.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            childHeightMeasureSpec = heightMeasureSpec;
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(heightMeasureSpec) / 2,
                    MeasureSpec.AT_MOST
            );
        }

        // Measuring headline textview
        measureChild(goalTextView, childWidthMeasureSpec, childHeightMeasureSpec);

        final int childWidth;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width limit the counter falls back to its minimum size.
            childWidth = goalProgressCounterView.getMinimumWidth();
        } else {
            // The counter sits beside the text, so it gets the width that the text leaves.
            childWidth = MeasureSpec.getSize(childWidthMeasureSpec) - goalTextView.getMeasuredWidth();
        }

        final int childHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            childHeight = goalProgressCounterView.getMinimumHeight();
        } else {
            // Beside the text, the counter can use the whole height.
            childHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        // Progress counter is measured as a square
        final int childDimension = Math.max(
                Math.max(
                        Math.min(
                                childWidth,
                                childHeight
                        ),
                        goalProgressCounterView.getMinimumWidth()
                ),
                goalProgressCounterView.getMinimumHeight()
        );
        // The side is min(available width, available height), raised to the counter's minimum
        // width and height. Example: with 400 px of width left beside the text, 300 px of height
        // and a minimum of 100, the counter is 300 x 300.
        final int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
        final int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
        measureChild(goalProgressCounterView, finalWidthMeasureSpec, finalHeightMeasureSpec);

        // Merges the children's too-small flags, so the parent can tell if either child was
        // squeezed.
        int childState = 0;
        childState = combineMeasuredStates(childState, goalTextView.getMeasuredState());
        childState = combineMeasuredStates(childState, goalProgressCounterView.getMeasuredState());

        // Width puts the label and counter side by side, and height is the taller of the two.
        final int maxWidth = Math.max(
                goalTextView.getMeasuredWidth() + goalProgressCounterView.getMeasuredWidth(),
                getSuggestedMinimumWidth()
        );
        final int maxHeight = Math.max(
                Math.max(
                        goalTextView.getMeasuredHeight(),
                        goalProgressCounterView.getMeasuredHeight()
                ),
                getSuggestedMinimumHeight()
        );

        // getMeasuredState holds the height flags shifted down, so they are shifted back up to the
        // position that resolveSizeAndState expects for the height.
        setMeasuredDimension(
                resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT)
        );
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final int leftPos = getPaddingLeft();
        final int topPos = getPaddingTop();
        // Layout uses this view's own coordinates, so the right and bottom edges become the view's
        // width and height minus padding. Example: left 10, right 310 and right padding 5 give
        // 295.
        final int rightPos = right - getPaddingRight() - left;
        final int bottomPos = bottom - getPaddingBottom() - top;

        // Text is vertically centred, left of the progress counter
        final int goalTextTop = (bottomPos - topPos) / 2 + topPos - goalTextView.getMeasuredHeight() / 2;
        // The label's right edge stops where the counter begins, and its bottom is clipped to the
        // content area. Example: content from 0 to 200 with a 50 px tall label puts its top at 100
        // - 25 = 75.
        goalTextView.layout(
                leftPos,
                goalTextTop,
                rightPos - goalProgressCounterView.getMeasuredWidth(),
                Math.min(goalTextView.getMeasuredHeight() + goalTextTop, bottomPos)
        );

        // The counter is right-aligned, but its left edge never moves past the left padding when
        // it is wider than the available space. It keeps its measured square height.
        goalProgressCounterView.layout(
                Math.max(leftPos, rightPos - goalProgressCounterView.getMeasuredWidth()),
                topPos,
                rightPos,
                topPos + goalProgressCounterView.getMeasuredHeight()
        );
    }
}
