/*
 * Lays out a square GridDisplay with a row of labels under it and a column of labels to its right,
 * and relays the grid's position changes to its own listeners. The constructor builds the three
 * children, then reads style attributes and passes them through the setters, most of which forward
 * to the grid. Label color, size and typeface are kept in fields so labels created later by
 * setHorizontalLabels or setVerticalLabels match labels restyled earlier. onMeasure sizes the
 * label strips first, derives the grid's side from the space they leave, then re-measures them to
 * that side; onLayout places the grid at the padded top left and the strips against its bottom and
 * right edges.
 */
package edinburgh.dissertation.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import edinburgh.dissertation.R;

import java.util.ArrayList;

public class LabeledGridView extends ViewGroup implements GridDisplay.OnGridPositionChangedListener {

  /**
   * Listeners in registration order; a listener added twice is called twice per change and needs
   * two removals, since ArrayList keeps duplicates and remove drops only the first match.
   */
  private final ArrayList<OnGridPositionChangedListener> onGridPositionChangedListeners =
      new ArrayList<>();
  private final GridDisplay gridDisplay;
  private final LinearLayout horizontalLabelArea;
  private final LinearLayout verticalLabelArea;
  private final ViewGroup.LayoutParams labelLayoutParams =
      new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  /**
   * Default label color until a style or setTextColor replaces it; field initializers run after
   * the super constructor returns, so getResources is already usable here.
   */
  private int textColor = getResources().getColor(android.R.color.holo_green_light);
  /**
   * Label size in scaled points, the unit TextView.setTextSize assumes for a bare float.
   */
  private float textSize = 10;
  /**
   * While null, newly created labels keep their default typeface.
   */
  private Typeface typeface;

  public LabeledGridView(Context context) {
    this(context, null);
  }

  public LabeledGridView(Context context, AttributeSet attrs) {
    // The default style attribute lets a theme supply this view's look when the layout gives none.
    this(context, attrs, R.attr.labeledGridViewStyle);
  }

  public LabeledGridView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public LabeledGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // defStyleRes is not passed up; it only takes part in reading this view's own attributes in
    // applyAttributeSet.
    super(context, attrs, defStyleAttr);
    // The children are built without this view's XML attributes, so they don't repeat its id,
    // padding or background; applyAttributeSet passes the grid's attributes on to it.
    gridDisplay = new GridDisplay(context);
    gridDisplay.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
    // Grid position events come back through onGridPositionChanged, which fans them out to this
    // view's listeners.
    gridDisplay.addOnGridSelectionChangedListener(this);
    addView(gridDisplay);

    horizontalLabelArea = new LinearLayout(context);
    horizontalLabelArea.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
    horizontalLabelArea.setOrientation(LinearLayout.HORIZONTAL);
    // setLayoutDirection exists from API 17 on; forcing left to right keeps the first label at the
    // left edge even under a right-to-left locale.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      horizontalLabelArea.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }
    addView(horizontalLabelArea);

    verticalLabelArea = new LinearLayout(context);
    verticalLabelArea.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.MATCH_PARENT));
    verticalLabelArea.setOrientation(LinearLayout.VERTICAL);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      verticalLabelArea.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }
    addView(verticalLabelArea);

    // Runs last because the setters it calls reach gridDisplay and both label areas, which must
    // already exist.
    applyAttributeSet(attrs, defStyleAttr, defStyleRes);
  }

  private void applyAttributeSet(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    final TypedArray typedAttributeArray =
        getContext().obtainStyledAttributes(attrs, R.styleable.LabeledGridView,
            defStyleAttr, defStyleRes
        );
    try {
      // Each value falls back to a fixed color or the field's current value when neither the XML
      // nor the style sets it.
      setPrimaryColor(typedAttributeArray.getColor(R.styleable.LabeledGridView_primaryColor,
          getResources().getColor(android.R.color.holo_green_light)));
      setSecondaryColor(typedAttributeArray.getColor(R.styleable.LabeledGridView_secondaryColor,
          getResources().getColor(android.R.color.holo_red_light)));
      setTextColor(typedAttributeArray.getColor(R.styleable.LabeledGridView_textColor,
          textColor));
      // getDimension gives pixels, while setTextSize takes scaled points as its other callers pass
      // them.
      final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
      // With scaledDensity 2 and no attribute, the default 10 becomes 20 pixels and is divided
      // back to 10; an attribute of 24px gives 12.
      setTextSize(typedAttributeArray.getDimension(R.styleable.LabeledGridView_textSize,
          textSize * scaledDensity) / scaledDensity);
      setLineWidth(typedAttributeArray.getInteger(R.styleable.LabeledGridView_lineWidth,
          2));
      // Counts below 2 are raised to 2, so a value of 0 or 1 from XML still yields at least two
      // lines each way.
      setHorizontalLines(Math.max(2,
          typedAttributeArray.getInteger(R.styleable.LabeledGridView_horizontalLines,
              2)));
      setVerticalLines(Math.max(2,
          typedAttributeArray.getInteger(R.styleable.LabeledGridView_verticalLines,
              2)));
    } finally {
      // Recycling in finally returns the array to the framework even when a setter throws.
      typedAttributeArray.recycle();
    }
  }

  /**
   * Rebuilds the strip under the grid: one VerticalTextView per label, with a weight-1 spacer
   * before every label but the first, so the first and last labels sit at the ends and the rest
   * spread evenly. For example three labels give label, spacer, label, spacer, label. An empty
   * array leaves the strip empty, and a null array throws NullPointerException at its length.
   */
  public void setHorizontalLabels(final String[] horizontalLabels) {
    horizontalLabelArea.removeAllViews();
    for (int i = 0, n = horizontalLabels.length; i < n; ++i) {
      final VerticalTextView verticalTextView = new VerticalTextView(getContext());
      verticalTextView.setLayoutParams(labelLayoutParams);
      verticalTextView.setText(horizontalLabels[i]);
      verticalTextView.setTextColor(textColor);
      verticalTextView.setTextSize(textSize);
      if (typeface != null) {
        verticalTextView.setTypeface(typeface);
      }

      if (i != 0) {
        final View space = new View(getContext());
        space.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        horizontalLabelArea.addView(space);
      }

      horizontalLabelArea.addView(verticalTextView);
    }

    invalidate();
  }

  /**
   * Builds the strip beside the grid bottom-up: labels are added from the last array element to
   * the first, so index 0 ends at the bottom. For example a, b, c read c, b, a from top to bottom,
   * with weight-1 spacers between them.
   */
  public void setVerticalLabels(final String[] verticalLabels) {
    verticalLabelArea.removeAllViews();
    for (int i = verticalLabels.length - 1; i >= 0; --i) {
      final TextView textView = new TextView(getContext());
      textView.setLayoutParams(labelLayoutParams);
      textView.setText(verticalLabels[i]);
      textView.setTextColor(textColor);
      textView.setTextSize(textSize);
      if (typeface != null) {
        textView.setTypeface(typeface);
      }

      // The first view added is the last element, so it is the one that gets no spacer in front.
      if (i != verticalLabels.length - 1) {
        final View space = new View(getContext());
        space.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        verticalLabelArea.addView(space);
      }

      verticalLabelArea.addView(textView);
    }

    invalidate();
  }

  public void setPrimaryColor(int primaryColor) {
    gridDisplay.setPrimaryColor(primaryColor);
    invalidate();
  }

  public void setSecondaryColor(int secondaryColor) {
    gridDisplay.setSecondaryColor(secondaryColor);
    invalidate();
  }

  /**
   * Stores the color for labels made later and recolors existing ones; the instanceof check passes
   * over the plain spacer Views.
   */
  public void setTextColor(int textColor) {
    this.textColor = textColor;
    for (int i = 0, n = horizontalLabelArea.getChildCount(); i < n; ++i) {
      if (horizontalLabelArea.getChildAt(i) instanceof TextView) {
        ((TextView) horizontalLabelArea.getChildAt(i)).setTextColor(textColor);
      }
    }
    for (int i = 0, n = verticalLabelArea.getChildCount(); i < n; ++i) {
      if (verticalLabelArea.getChildAt(i) instanceof TextView) {
        ((TextView) verticalLabelArea.getChildAt(i)).setTextColor(textColor);
      }
    }
    invalidate();
  }

  /**
   * Same pattern as setTextColor; the value is in scaled points and goes straight to
   * TextView.setTextSize.
   */
  public void setTextSize(float textSize) {
    this.textSize = textSize;
    for (int i = 0, n = horizontalLabelArea.getChildCount(); i < n; ++i) {
      if (horizontalLabelArea.getChildAt(i) instanceof TextView) {
        ((TextView) horizontalLabelArea.getChildAt(i)).setTextSize(textSize);
      }
    }
    for (int i = 0, n = verticalLabelArea.getChildCount(); i < n; ++i) {
      if (verticalLabelArea.getChildAt(i) instanceof TextView) {
        ((TextView) verticalLabelArea.getChildAt(i)).setTextSize(textSize);
      }
    }
    invalidate();
  }

  /**
   * A null typeface is stored and also passed to existing labels, while labels created afterwards
   * skip setTypeface.
   */
  public void setTypeface(Typeface typeface) {
    this.typeface = typeface;
    for (int i = 0, n = horizontalLabelArea.getChildCount(); i < n; ++i) {
      if (horizontalLabelArea.getChildAt(i) instanceof TextView) {
        ((TextView) horizontalLabelArea.getChildAt(i)).setTypeface(typeface);
      }
    }
    for (int i = 0, n = verticalLabelArea.getChildCount(); i < n; ++i) {
      if (verticalLabelArea.getChildAt(i) instanceof TextView) {
        ((TextView) verticalLabelArea.getChildAt(i)).setTypeface(typeface);
      }
    }
    invalidate();
  }

  /**
   * Grid-only setters: the value goes to gridDisplay and nothing is kept here, so the grid holds
   * the current state.
   */
  public void setLineWidth(int lineWidth) {
    gridDisplay.setLineWidth(lineWidth);
    invalidate();
  }

  public void setHorizontalLines(int horizontalLines) {
    gridDisplay.setHorizontalLines(horizontalLines);
    invalidate();
  }

  public void setVerticalLines(int verticalLines) {
    gridDisplay.setVerticalLines(verticalLines);
    invalidate();
  }

  /**
   * Both position getters read straight from the grid at call time.
   */
  public float getHorizontalPosition() {
    return gridDisplay.getHorizontalPosition();
  }

  public float getVerticalPosition() {
    return gridDisplay.getVerticalPosition();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean shouldDelayChildPressedState() {
    // False tells the framework not to delay pressed feedback on children, a delay it applies
    // inside scrolling containers.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // While the label fields are still unassigned the view measures as zero by zero rather than
    // dereferencing them.
    if (horizontalLabelArea != null && verticalLabelArea != null) {
      int childState = 0;

      // This first pass uses the parent's specs only to learn the strips' natural thickness: the
      // height of the row under the grid and the width of the column beside it.
      measureChild(horizontalLabelArea, widthMeasureSpec, heightMeasureSpec);
      measureChild(verticalLabelArea, widthMeasureSpec, heightMeasureSpec);

      int gridDisplayMeasureSpec;
      int verticalLabelAreaHeightMeasureSpec;
      int horizontalLabelAreaWidthMeasureSpec;
      // The grid gets whatever is left after the strips, squared to the smaller side. For example
      // a 400 by 600 spec with a 40 wide column and a 30 high row gives 360 and 570, so the grid
      // side, the column's height and the row's width all become 360.
      final int maxGridAreaWidth = MeasureSpec.getSize(widthMeasureSpec)
          - verticalLabelArea.getMeasuredWidth();
      final int maxGridAreaHeight = MeasureSpec.getSize(heightMeasureSpec)
          - horizontalLabelArea.getMeasuredHeight();
      if (maxGridAreaWidth < maxGridAreaHeight) {
        gridDisplayMeasureSpec = MeasureSpec.makeMeasureSpec(maxGridAreaWidth,
            MeasureSpec.EXACTLY);
        verticalLabelAreaHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxGridAreaWidth,
            MeasureSpec.EXACTLY);
        horizontalLabelAreaWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxGridAreaWidth,
            MeasureSpec.EXACTLY);
      } else {
        gridDisplayMeasureSpec = MeasureSpec.makeMeasureSpec(maxGridAreaHeight,
            MeasureSpec.EXACTLY);
        verticalLabelAreaHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxGridAreaHeight,
            MeasureSpec.EXACTLY);
        horizontalLabelAreaWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxGridAreaHeight,
            MeasureSpec.EXACTLY);
      }

      // Re-measure the label areas so they span the square grid's side length.
      measureChild(verticalLabelArea, widthMeasureSpec, verticalLabelAreaHeightMeasureSpec);
      measureChild(horizontalLabelArea, horizontalLabelAreaWidthMeasureSpec, heightMeasureSpec);

      // The grid is inset on each side by half the first label's measured size, the distance from
      // a strip's start to the centre of its first label; with no labels there is no inset.
      final int horizontalGridDisplayMargin =
          horizontalLabelArea.getChildCount() > 0
              ? horizontalLabelArea.getChildAt(0).getMeasuredWidth() / 2
              : 0;
      final int verticalGridDisplayMargin =
          verticalLabelArea.getChildCount() > 0
              ? verticalLabelArea.getChildAt(0).getMeasuredHeight() / 2
              : 0;
      // Padding is set during measurement, so it follows the current labels each time the view is
      // measured again.
      gridDisplay.setPadding(horizontalGridDisplayMargin, verticalGridDisplayMargin,
          horizontalGridDisplayMargin, verticalGridDisplayMargin
      );
      measureChild(gridDisplay, gridDisplayMeasureSpec, gridDisplayMeasureSpec);

      childState = combineMeasuredStates(childState, verticalLabelArea.getMeasuredState());
      childState = combineMeasuredStates(childState, horizontalLabelArea.getMeasuredState());
      childState = combineMeasuredStates(childState, gridDisplay.getMeasuredState());

      // Width is the row's width plus the column's width, in the example above 360 + 40 = 400;
      // height is 30 + 360 = 390.
      int maxWidth = Math.max(
          horizontalLabelArea.getMeasuredWidth() + verticalLabelArea.getMeasuredWidth(),
          getSuggestedMinimumWidth()
      );
      int maxHeight = Math.max(
          horizontalLabelArea.getMeasuredHeight() + verticalLabelArea.getMeasuredHeight(),
          getSuggestedMinimumHeight()
      );
      // resolveSizeAndState caps these by the specs and flags MEASURED_STATE_TOO_SMALL when they
      // don't fit; the height state is shifted into its own bits.
      setMeasuredDimension(
          resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
          resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT)
      );
    } else {
      setMeasuredDimension(0, 0);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (horizontalLabelArea != null && verticalLabelArea != null) {
      final int paddingLeft = getPaddingLeft();
      final int paddingTop = getPaddingTop();
      // These hold the inner right and bottom edges in this view's own coordinates. For example,
      // r - l = 310 with a right padding of 5 gives 305.
      final int rightPos = r - getPaddingRight() - l;
      final int bottomPos = b - getPaddingBottom() - t;

      // The grid is placed first because both strips take their origin from gridDisplay.getBottom
      // and getRight, which only hold the new values once the grid is laid out. Each right and
      // bottom edge is capped at the inner edges so nothing spills into the padding.
      gridDisplay.layout(
          paddingLeft,
          paddingTop,
          Math.min(gridDisplay.getMeasuredWidth() + paddingLeft, rightPos),
          Math.min(gridDisplay.getMeasuredHeight() + paddingTop, bottomPos)
      );

      horizontalLabelArea.layout(
          paddingLeft,
          gridDisplay.getBottom(),
          Math.min(horizontalLabelArea.getMeasuredWidth() + paddingLeft, rightPos),
          Math.min(gridDisplay.getBottom() + horizontalLabelArea.getMeasuredHeight(), bottomPos)
      );

      verticalLabelArea.layout(
          gridDisplay.getRight(),
          paddingTop,
          Math.min(gridDisplay.getRight() + verticalLabelArea.getMeasuredWidth(), rightPos),
          Math.min(verticalLabelArea.getMeasuredHeight() + paddingTop, bottomPos)
      );
    }
  }

  public void addOnGridSelectionChangedListener(OnGridPositionChangedListener listener) {
    onGridPositionChangedListeners.add(listener);
  }

  public void removeOnGridSelectionChangedListener(OnGridPositionChangedListener listener) {
    onGridPositionChangedListeners.remove(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onGridPositionChanged(float horizontalPosition, float verticalPosition) {
    // Iterates the list directly, so adding or removing a listener from inside a callback throws
    // ConcurrentModificationException.
    for (OnGridPositionChangedListener listener : onGridPositionChangedListeners) {
      listener.onGridPositionChanged(horizontalPosition, verticalPosition);
    }
  }

  /**
   * Interface to handle changes to the selection within a {@link GridDisplay}.
   */
  public interface OnGridPositionChangedListener {
    /**
     * Called when the selection within the {@link GridDisplay} changed.
     *
     * @param horizontalPosition The new horizontal position of the selection.
     * @param verticalPosition   The new vertical position of the selection.
     */
    public void onGridPositionChanged(float horizontalPosition, float verticalPosition);
  }

}
