/*
 * Draws a square progress dial: a filled circle in the primary color, a percentage at its centre,
 * a progress arc in the secondary color along the circle's inner edge, and, when the text is
 * non-empty, that text curved over the top. Each setter stores a value and invalidates, so every
 * change shows on the next onDraw, which derives all geometry from the measured size each time.
 * One Paint is reset before each part so no part inherits another's style. applyAttributeSet goes
 * through the same setters and reads neither a typeface nor a progress value.
 */
package edinburgh.dissertation.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import edinburgh.dissertation.R;

/**
 * Circular progress widget: a filled circle showing a percentage, a progress arc along its
 * edge and optional text curved over the top of the circle.
 */
public class ProgressCounterView extends View {

  private final Paint paint = new Paint();
  private final Rect clippingRect = new Rect();
  // Properties.
  private int primaryColor = getResources().getColor(android.R.color.holo_orange_light);
  private int secondaryColor = getResources().getColor(android.R.color.holo_red_light);
  private int textColor = getResources().getColor(android.R.color.holo_green_light);
  private int secondaryTextColor = getResources().getColor(android.R.color.white);
  /**
   * Stroke width of the progress arc in pixels; setLineWidth keeps it at least 1.
   */
  private int lineWidth = 10;
  /**
   * Progress as a fraction where 1 is a full circle; setPercentDecimal clamps negatives to 0 but
   * leaves values above 1, which the label then shows as more than 100%.
   */
  private float percentDecimal = 0;
  // Drawing objects reused between redraws.
  private final Path textPath = new Path();
  private final RectF arcOval = new RectF();
  /**
   * Empty text means no curved title and a larger circle filling the inner square.
   */
  private String text = "";
  /**
   * Pixel size handed directly to Paint.setTextSize; it also sets how much room the curved title
   * takes from the circle.
   */
  private float textSize = 20;
  private Typeface typeface;

  public ProgressCounterView(Context context) {
    this(context, null);
  }

  public ProgressCounterView(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.progressCounterViewStyle);
  }

  public ProgressCounterView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public ProgressCounterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr);
    applyAttributeSet(attrs, defStyleAttr, defStyleRes);
  }

  private void applyAttributeSet(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    final TypedArray typedAttributeArray =
        getContext().obtainStyledAttributes(attrs, R.styleable.ProgressCounterView,
            defStyleAttr, defStyleRes
        );
    try {
      // Defaults are the fields' current values, so anything the XML and style leave out keeps the
      // initializers above.
      setPrimaryColor(typedAttributeArray.getColor(R.styleable.ProgressCounterView_primaryColor,
          primaryColor));
      setSecondaryColor(typedAttributeArray.getColor(R.styleable.ProgressCounterView_secondaryColor,
          secondaryColor));
      setTextColor(typedAttributeArray.getColor(R.styleable.ProgressCounterView_textColor,
          textColor));
      setSecondaryTextColor(typedAttributeArray.getColor(
          R.styleable.ProgressCounterView_secondaryTextColor,
          secondaryTextColor
      ));
      setLineWidth(typedAttributeArray.getInteger(R.styleable.ProgressCounterView_lineWidth,
          lineWidth));
      // getString returns null when the attribute is absent, which falls back to the empty
      // default.
      setText(typedAttributeArray.getString(R.styleable.ProgressCounterView_text) != null
          ? typedAttributeArray.getString(R.styleable.ProgressCounterView_text)
          : text);
      // getDimension returns pixels, which matches how onDraw uses textSize; the default 20 passes
      // through unchanged.
      setTextSize(
          typedAttributeArray.getDimension(R.styleable.ProgressCounterView_textSize, textSize));
    } finally {
      typedAttributeArray.recycle();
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

  public void setTextColor(int textColor) {
    this.textColor = textColor;
    invalidate();
  }

  public void setSecondaryTextColor(int secondaryTextColor) {
    this.secondaryTextColor = secondaryTextColor;
    invalidate();
  }

  public void setLineWidth(int lineWidth) {
    this.lineWidth = Math.max(1, lineWidth);
    invalidate();
  }

  public void setPercentDecimal(float percentDecimal) {
    this.percentDecimal = Math.max(0f, percentDecimal);
    invalidate();
  }

  public void setText(String text) {
    this.text = text;
    invalidate();
  }

  public void setTextSize(float textSize) {
    this.textSize = textSize;
    invalidate();
  }

  public void setTypeface(Typeface typeface) {
    this.typeface = typeface;
    invalidate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMinimumWidth() {
    // 100 dp converted to pixels and rounded up, for example 200 at a density of 2 or 263 at
    // 2.625.
    return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        100, getResources().getDisplayMetrics()
    ));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMinimumHeight() {
    return getMinimumWidth();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Guarantee a square canvas...
    final int squareDimension = Math.min(
        Math.max(MeasureSpec.getSize(widthMeasureSpec), getMinimumWidth()),
        Math.max(MeasureSpec.getSize(heightMeasureSpec), getMinimumHeight())
    );

    // resolveSize lets an EXACTLY spec override the square size and an AT_MOST spec cap it; for
    // example AT_MOST 300 by 500 with a 200 pixel minimum gives min(300, 500) = 300 for both
    // sides.
    setMeasuredDimension(
        View.resolveSize(squareDimension, widthMeasureSpec),
        View.resolveSize(squareDimension, heightMeasureSpec)
    );
  }

  @Override
  protected void onDraw(@NonNull Canvas canvas) {
    // Sizes exclude padding; the smaller inner side bounds every shape below.
    int innerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    int innerHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    final int minimumDimension = Math.min(innerWidth, innerHeight);

    // Restrict all drawing in this widget to its specific rectangle.
    clippingRect
        .set(getPaddingLeft(), getPaddingTop(), getMeasuredWidth() - getPaddingRight(),
            getMeasuredHeight() - getPaddingBottom()
        );
    canvas.clipRect(clippingRect);
    // The drawing below measures from the padded area's top left corner.
    canvas.translate(getPaddingLeft(), getPaddingTop());

    int radius;
    float startX;
    float startY;
    if (!text.isEmpty()) {
      // startX is integer-divided before becoming a float, so an odd side such as 201 gives 100.
      // With text, the centre drops by half a text size and the radius shrinks by a full text
      // size: a 200 square with textSize 20 gives centre (100, 110) and radius 80.
      startX = minimumDimension / 2;
      startY = (minimumDimension - textSize) / 2 + textSize;
      radius = (int) (Math.min(startX - textSize, startY - textSize));

      paint.reset();
      paint.setColor(textColor);
      paint.setStyle(Paint.Style.STROKE);
      paint.setTextSize(textSize);
      if (typeface != null) {
        paint.setTypeface(typeface);
      }
      paint.setFakeBoldText(true);
      paint.setTextAlign(Paint.Align.CENTER);
      // The title's oval lies half a text size outside the circle; in the example it runs from
      // (10, 20) to (190, 200), and the sweep from 180 to 360 degrees is its upper half, starting
      // at the left and going over the top.
      final float leftBound = startX - radius - textSize / 2;
      final float topBound = startY - radius - textSize / 2;
      final float rightBound = startX + radius + textSize / 2;
      final float bottomBound = startY + radius + textSize / 2;
      // Draw the text along the upper half of an arc just outside the circle.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The path is a reused field and addArc appends to it, so it is reset before each draw.
        textPath.reset();
        textPath.addArc(leftBound, topBound, rightBound, bottomBound, 180, 180);
        canvas.drawTextOnPath(text, textPath,
            0 /*hOffset*/, 0 /*vOffset*/, paint
        );
      } else {
        // Older APIs need the bounds as a RectF.
        arcOval.set(leftBound, topBound, rightBound, bottomBound);
        textPath.reset();
        textPath.addArc(arcOval, 180, 180);
        canvas.drawTextOnPath(text, textPath,
            0 /*hOffset*/, 0 /*vOffset*/, paint
        );
      }
    } else {
      startX = minimumDimension / 2;
      startY = minimumDimension / 2;
      // Without text the circle fills the inner square, centred at half the smaller side.
      radius = (int) Math.min(startX, startY);
    }

    // Draw circle to encompass the arc.
    paint.reset();
    paint.setColor(primaryColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(startX, startY, radius, paint);

    // Draw text showing percentage decimal.
    paint.reset();
    paint.setColor(secondaryTextColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setTextSize(textSize);
    if (typeface != null) {
      paint.setTypeface(typeface);
    }
    paint.setFakeBoldText(true);
    paint.setTextAlign(Paint.Align.CENTER);
    // Shadow offset 4 pixels right and 4 up with blur radius 1, in the text color.
    paint.setShadowLayer(1f, 4f, -4f, textColor);
    // The percent is truncated, so 0.456 shows 45%. The baseline moves down by half of ascent
    // minus descent to centre the glyphs on startY; ascent -18 and descent 5 move it 6.5 down.
    canvas.drawText(String.format("%d%%", (int) (percentDecimal * 100)), startX,
        startY + (Math.abs(paint.ascent()) - Math.abs(paint.descent())) / 2,
        paint
    );

    // Draw actual progress arc.
    paint.reset();
    paint.setColor(secondaryColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setStrokeWidth(lineWidth);
    // Bounds are inset by half the stroke so the stroke's outer edge meets the circle's edge;
    // lineWidth / 2 is integer division, so a width of 5 insets by 2.
    final float leftBound = startX - radius + lineWidth / 2;
    final float topBound = startY - radius + lineWidth / 2;
    final float rightBound = startX + radius - lineWidth / 2;
    final float bottomBound = startY + radius - lineWidth / 2;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The arc starts at 12 o'clock and the negative sweep runs counter-clockwise; 0.25 sweeps 90
      // degrees to 9 o'clock.
      canvas.drawArc(leftBound, topBound, rightBound, bottomBound,
          -90, -percentDecimalToAngle(percentDecimal), false, paint
      );
    } else {
      // Older APIs need the bounds as a RectF.
      arcOval.set(leftBound, topBound, rightBound, bottomBound);
      canvas.drawArc(arcOval, -90, -percentDecimalToAngle(percentDecimal), false, paint);
    }
  }

  /**
   * Maps a fraction to degrees, 0.25 to 90 and 1 to 360, with no upper clamp.
   */
  private float percentDecimalToAngle(float percentDecimal) {
    return 360f * percentDecimal;
  }

}
