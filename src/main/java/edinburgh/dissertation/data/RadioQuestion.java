package edinburgh.dissertation.data;

import android.database.Cursor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a single selection question, where the participant selected one option.
 */
public class RadioQuestion extends SelectionQuestion {
    /**
     * Creates a new single-selection question from an XML file defining the question.
     * @param surveyID The ID of the survey this question belongs to.
     * @param xmlParser The XML parser at the start location, undergoing parsing.
     * @throws IOException
     * @throws XmlPullParserException
     * @throws Question.MissingRequiredAttributeException
     * @throws Option.MissingRequiredAttributeException
     */
    RadioQuestion(int surveyID, XmlPullParser xmlParser)
            throws IOException, XmlPullParserException, Question.MissingRequiredAttributeException,
            Option.MissingRequiredAttributeException {
        // The survey ID and response type are set before the attributes are read, so they hold
        // even when parsing stops with an exception below.
        this.surveyID = surveyID;
        responseType = QuestionResponseType.Radio;

        //Determine the attributes of the question
        int startLineNumber = xmlParser.getLineNumber();
        // Attribute problems are logged one at a time and parsing carries on; only the
        // missing-attribute check below stops construction.
        int numberOfAttributes = xmlParser.getAttributeCount();
        for (int i = 0; i < numberOfAttributes; i++) {
            try {
                switch (xmlParser.getAttributeName(i)) {
                    //All attribute's values are handled by the base class
                    default:
                        super.setValue(xmlParser, i);
                        break;
                }
            }
            catch (NumberFormatException e) {
                // Logged and skipped so that one bad attribute does not abort the whole question.
                DataManager.getInstance(null).logException(String.format("On line %d, a RadioQuestion " +
                                "expected a number for %s but got '%s'", xmlParser.getLineNumber(),
                        xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i)));
            }
            catch (UnreasonableValueException e) {
                DataManager.getInstance(null).logException(String.format("On line %d, a RadioQuestion " +
                                "read an unreasonable value, '%s', for %s'", xmlParser.getLineNumber(),
                        xmlParser.getAttributeValue(i), xmlParser.getAttributeName(i)));
            }
        }

        //If the attributes haven't gotten all of the required attributes, throw an exception.
        if(!hasValidAttributes()) {
            // The line number was taken before the attributes were read, so it points at the
            // question's start tag.
            throw new MissingRequiredAttributeException(startLineNumber);
        }

        // Reads child tags until this question's own end tag; Option tags are handed to the base
        // class, which drops invalid ones.
        int event = xmlParser.next();
        //Loop through the XML document to find Option objects.
        while(event != XmlPullParser.END_DOCUMENT) {
            switch(event) {
                case XmlPullParser.START_TAG:
                    super.handleStartTag(xmlParser);
                    break;
                case XmlPullParser.END_TAG:
                    switch(xmlParser.getName())
                    {
                        // Returning here leaves the parser on </RadioQuestion>, so the Survey loop
                        // resumes after this question.
                        case "RadioQuestion":
                            //Exit the function at the end of this question
                            return;
                        default:
                            break;
                    }
                // END_TAG falls through to here; only the question's own end tag ends the loop.
                default:
                    break;
            }
            event = xmlParser.next();
        }
    }

    /**
     * Creates a new radio question from a Cursor containing question banks from
     * the database.
     * @param questionLine The Cursor containing the question bank from the database.
     */
    RadioQuestion(Cursor questionLine) {
        int numberOfColumns = questionLine.getColumnCount();
        for(int i = 0; i < numberOfColumns; i++) {
            switch (questionLine.getColumnName(i)){
                //All attribute's values are handled by the base class
                default:
                    super.setValue(questionLine, i);
                    break;
            }
        }

        // Runs after the column loop so that the row has been read before surveyID and id are used
        // to look up the options.
        options.addAll(Arrays.asList(DataManager.getInstance(null).getOptions(surveyID, id)));
    }

    @Override
    public ResponseValuePair[] getResponseValuePair() {
        // When no option is selected, the 'Other' text is returned, which is an empty string if
        // none was set.
        int numberOfOptions = options.size();
        //Iterate through the options, looking for the selected one
        for(int i = 0; i < numberOfOptions; i++) {
            if(options.get(i).getIsSelected()) {
                //Get the selected option, and return it as the only response
                return new ResponseValuePair[] {new ResponseValuePair(options.get(i).getText(),
                        options.get(i).getValue())};
            }
        }
        //No option was selected, so return the 'Other' response
        return new ResponseValuePair[] {new ResponseValuePair(otherResponse)};
    }

    @Override
    public void setResponseValuePair(ResponseValuePair response) {
        // Matching ignores surrounding whitespace on both sides. Every non-matching option is
        // cleared, so a response that matches nothing leaves no option selected, and options with
        // equal trimmed text would all be selected.
        int numberOfOptions = options.size();
        //Loop through the options, checking if it's a) the seleted response or b) not
        for(int i = 0; i < numberOfOptions; i++) {
            if(options.get(i).getText().trim().equals(response.response.trim())) {
                //Has a response with the same text, set it to isSelected as this must be selected
                options.get(i).setSelected(true);
            }
            else {
                //Doesn't have same text, so set the isSelected to false as there can be only one true
                options.get(i).setSelected(false);
            }
        }
    }

    @Override
    public int getNextQuestion() {
        if(!wasAliased) {
            //If it isn't an alias question then can proceed
            int numberOfOptions = options.size();
            //Iterate through the options looking for the one selected
            for(int i = 0; i < numberOfOptions; i++) {
                // Only the first selected option decides; a negative next-question value on it
                // falls back to the default.
                if(options.get(i).getIsSelected()) {
                    //Found it
                    if(options.get(i).getNextQuestion() >= 0) {
                        //The selected option has a next-question value, so return that
                        return options.get(i).getNextQuestion();
                    }
                    else {
                        //No next question on the option, therefore use the default
                        break;
                    }
                }
            }
            return super.getNextQuestion();
        }
        //Aliased questions use the default
        return super.getNextQuestion();
    }

    /**
     * Returns the first selected option, or null when none is selected.
     */
    public Option getSelectedOption() {
        //Pull the selected option out of the options
        for(Option option : options) {
            if(option.getIsSelected())
                return option;
        }
        //Failed, so return null as nothing was selected
        return null;
    }
}
