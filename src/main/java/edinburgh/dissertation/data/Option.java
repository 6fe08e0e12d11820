/*
 * Represents one answer choice of a question: an id, display text, an optional stored value, an
 * optional visual and an optional next-question id. The Cursor constructor fills it from a
 * database row and loads the bitmap through DataManager when a visual URL is present. The
 * XmlPullParser constructor reads only the attributes of the current tag, without moving the
 * parser, and throws when id or text is missing. The selected flag starts false and changes only
 * through setSelected. GridQuestion uses isVertical to tell vertical grid options from horizontal
 * ones.
 */
package edinburgh.dissertation.data;

import android.database.Cursor;
import android.graphics.Bitmap;

import org.xmlpull.v1.XmlPullParser;

public class Option {
    /**
     * Thrown when a required attribute is missing for an option at load time from a file
     */
    class MissingRequiredAttributeException extends Exception {
        private final int lineNumber;
        MissingRequiredAttributeException(int lno) {
            lineNumber = lno;
        }
        public int getLineNumber() { return lineNumber; }
    }
    /**
     * Unchecked, unlike the exception above; thrown and caught inside the XML constructor's loop
     * so an out-of-range value is logged.
     */
    private class UnreasonableValueException extends RuntimeException {}

    // IMPORTANT: if you add members, add setters/getters, and update the constructor

    private int id;
    private String text, value;
    private String visualUrl;
    /**
     * Only the Cursor constructor loads this; it stays null for options read from XML or without a
     * visual URL.
     */
    private Bitmap visualBitmap;
    private int nextQuestion;
    private boolean isSelected;
    private boolean isCustom;

    /**
     * Returns true if the object was fully constructed, but valid refers to all the values of this object
     * @return Returns true if the object is valid
     */
    public boolean isValid() {
        return hasValidAttributes();
    }

    private boolean hasValidAttributes() {
        // Requires an id of 0 or more and non-empty text; value, visual and next question are
        // optional.
        return id >= 0 && !text.isEmpty();
    }

    /**
     * Nothing is validated here: a row without an id or text still builds an Option, and callers
     * use isValid to tell.
     */
    Option(Cursor c) {
        // initialize defaults
        id = -1;
        text = "";
        value = "";
        visualUrl = "";
        visualBitmap = null;
        nextQuestion = -1;
        isSelected = false;
        isCustom = false;

        final int columnCount = c.getColumnCount();
        for (int column = 0; column < columnCount; ++column) {
            switch (c.getColumnName(column)) {
                case "id":
                    id = c.isNull(column) ? -1 : c.getInt(column);
                    break;
                case "text":
                    text = c.isNull(column) ? "" : c.getString(column);
                    break;
                case "value":
                    value = c.isNull(column) ? "" : c.getString(column);
                    break;
                case "visualurl":
                    // A blank URL trims to empty and loads no bitmap.
                    visualUrl = c.isNull(column) ? "" : c.getString(column).trim();
                    if (!visualUrl.isEmpty())
                        visualBitmap = DataManager.getInstance(null).getVisual(visualUrl);
                    break;
                case "nextquestion":
                    nextQuestion = c.isNull(column) ? -1 : c.getInt(column);
                    break;
                case "iscustom":
                    // Any positive integer counts as custom; null, zero or a negative number does
                    // not.
                    isCustom = !c.isNull(column) && c.getInt(column) > 0;
                    break;
            }
        }
    }

    Option(XmlPullParser xpp) throws MissingRequiredAttributeException {
        // initialize defaults
        id = -1;
        text = "";
        value = "";
        visualUrl = "";
        visualBitmap = null;
        nextQuestion = -1;  // a value other than -1 indicates that this option should bring up a new question
        isSelected = false;
        isCustom = false;

        int lineNumber = xpp.getLineNumber();
        // Attributes are handled one at a time, and a bad one is logged and skipped. A rejected
        // value such as id="-2" or blank text stays in its field, so the final check still fails.
        // There is no iscustom case here, so options read from XML are never custom.
        for (int i = 0, isize = xpp.getAttributeCount(); i < isize; ++i) {
            try {
                switch (xpp.getAttributeName(i))
                {
                    case "id":
                        id = Integer.parseInt(xpp.getAttributeValue(i));
                        if (id < 0)
                            throw new UnreasonableValueException();
                        break;
                    case "text":
                        text = xpp.getAttributeValue(i).trim();
                        if (text.isEmpty())
                            throw new UnreasonableValueException();
                        break;
                    case "value":
                        value = xpp.getAttributeValue(i).trim();
                        // A blank value is logged and left empty, so getValue falls back to the
                        // text.
                        if (value.isEmpty())
                            throw new UnreasonableValueException();
                        break;
                    case "visual":
                        visualUrl = xpp.getAttributeValue(i).trim();
                        if (visualUrl.isEmpty())
                            throw new UnreasonableValueException();
                        break;
                    case "nextquestion":
                        nextQuestion = Integer.parseInt(xpp.getAttributeValue(i));
                        if (nextQuestion < 0)
                            throw new UnreasonableValueException();
                        break;
                }
            } catch(NumberFormatException e) {
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, a(n) Option/HorizontalOption/VerticalOption expected a number for %s but got '%s'",
                        xpp.getLineNumber(), xpp.getAttributeName(i), xpp.getAttributeValue(i)
                ));
            } catch(UnreasonableValueException e) {
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, a(n) Option/HorizontalOption/VerticalOption read an unreasonable value, '%s', for %s'",
                        xpp.getLineNumber(), xpp.getAttributeValue(i), xpp.getAttributeName(i)
                ));
            }
        }

        // required attributes
        if (!hasValidAttributes())
            throw new MissingRequiredAttributeException(lineNumber);
    }

    /**
     * Subclasses of Option should mark themselves as vertical by overriding this method.
     * @return Returns true if the object refers to a vertical option
     */
    public boolean isVertical() {
        // GridQuestion's Cursor constructor uses this to split rows, casting the true ones to
        // VerticalOption.
        return false;
    }

    public int getID() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        // Falls back to the display text when no value was given, so text "Yes" with no value
        // returns "Yes".
        return (!value.isEmpty() ? value : getText());
    }

    public String getVisualUrl() {
        return visualUrl;
    }

    public Bitmap getVisualBitmap() {
        return visualBitmap;
    }

    public int getNextQuestion() {
        return nextQuestion;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean getIsCustom() {
        return isCustom;
    }
}
