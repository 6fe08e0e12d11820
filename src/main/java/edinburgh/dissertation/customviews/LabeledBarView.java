/*
 * Wraps a BarView and places text labels along its bar, choosing the layout from the screen
 * orientation. In portrait the bar is measured to its own width at full height, and plain
 * TextViews sit to its right, spread from the bar's bottom to its top. In landscape the bar spans
 * the width, and VerticalTextViews sit below it, spread from the bar's left to its right. Bar
 * settings such as colour, categories, style, graphics and position are passed straight to the
 * inner bar. Text colour, size and typeface are stored so labels created later by setLabels get
 * them too. Bar position changes are relayed to this view's own listeners.
 */
package edinburgh.dissertation.customviews;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import edinburgh.dissertation.R;

import java.util.ArrayList;
import java.util.Vector;

public class LabeledBarView extends ViewGroup implements BarView.OnBarPositionChangedListener {

    /**
     * Listeners of this wrapper, called by onBarPositionChanged with each value the inner bar
     * reports.
     */
    private final ArrayList<OnBarPositionChangedListener> onBarPositionChangedListeners = new ArrayList<>();
    private final BarView barView;
    /**
     * Only the list for the orientation active when setLabels ran is filled; onMeasure walks both
     * lists, while onLayout positions only the list for the current orientation.
     */
    private final Vector<TextView> labels = new Vector<>();
    private final Vector<VerticalTextView> verticalLabels = new Vector<>();

    /**
     * The text style fields keep their values for labels created later, since setLabels reapplies
     * them to each new label.
     */
    private int textColor = getResources().getColor(android.R.color.holo_green_light);
    private float textSize = 10.0f;
    private Typeface typeface;

    public LabeledBarView(final Context context) {
        this(context, null);
    }

    public LabeledBarView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.labeledBarViewStyle);
    }

    public LabeledBarView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LabeledBarView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr);

        // The inner BarView is built without this view's XML attributes, so it doesn't repeat its
        // id, padding or background; applyAttributeSet passes the bar's attributes on to it.
        barView = new BarView(context);

        // Portrait gives the bar its wrapped width at full height, and landscape gives it full
        // width at its wrapped height, which leaves room for labels beside or below it.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            barView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            barView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The wrapper registers itself so that onBarPositionChanged can relay the bar's changes to
        // this view's listeners.
        barView.addOnBarPositionChangedListener(this);

        addView(barView);

        applyAttributeSet(attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributeSet(final AttributeSet attrs, final int styleAttr, final int styleRes) {
        final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.LabeledBarView, styleAttr, styleRes);

        try {
            // The primary colour default is fixed here rather than read from the bar, and a
            // missing categories attribute passes 0 to the bar.
            setPrimaryColor(styledAttrs.getColor(R.styleable.LabeledBarView_primaryColor, getResources().getColor(android.R.color.holo_blue_light)));
            setIsPosNegStyle(styledAttrs.getBoolean(R.styleable.LabeledBarView_isPosNegStyle, barView.getIsPosNegStyle()));
            setCategories(styledAttrs.getInt(R.styleable.LabeledBarView_categories, 0));
            setTextColor(styledAttrs.getColor(R.styleable.LabeledBarView_android_textColor, textColor));
            // getDimension gives pixels, while setTextSize takes scaled points as its other
            // callers pass them.
            final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            // E.g. with scaledDensity 2, the default of 10 becomes 20 px and converts back to 10,
            // while an attribute of 14sp is read as 28 px and becomes 14.
            setTextSize(styledAttrs.getDimension(R.styleable.LabeledBarView_android_textSize, textSize * scaledDensity) / scaledDensity);
            // getDrawable gives null when the attribute is absent, and that null is passed on to
            // the bar unchanged.
            setPositiveGraphic(styledAttrs.getDrawable(R.styleable.LabeledBarView_positiveGraphic));
            setNegativeGraphic(styledAttrs.getDrawable(R.styleable.LabeledBarView_negativeGraphic));
        } finally {
            styledAttrs.recycle();
        }
    }

    public void setPrimaryColor(int primaryColor) {
        barView.setPrimaryColor(primaryColor);
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;

        for(final TextView textView : labels) {
            textView.setTextColor(textColor);
        }

        for(final VerticalTextView textView : verticalLabels) {
            textView.setTextColor(textColor);
        }

        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;

        for(final TextView textView : labels) {
            textView.setTextSize(textSize);
        }

        for(final VerticalTextView textView : verticalLabels) {
            textView.setTextSize(textSize);
        }

        invalidate();
    }

    public void setTypeface(final Typeface typeface) {
        this.typeface = typeface;

        for(final TextView textView : labels) {
            textView.setTypeface(typeface);
        }

        for(final VerticalTextView textView : verticalLabels) {
            textView.setTypeface(typeface);
        }

        invalidate();
    }

    public int getCategories() {
        return barView.getCategories();
    }

    public void setCategories(final int categories) {
        barView.setCategories(categories);
        invalidate();
    }

    public void setLabels(final String[] labels) {
        // An empty array does nothing at all, so any existing labels stay in place.
        if(labels.length > 0) {
            // Only the current orientation's labels are removed and rebuilt; labels of the other
            // kind from an earlier call stay as children.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                for(final TextView textView : this.labels) {
                    removeView(textView);
                }

                this.labels.clear();

                for(final String label : labels) {
                    final TextView textView = new TextView(getContext());
                    textView.setText(label);
                    addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    this.labels.add(textView);
                }
            } else {
                for(final VerticalTextView textView : verticalLabels) {
                    removeView(textView);
                }

                verticalLabels.clear();

                for(final String label : labels) {
                    final VerticalTextView textView = new VerticalTextView(getContext());
                    textView.setText(label);
                    addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    verticalLabels.add(textView);
                }
            }

            // New TextViews start with default styling, so the stored colour, size and typeface
            // are reapplied to all labels here.
            setTextColor(textColor);
            setTextSize(textSize);

            // A null typeface is skipped, so the labels keep the TextView default.
            if(typeface != null) {
                setTypeface(typeface);
            }
        }
    }

    public boolean getIsPosNegStyle() {
        return barView.getIsPosNegStyle();
    }

    public void setIsPosNegStyle(final boolean isPosNegStyle) {
        barView.setIsPosNegStyle(isPosNegStyle);
        invalidate();
    }

    public void setPositiveGraphic(Drawable drawable) {
        barView.setPositiveGraphic(drawable);
    }

    public void setPositiveGraphic(Bitmap bitmap) {
        barView.setPositiveGraphic(bitmap);
    }

    public void setNegativeGraphic(Drawable drawable) {
        barView.setNegativeGraphic(drawable);
    }

    public void setNegativeGraphic(Bitmap bitmap) {
        barView.setNegativeGraphic(bitmap);
    }

    public float getPosition() {
        return barView.getPosition();
    }

    public void setPosition(final float position) {
        barView.setPosition(position);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int childState = 0;

        // Each child is measured with this view's own specs unchanged, so each may claim the full
        // available size before the totals below are worked out.
        measureChild(barView, widthMeasureSpec, heightMeasureSpec);

        for(final TextView textView : labels) {
            measureChild(textView, widthMeasureSpec, heightMeasureSpec);
        }

        for(final VerticalTextView textView : verticalLabels) {
            measureChild(textView, widthMeasureSpec, heightMeasureSpec);
        }

        // The children's too-small flags are merged so they can be passed on through
        // resolveSizeAndState.
        childState = combineMeasuredStates(childState, barView.getMeasuredState());

        for(final TextView textView : labels) {
            childState = combineMeasuredStates(childState, textView.getMeasuredState());
        }

        for(final VerticalTextView textView : verticalLabels) {
            childState = combineMeasuredStates(childState, textView.getMeasuredState());
        }

        int width;
        int height;

        // Portrait puts labels beside the bar, so the widths add (e.g. a bar 40 wide plus a widest
        // label of 60 gives 100), while the height is the larger of the bar and the stacked label
        // heights.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int textViewWidth = 0;
            int textViewHeight = 0;

            for(final TextView textView : labels) {
                if(textView.getMeasuredWidth() > textViewWidth) {
                    textViewWidth = textView.getMeasuredWidth();
                }

                textViewHeight += textView.getMeasuredHeight();
            }

            width = Math.max(barView.getMeasuredWidth() + textViewWidth, getSuggestedMinimumWidth());
            height = Math.max(Math.max(barView.getMeasuredHeight(), textViewHeight), getSuggestedMinimumHeight());
        } else {
            int textViewWidth = 0;
            int textViewHeight = 0;

            for(final VerticalTextView textView : verticalLabels) {
                textViewWidth += textView.getMeasuredWidth();

                if(textView.getMeasuredHeight() > textViewHeight) {
                    textViewHeight = textView.getMeasuredHeight();
                }
            }

            // Landscape puts labels under the bar, so the heights add, while the width is the
            // larger of the bar and the summed label widths.
            width = Math.max(Math.max(barView.getMeasuredWidth(), textViewWidth), getSuggestedMinimumWidth());
            height = Math.max(barView.getMeasuredHeight() + textViewHeight, getSuggestedMinimumHeight());
        }

        // getMeasuredState packs the height bits below the width bits; shifting by
        // MEASURED_HEIGHT_STATE_SHIFT lifts them to where resolveSizeAndState expects them for the
        // height.
        setMeasuredDimension(
                resolveSizeAndState(width, widthMeasureSpec, childState),
                resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT)
        );
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Child positions are relative to this view, so right and bottom are turned into inner
        // limits by subtracting left and top as well as the padding.
        final int leftPos = getPaddingLeft();
        final int topPos = getPaddingTop();
        final int rightPos = right - getPaddingRight() - left;
        final int bottomPos = bottom - getPaddingBottom() - top;

        // The bar sits at the top-left of the padded area, with its measured size cut back to fit
        // inside the padding.
        barView.layout(leftPos, topPos, Math.min(barView.getMeasuredWidth() + leftPos, rightPos), Math.min(barView.getMeasuredHeight() + topPos, bottomPos));

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The first label is centred on the bar's bottom and each later one moves up by one
            // step; e.g. bar top 20, bottom 320 and 4 labels give a step of 100 and centres at
            // 320, 220, 120 and 20.
            int textViewMiddle = Math.round(barView.getBarBottom());
            // Math.max(1, ...) keeps a single label from dividing by zero; rounding comes before
            // the integer division, so any remainder is lost.
            int textViewSpacing = Math.round(barView.getBarBottom() - barView.getBarTop()) / Math.max(1, labels.size() - 1);

            for(final TextView textView : labels) {
                // Each label starts at the bar's right edge, is centred vertically on its
                // position, and has its right edge cut back to the padded limit.
                textView.layout(barView.getRight(),
                        textViewMiddle - textView.getMeasuredHeight() / 2,
                        Math.min(barView.getRight() + textView.getMeasuredWidth(), rightPos),
                        textViewMiddle + textView.getMeasuredHeight() / 2
                );

                textViewMiddle -= textViewSpacing;
            }
        } else {
            // In landscape the first label is centred on the bar's left edge and each later one
            // moves right by one step, spaced by the same rule as in portrait.
            int verticalTextViewMiddle = Math.round(barView.getBarLeft());
            int verticalTextViewSpacing = Math.round(barView.getBarRight() - barView.getBarLeft()) / Math.max(1, verticalLabels.size() - 1);

            for(final VerticalTextView textView : verticalLabels) {
                // Each vertical label is centred horizontally on its position, starts at the bar's
                // bottom, and has its bottom cut back to the padded limit.
                textView.layout(verticalTextViewMiddle - textView.getMeasuredWidth() / 2,
                        barView.getBottom(),
                        verticalTextViewMiddle + textView.getMeasuredWidth() / 2,
                        Math.min(barView.getBottom() + textView.getMeasuredHeight(), bottomPos)
                );

                verticalTextViewMiddle += verticalTextViewSpacing;
            }
        }
    }

    public void addOnBarPositionChangedListener(final OnBarPositionChangedListener listener) {
        onBarPositionChangedListeners.add(listener);
    }

    public void removeOnBarPositionChangedListener(final OnBarPositionChangedListener listener) {
        onBarPositionChangedListeners.remove(listener);
    }

    @Override
    public void onBarPositionChanged(final float position) {
        for(final OnBarPositionChangedListener listener : onBarPositionChangedListeners) {
            listener.onBarPositionChanged(position);
        }
    }

    public interface OnBarPositionChangedListener {
        public void onBarPositionChanged(final float position);
    }
}
