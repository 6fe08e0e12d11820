/*
 * Stands in for another question of the same survey, whose id comes from the for attribute or the
 * additional-data column. Only the database constructor fetches that target through DataManager,
 * passes it this question's next question and marks it aliased. getAdditionalData writes the id
 * back as text for that constructor to parse.
 */
package edinburgh.dissertation.data;

import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

public class AliasQuestion extends Question {

    /**
     * Set true only at the end of the database constructor; isValid checks the target only when
     * this is true.
     */
    private boolean readFromDatabase = false;

    /**
     * The ID of the question this question is pretending to be.
     */
    private int forID = -1;

    /**
     * Null for XML-built instances, and for rows whose additional-data value is null or negative.
     */
    private Question question;

    AliasQuestion(int surveyID, XmlPullParser parser) throws MissingRequiredAttributeException {
        super();

        this.surveyID = surveyID;
        this.responseType = QuestionResponseType.Alias;
        int lineNumber = parser.getLineNumber();
        for(int i = 0, n = parser.getAttributeCount(); i < n; i++){
            try {
                switch (parser.getAttributeName(i)) {
                    case "for":
                        this.forID = Integer.parseInt(parser.getAttributeValue(i));
                        // The negative value stays in forID, so after it is logged
                        // hasValidAttributes still rejects the question.
                        if(this.forID < 0){
                            throw new UnreasonableValueException();
                        }
                        break;
                    case "text":
                        // Ignored.
                        break;
                    default:
                        super.setValue(parser, i);
                }
            } catch(NumberFormatException e){
                // Logging here lets the loop go on to the next attribute; a value left unset is
                // caught afterwards by hasValidAttributes.
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, an AliasQuestion expected a number for %s but got '%s'",
                        parser.getLineNumber(), parser.getAttributeName(i),
                        parser.getAttributeValue(i)));
            } catch(UnreasonableValueException e){
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, an AliasQuestion read an unreasonable value, '%s', for %s'",
                        parser.getLineNumber(), parser.getAttributeValue(i),
                        parser.getAttributeName(i)));
            }
        }
        // lineNumber was taken before the loop, so the exception points at the line where the
        // element starts.
        if(!this.hasValidAttributes()){
            throw new MissingRequiredAttributeException(lineNumber);
        }
    }

    AliasQuestion(Cursor cursor) {
        super();

        for(int i = 0, n = cursor.getColumnCount(); i < n; i++){
            switch (cursor.getColumnName(i)) {
                case DatabaseTags.QuestionAdditionalData:
                    // The lookup just below uses surveyID as it stands when this column is
                    // reached, so column order in the query matters.
                    this.forID = cursor.isNull(i) ?
                            -1 : Integer.parseInt(cursor.getString(i));
                    if(this.forID >= 0) {
                        this.question = DataManager.getInstance(null)
                                .getQuestion(this.surveyID, this.forID);
                    }
                    break;
                default:
                    super.setValue(cursor, i);
            }
        }

        // Ensure the forID question will reference the next-question of this question.
        if(this.question != null){
            this.question.setNextQuestion(this.nextQuestion);
            this.question.setWasAliased();
        }
        this.readFromDatabase = true;
    }

    @Override
    boolean hasValidAttributes() {
        // Only the id, survey id and target id are needed; a -1 default left in any of them fails.
        return this.id >= 0 && this.surveyID >= 0 && this.forID >= 0;
    }

    @Override
    public boolean isValid(){
        // The aliased question is only loaded when this question was read from the database.
        return super.isValid() && (!this.readFromDatabase ||
                (this.question != null && this.question.isValid()));
    }

    @Override
    protected String getAdditionalData() {
        return Integer.toString(this.forID);
    }

    @Override
    public ResponseValuePair[] getResponseValuePair() {
        // An alias holds no answer of its own, so this gives null rather than an array, and
        // setting a response has no effect.
        return null;
    }

    @Override
    public void setResponseValuePair(ResponseValuePair response) {
    }

    public Question getQuestion(){
        return this.question;
    }
}
