package edinburgh.dissertation.data;

import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class representing the questionnaire to be taken.
 * This class reads in from XML data with a "Survey" node.
 */
public class Survey {
    /**
     * Set only by the Cursor constructor; lets isValid accept a survey with no loaded questions.
     */
    private boolean readFromDatabase = false;
    private int id = -1;
    private String name = "";
    /**
     * -1 marks an unset value, which hasValidAttributes rejects.
     */
    private int firstQuestion = -1;
    private String instructions = "";

    private final ArrayList<Question> questions = new ArrayList<>();

    /**
     * Creates a local representation of the XML data from the 'Survey' element.
     * @param xmlParser The XML parser, at the start location, for the XML file.
     * @throws IOException
     * @throws XmlPullParserException
     * @throws MissingRequiredAttributeException
     * @throws Question.MissingRequiredAttributeException
     * @throws Option.MissingRequiredAttributeException
     */
    Survey(XmlPullParser xmlParser) throws IOException, XmlPullParserException,
            MissingRequiredAttributeException, Question.MissingRequiredAttributeException,
            Option.MissingRequiredAttributeException {

        int startLineNumber = xmlParser.getLineNumber();
        int numberOfAttributes = xmlParser.getAttributeCount();

        //Read each of the attributes for the tag in the XML document
        for (int i = 0; i < numberOfAttributes; i++) {
            try {
                switch (xmlParser.getAttributeName(i)) {
                    case "id":
                        // The value is stored before the range check, so a rejected negative still
                        // fails hasValidAttributes below.
                        id = Integer.parseInt(xmlParser.getAttributeValue(i));
                        if (id < 0)
                            throw new UnreasonableValueException();
                        break;
                    case "name":
                        name = xmlParser.getAttributeValue(i).trim();
                        if (name.isEmpty())
                            throw new UnreasonableValueException();
                        break;
                    case "firstquestion":
                        // The value is stored before the range check, so a rejected negative still
                        // fails hasValidAttributes below.
                        firstQuestion = Integer.parseInt(xmlParser.getAttributeValue(i));
                        if (firstQuestion < 0)
                            throw new UnreasonableValueException();
                        break;
                    // Unknown attributes are ignored without logging.
                    default:
                        break;
                }
            }
            catch (NumberFormatException e) {
                //Log a message if it found a bad integer
                DataManager.getInstance(null).logException(String.format("On line %d, a Survey " +
                        "expected a number for %s but got '%s'", xmlParser.getLineNumber(),
                        xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i)));
            }
            catch (UnreasonableValueException e) {
                DataManager.getInstance(null).logException(String.format("On line %d, a Survey " +
                                "read an unreasonable value, '%s', for %s",
                        xmlParser.getLineNumber(), xmlParser.getAttributeValue(i),
                        xmlParser.getAttributeName(i)));
            }
        }

        //Check for having required values
        if(!hasValidAttributes())
            throw new MissingRequiredAttributeException(startLineNumber);

        // Name of the most recent start tag, used to assign TEXT events. It is cleared at every
        // end tag so that text after </Instructions> is not taken.
        String topicName = "";
        int event = xmlParser.next();

        //Loop through the XML document looking for XML tags to act on
        while(event != XmlPullParser.END_DOCUMENT) {
            switch(event) {
                case XmlPullParser.START_TAG:
                    topicName = xmlParser.getName();
                    switch(xmlParser.getName()) {
                        //When it finds 'A*Question', create the appropriate question
                        //type and (if it is valid) add to the questions list.
                        case "AliasQuestion":
                            // Each question constructor reads from its own start tag onward and
                            // receives this survey's id, already checked to be non-negative.
                            AliasQuestion aq = new AliasQuestion(id, xmlParser);

                            // Questions failing isValid are dropped silently, while a
                            // MissingRequiredAttributeException from a constructor aborts the
                            // whole survey.
                            if (aq.isValid()) {
                                questions.add(aq);
                            }
                            break;
                        case "CheckboxQuestion":
                            CheckboxQuestion cq = new CheckboxQuestion(id, xmlParser);

                            if (cq.isValid()) {
                                questions.add(cq);
                            }
                            break;
                        case "RadioQuestion":
                            RadioQuestion rq = new RadioQuestion(id, xmlParser);

                            if (rq.isValid()) {
                                questions.add(rq);
                            }
                            break;
                        case "TextQuestion":
                            TextQuestion tq = new TextQuestion(id, xmlParser);

                            if (tq.isValid()) {
                                questions.add(tq);
                            }
                            break;
                        case "GridQuestion":
                            GridQuestion gq = new GridQuestion(id, xmlParser);

                            if (gq.isValid()) {
                                questions.add(gq);
                            }
                            break;
                        case "TimeQuestion":
                            TimeQuestion timeq = new TimeQuestion(id, xmlParser);

                            if (timeq.isValid()) {
                                questions.add(timeq);
                            }
                            break;
                        case "TimespanQuestion":
                            TimespanQuestion timespanq = new TimespanQuestion(id, xmlParser);

                            if (timespanq.isValid()) {
                                questions.add(timespanq);
                            }
                            break;
                        case "SliderQuestion":
                            SliderQuestion sq = new SliderQuestion(id, xmlParser);

                            if (sq.isValid()) {
                                questions.add(sq);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    topicName = "";
                    switch(xmlParser.getName()) {
                        //If it's the end of the Survey tag, complete the method
                        case "Survey":
                            // Returning at </Survey> leaves any later content for the caller.
                            return;
                        default:
                            break;
                    }
                    break;
                case XmlPullParser.TEXT:
                    switch(topicName) {
                        //Under the 'Instructions' tag of the 'Survey' tag, add the text.
                        case "Instructions":
                            // Replaces rather than appends, so with several Instructions elements
                            // only the last one is kept.
                            instructions = xmlParser.getText().trim();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            event = xmlParser.next();
        }
    }

    /**
     * Creates a Survey object from a database row.
     * @param surveyLine Cursor at a survey's location in the database.
     */
    Survey(Cursor surveyLine) {
        int numberOfColumns = surveyLine.getColumnCount();
        for (int i = 0; i < numberOfColumns; i++) {
            switch (surveyLine.getColumnName(i)){
                case "id":
                    // Null columns give the unset defaults, which hasValidAttributes rejects.
                    id = surveyLine.isNull(i)? -1 : surveyLine.getInt(i);
                    break;
                case "name":
                    name = surveyLine.isNull(i)? "" : surveyLine.getString(i);
                    break;
                case "firstquestion":
                    firstQuestion = surveyLine.isNull(i)? -1 : surveyLine.getInt(i);
                    break;
                case "instructions":
                    instructions = surveyLine.isNull(i)? "" : surveyLine.getString(i);
                    break;
                default:
                    break;
            }
        }
        // No questions are loaded here, so the list stays empty for database surveys.
        readFromDatabase = true;
    }

    private boolean hasValidAttributes() {
        //Naive check that the values are filled with something
        //Others require work to validate
        return id >= 0 && !name.isEmpty() && firstQuestion >= 0;
    }

    /**
     * A database survey needs only valid attributes; an XML survey also needs a question whose ID
     * equals firstQuestion.
     */
    public boolean isValid() {
        if(hasValidAttributes()) {
            if(!questions.isEmpty()) {
                //Check each of the questions
                //Need to ensure the firstquestion is a valid value
                for(Question question : questions) {
                    // A match on any one question is enough.
                    if(question.getID() == firstQuestion) //Ensures first-question is valid
                        return true;
                }
            }
            else if(readFromDatabase) {
                //If it read in from the database and not from the XML file,
                //then trust that as being valid.
                return true;
            }
        }

        return false;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFirstQuestion() {
        return firstQuestion;
    }

    public String getInstructions() {
        return instructions;
    }

    public Question[] getQuestions() {
        // Callers get a new array and cannot alter the list itself, but the Question objects are
        // shared.
        Question[] temp = new Question[questions.size()];

        return questions.toArray(temp);
    }

    class MissingRequiredAttributeException extends Exception {
        /**
         * The line number where the tag's start point is.
         */
        private final int lineNumber;

        /**
         * Exception creator.
         * @param lineNumber Line number where the tag being parsed starts.
         */
        MissingRequiredAttributeException(int lineNumber) {
            // Line of the start tag being parsed, captured before its attributes were read.
            this.lineNumber = lineNumber;
        }

        public int getLineNumber() {
            return lineNumber;
        }
    }

    /**
     * An exception to signify a value from the XML was an error.
     */
    private class UnreasonableValueException extends Exception {
    }
}
