package edinburgh.dissertation.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * A TextView whose text reads from top to bottom: it is drawn turned a quarter turn clockwise, so
 * its width and height are swapped when it is measured.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(final Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measured as a horizontal TextView given the other axis, then turned.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();

        canvas.save();
        // After the turn, the view's right edge is the top of the text.
        canvas.translate(getWidth(), 0);
        canvas.rotate(90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
