package edinburgh.dissertation.data;

import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

/**
 * A class representing a free-form text question. Any type of data can be input into the question.
 */
public class TextQuestion extends Question {
    /**
     * Used when no maxresponselength attribute or additionaldata column is given, or the column is
     * null.
     */
    private final int defaultMaxResponseLength = 500;
    private String response;

    /**
     * Creates a text question using a filled XML parser.
     * @param surveyID The survey's ID number to link this question to.
     * @param xmlParser A filled XML parser being parsed somewhere during a survey's parsing.
     * @throws MissingRequiredAttributeException
     */
    TextQuestion(int surveyID, XmlPullParser xmlParser) throws MissingRequiredAttributeException {
        this.surveyID = surveyID;
        responseType = QuestionResponseType.Text;
        // Set before the attributes are read so that an absent maxresponselength keeps the
        // default.
        maxResponseLength = defaultMaxResponseLength;

        int startLineNumber = xmlParser.getLineNumber();
        // Only the start tag's attributes are read. The parser is not advanced, so the Survey loop
        // continues from this tag.
        int numberOfAttributes = xmlParser.getAttributeCount();
        for (int i = 0; i < numberOfAttributes; i++) {
            try {
                switch (xmlParser.getAttributeName(i)) {
                    //TextQuestion handles maxresponselength itself instead of passing it to Question
                    case "maxresponselength":
                        int length = Integer.parseInt(xmlParser.getAttributeValue(i));
                        // Zero is rejected here, unlike in SelectionQuestion, which accepts it.
                        if (length <= 0)
                            throw new UnreasonableValueException();
                        maxResponseLength = length;
                        break;
                    //Super handles the shared attributes
                    default:
                        super.setValue(xmlParser, i);
                        break;
                }
            }
            catch (NumberFormatException e) {
                DataManager.getInstance(null).logException(String.format("On line %d, a TextQuestion " +
                                "expected a number for %s but got '%s'", xmlParser.getLineNumber(),
                        xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i)));
            }
            catch (UnreasonableValueException e) {
                DataManager.getInstance(null).logException(String.format("On line %d, a TextQuestion " +
                                "read an unreasonable value, '%s', for %s'", xmlParser.getLineNumber(),
                        xmlParser.getAttributeValue(i), xmlParser.getAttributeName(i)));
            }
        }

        //If the question is missing a pivotal attribute throw exception.
        if (!hasValidAttributes())
            throw new MissingRequiredAttributeException(startLineNumber);
    }

    /**
     * Creates a text question using a Cursor at a question-bank location.
     * @param questionLine The Cursor pointing at a question-bank location.
     */
    TextQuestion(Cursor questionLine) {
        maxResponseLength = defaultMaxResponseLength;
        int numberOfColumns = questionLine.getColumnCount();
        for(int i = 0; i < numberOfColumns; i++) {
            // This catch also covers the base class handler, so any NumberFormatException from it
            // is ignored.
            try {
                switch (questionLine.getColumnName(i)) {
                    case "additionaldata":
                        // An unparsable string is swallowed below and keeps the default of 500.
                        maxResponseLength = questionLine.isNull(i) ?
                                defaultMaxResponseLength : Integer.parseInt(questionLine.getString(i));
                        break;
                    default:
                        super.setValue(questionLine, i);
                        break;
                }
            }
            catch(NumberFormatException e) {}
        }
    }

    @Override
    protected String getAdditionalData() {
        return Integer.toString(maxResponseLength);
    }

    @Override
    public ResponseValuePair[] getResponseValuePair() {
        // The response is null until setResponseValuePair is called, and the value mirrors it.
        return new ResponseValuePair[] {new ResponseValuePair(response)};
    }

    @Override
    public void setResponseValuePair(ResponseValuePair response) {
        // Length is counted in UTF-16 chars. Example: with the default of 500, a 620-char answer
        // keeps its first 500 chars.
        if (response.response.length() <= maxResponseLength)
            this.response = response.response;
        else { //The response entered is too long, aim to save as much data as possible
            //by keeping the early part of the response (regardless of how the question
            //begins) and truncating the rest.
            this.response = response.response.substring(0, maxResponseLength);
        }
    }
}
