package edinburgh.dissertation.data;

import android.database.Cursor;
import android.graphics.Bitmap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Subclass constructors fill the shared fields through the setValue helpers, then add their own.
 */
public abstract class Question {
    /**
     * Thrown when a required attribute is missing for a question at load time from a file
     */
    class MissingRequiredAttributeException extends Exception {
        private final int lineNumber;
        MissingRequiredAttributeException(int lno) {
            lineNumber = lno;
        }
        public int getLineNumber() { return lineNumber; }
    }
    /**
     * Unchecked, so setValue can throw it through callers that catch only NumberFormatException.
     */
    class UnreasonableValueException extends RuntimeException {}

    public enum QuestionResponseType {
        Unset, Alias, Checkbox, Radio, Text, Grid, Time, Timespan, Slider
    }

    // IMPORTANT: if you add members, add setters/getters, and update the constructor

    int id;
    int surveyID;
    private String text;
    private String visualUrl;
    private Bitmap visualBitmap;
    QuestionResponseType responseType;
    int maxResponseLength;
    int nextQuestion;
    boolean wasAliased;

    /**
     * These defaults fail hasValidAttributes until id, surveyID and text are all set.
     */
    Question() {
        // initialize defaults
        id = -1;
        surveyID = -1;
        text = "";
        visualUrl = "";
        visualBitmap = null;
        responseType = QuestionResponseType.Unset;
        maxResponseLength = 0;
        nextQuestion = -1;
        wasAliased = false;
    }

    /**
     * Returns true if the object was fully constructed, but valid refers to all the values of this object
     * @return Returns true if the object is valid
     */
    public boolean isValid() {
        return hasValidAttributes();
    }

    /**
     * Returns true if the object has all required attributes and those attributes are acceptable
     * Should only be called from subclasses after their attributes have already been initialized
     * @return Returns true if the object meets the basic attribute criteria
     */
    boolean hasValidAttributes() {
        // The XML setValue never sets surveyID, so file-based subclasses must set it themselves.
        return id >= 0 && surveyID >= 0 && !text.isEmpty();
    }

    /**
     * Sets values usually shared between children from an XmlPullParser.
     * This is a helper for the constructor and should not be called from elsewhere
     * @param xpp An XmlPullParser pointing at the start tag of a question
     * @param attributeNumber Index of the attribute to read
     */
    void setValue(XmlPullParser xpp, int attributeNumber)
            throws UnreasonableValueException {
        switch(xpp.getAttributeName(attributeNumber)) {
            case "id":
                // A non-number throws NumberFormatException to the caller. A negative id is stored
                // and then rejected.
                id = Integer.parseInt(xpp.getAttributeValue(attributeNumber));
                if (id < 0)
                    throw new UnreasonableValueException();
                break;
            case "text":
                text = xpp.getAttributeValue(attributeNumber).trim();
                if (text.isEmpty())
                    throw new UnreasonableValueException();
                break;
            case "visual":
                visualUrl = xpp.getAttributeValue(attributeNumber).trim();
                if (visualUrl.isEmpty())
                    throw new UnreasonableValueException();
                break;
            case "nextquestion":
                // Unlike Option, any integer is accepted here, including negatives.
                nextQuestion = Integer.parseInt(xpp.getAttributeValue(attributeNumber));
                break;
        }
    }

    /**
     * Sets values usually shared between children from a Cursor.
     * This is a helper for the constructor and should not be called from elsewhere
     * @param c Cursor containing data from our database
     * @param column Index of the column to read
     */
    void setValue(Cursor c, int column) {
        // The database stores the question text under "prompt". maxResponseLength is not read from
        // either source here.
        switch (c.getColumnName(column)) {
            case "id":
                id = !c.isNull(column) ? c.getInt(column) : -1;
                break;
            case "surveyid":
                surveyID = !c.isNull(column) ? c.getInt(column) : -1;
                break;
            case "prompt":
                text = c.isNull(column) ? "" : c.getString(column);
                break;
            case "visualurl":
                visualUrl = c.isNull(column) ? "" : c.getString(column).trim();
                if (!visualUrl.isEmpty())
                    visualBitmap = DataManager.getInstance(null).getVisual(visualUrl);
                break;
            case "type":
                responseType = c.isNull(column) ? QuestionResponseType.Unset
                        : QuestionResponseType.valueOf(c.getString(column));
                break;
            case "nextquestion":
                nextQuestion = !c.isNull(column) ? c.getInt(column) : -1;
                break;
        }
    }

    public final int getID() {
        return id;
    }

    public final int getSurveyID() {
        return surveyID;
    }

    public final String getText() {
        return text;
    }

    public String getVisualUrl() {
        return visualUrl;
    }

    public Bitmap getVisualBitmap() {
        return visualBitmap;
    }

    public final QuestionResponseType getResponseType() {
        return responseType;
    }

    /**
     * @return Returns the values that represent the response to the question
     */
    public abstract ResponseValuePair[] getResponseValuePair();

    /**
     * Allows a question to be set with a past response so that it can be resumed
     * @param responseValuePair Response to set on the question
     */
    public abstract void setResponseValuePair(ResponseValuePair responseValuePair);

    /**
     * Allows children to attach extra data for special question types.
     * @return A string representing the additional data
     */
    String getAdditionalData() {
        // Empty by default. GridQuestion returns its line counts as "H:V".
        return "";
    }

    public final int getMaxResponseLength() {
        return maxResponseLength;
    }

    /**
     * Allows a question to dictate which question comes next.
     * @return Returns the question ID of the following question
     */
    public int getNextQuestion() {
        // Returns -1 when no next question was set.
        return nextQuestion;
    }

    final void setNextQuestion(int nextQuestion) {
        this.nextQuestion = nextQuestion;
    }

    /**
     * This question was at one point originally an alias.
     */
    final void setWasAliased() {
        wasAliased = true;
    }
}
