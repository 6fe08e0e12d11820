package edinburgh.dissertation.data;

import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a question which has a slider with n divisions on it.
 */
public class SliderQuestion extends SelectionQuestion {
    private boolean isPosNegStyle = false;
    /**
     * -1 means no categories were given; setDefaultResponse then starts the slider at 0.
     */
    private int categories = -1;
    private String positiveVisualUrl = "";
    private String negativeVisualUrl = "";
    private Bitmap positiveVisualBitmap = null;
    private Bitmap negativeVisualBitmap = null;
    private int response;

    /**
     * Creates a new slider question reading in from the XML file at the xmlParser's location.
     * @param surveyID The ID of the survey this question belongs to.
     * @param xmlParser The XML parser at the start location, undergoing parsing.
     * @throws XmlPullParserException
     * @throws IOException
     * @throws Question.MissingRequiredAttributeException
     * @throws Option.MissingRequiredAttributeException
     */
    SliderQuestion(int surveyID, XmlPullParser xmlParser) throws XmlPullParserException,
            IOException, Question.MissingRequiredAttributeException,
            Option.MissingRequiredAttributeException {
        this.surveyID = surveyID;
        responseType = QuestionResponseType.Slider;

        //Determine the attributes of the question
        int startLineNumber = xmlParser.getLineNumber();
        int numberOfAttributes = xmlParser.getAttributeCount();
        for (int i = 0; i < numberOfAttributes; i++) {
            try {
                switch (xmlParser.getAttributeName(i)) {
                    case "style":
                        String styleValue = xmlParser.getAttributeValue(i);
                        // Only plus_minus is recognised; any other style is logged and the slider
                        // keeps the default style.
                        if (styleValue.equals("plus_minus"))
                            isPosNegStyle = true;
                        else
                            DataManager.getInstance(null).logException(String.format("An unsupported style, %s, was found on a SliderQuestion."
                                    , styleValue));
                        break;
                    case "categories":
                        categories = Integer.parseInt(xmlParser.getAttributeValue(i));
                        if (categories <= 1) //At least two categories are required
                            throw new UnreasonableValueException();
                        break;
                    case "positivegraphic":
                        positiveVisualUrl = xmlParser.getAttributeValue(i);
                        break;
                    case "negativegraphic":
                        negativeVisualUrl = xmlParser.getAttributeValue(i);
                        break;
                    default:
                        super.setValue(xmlParser, i);
                        break;
                }
            }
            catch (NumberFormatException e) {
                DataManager.getInstance(null).logException(String.format("On line %d, a SliderQuestion " +
                                "expected a number for %s but got '%s'", xmlParser.getLineNumber(),
                        xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i)));
            }
            catch (UnreasonableValueException e) {
                DataManager.getInstance(null).logException(String.format("On line %d, a SliderQuestion " +
                                "read an unreasonable value, '%s', for %s'", xmlParser.getLineNumber(),
                        xmlParser.getAttributeValue(i), xmlParser.getAttributeName(i)));
            }
        }

        //Check for having required values
        //Don't need to include isPosNegStyle as it's a false default
        if(!hasValidAttributes()) {
            // The line number points at the slider's start tag, captured before the attributes
            // were read.
            throw new MissingRequiredAttributeException(startLineNumber);
        }
        //The graphics are expected in pairs, so log if only one of them was given
        if(positiveVisualUrl.isEmpty() != negativeVisualUrl.isEmpty())
            DataManager.getInstance(null).logException(String.format("On line %d, a SliderQuestion " +
                    "contained a %s or a %s attribute but not both.", startLineNumber,
                    "positivegraphic", "negativegraphic"));

        int event = xmlParser.next();

        //Loop through the XML document for tags
        while(event != XmlPullParser.END_DOCUMENT) {
            switch(event) {
                case XmlPullParser.START_TAG:
                    super.handleStartTag(xmlParser);
                    break;
                case XmlPullParser.END_TAG:
                    switch(xmlParser.getName()) {
                        case "SliderQuestion":
                            setDefaultResponse();
                            return;
                        default:
                            break;
                    }
                default:
                    break;
            }
            event = xmlParser.next();
        }
        setDefaultResponse();
    }

    /**
     * Creates a new slider question from a Cursor.
     * @param questionLine The Cursor at a question-bank location in the database.
     */
    SliderQuestion(Cursor questionLine) {
        int numberOfColumns = questionLine.getColumnCount();
        for (int i = 0; i < numberOfColumns; i++) {
            switch (questionLine.getColumnName(i)){
                case "additionaldata":
                    // The column holds the getAdditionalData form: style;categories;positive
                    // URL;negative URL.
                    String additionalDataString = questionLine.getString(i).trim();

                    if(!additionalDataString.isEmpty()) {
                        // The limit of -1 keeps trailing empty fields, so "true;4;up.png;" still
                        // yields four fields.
                        String[] additionalDataArray = additionalDataString.split(";", -1);

                        if(additionalDataArray.length >= 1)
                            isPosNegStyle = Boolean.parseBoolean(additionalDataArray[0]);
                        if(additionalDataArray.length >= 2)
                            categories = Integer.parseInt(additionalDataArray[1]);
                        if(additionalDataArray.length >= 4) {
                            positiveVisualUrl = additionalDataArray[2];
                            negativeVisualUrl = additionalDataArray[3];
                            // Both visuals are requested when either URL is set, so getVisual may
                            // be called with an empty URL.
                            if (!positiveVisualUrl.isEmpty() || !negativeVisualUrl.isEmpty()) {
                                positiveVisualBitmap = DataManager.getInstance(null).getVisual(positiveVisualUrl);
                                negativeVisualBitmap = DataManager.getInstance(null).getVisual(negativeVisualUrl);
                            }
                        }
                    }
                    break;
                default:
                    super.setValue(questionLine, i);
                    break;
            }
        }

        // Runs after the column loop so that style and categories are already known.
        setDefaultResponse();

        // Runs after the column loop so that the row has been read before surveyID and id are used
        // to look up the options.
        options.addAll(Arrays.asList(DataManager.getInstance(null).getOptions(surveyID, id)));
    }

    /**
     * Examples: plus_minus with 4 categories starts at 1. With 5 categories, or with categories
     * unset (-1), it starts at 0.
     */
    private void setDefaultResponse() {
        //Pos/neg sliders with an even number of categories start at 1, all others at 0
        if (isPosNegStyle && categories > 0 && categories%2 == 0) {
            response = 1;
        }
        else
            response = 0;
    }

    @Override
    public ResponseValuePair[] getResponseValuePair() {
        return new ResponseValuePair[] { new ResponseValuePair(Integer.toString(response)) };
    }

    @Override
    public void setResponseValuePair(ResponseValuePair response) {
        try {
            // A non-integer response is ignored and the previous value is kept.
            this.response = Integer.parseInt(response.response);
        } catch (NumberFormatException e) {}
    }

    @Override
    public boolean isValid() {
        // Unlike SelectionQuestion.isValid, this does not require any options.
        return hasValidAttributes();
    }

    @Override
    public String getAdditionalData() {
        // Example: "true;5;up.png;down.png". The Cursor constructor reads this back by splitting
        // on ';'.
        return Boolean.toString(isPosNegStyle) + ";" + categories + ";" + positiveVisualUrl + ";" + negativeVisualUrl;
    }

    /**
     * Returns if the question follows a positive/negative style.
     * The 'Do you approve' style.
     * @return If it's a positive/negative style question or not.
     */
    public boolean getIsPosNegStyle() {
        return isPosNegStyle;
    }

    /**
     *
     * @return The number of categories paired with the integer responses on a slider.
     */
    public int getCategories() {
        return categories;
    }

    /**
     * True if the question has an image for the positive or negative value of the slider (when
     * the style is pos/neg).
     * @return True if there is a positive or negative image.
     */
    public boolean hasPositiveNegativeGraphics() {
        // True when either URL is set, even if only one of the pair was given.
        return !positiveVisualUrl.isEmpty() || !negativeVisualUrl.isEmpty();
    }

    /**
     *
     * @return The URL for the positive visual, if there is one.
     */
    public String getPositiveVisualUrl() {
        return positiveVisualUrl;
    }

    /**
     *
     * @return The bitmap for the positive visual, if there is one.
     */
    public Bitmap getPositiveVisualBitmap() {
        // Only loaded by the Cursor constructor; null for questions parsed from XML.
        return positiveVisualBitmap;
    }

    /**
     *
     * @return The URL for the negative visual, if there is one.
     */
    public String getNegativeVisualUrl() {
        return negativeVisualUrl;
    }

    /**
     *
     * @return The bitmap for the negative visual, if there is one.
     */
    public Bitmap getNegativeVisualBitmap() {
        // Only loaded by the Cursor constructor; null for questions parsed from XML.
        return negativeVisualBitmap;
    }
}
