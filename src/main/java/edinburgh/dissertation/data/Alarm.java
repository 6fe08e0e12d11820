package edinburgh.dissertation.data;

import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

/**
 * Represents a scheduled trigger for a survey.
 */
public class Alarm {

    /**
     * The hour of the day to start the survey (inclusive).
     */
    private int from = -1;
    /**
     * The hour of the day to end the survey.
     */
    private int to = -1;
    /**
     * The id of the survey that triggers at this time.
     */
    private int survey = -1;

    /**
     * Reads the Alarm from the database.
     * @param cursor The cursor pointing at the alarm information in the database.
     */
    Alarm(Cursor cursor){
        // Only the three known columns are read; others are ignored. A NULL or absent column
        // leaves -1, and nothing is range-checked here, so callers rely on isValid before using a
        // row.
        for(int i = 0, n = cursor.getColumnCount(); i < n; i++){
            switch (cursor.getColumnName(i)) {
                case DatabaseTags.AlarmFrom:
                    from = cursor.isNull(i) ? -1 : cursor.getInt(i);
                    break;
                case DatabaseTags.AlarmTo:
                    to = cursor.isNull(i) ? -1 : cursor.getInt(i);
                    break;
                case DatabaseTags.AlarmSurvey:
                    survey = cursor.isNull(i) ? -1 : cursor.getInt(i);
                    break;
            }
        }
    }

    /**
     * Parses an alarm from the XML format. Note that the parser must be pointing at an alarm,
     * otherwise results will likely be unpredictable.
     * @param parser An XML parser, pointing at an alarm, with the correct file.
     * @throws MissingRequiredAttributeException Thrown iff the alarm is missing a valid from, to or
     * triggersurvey attribute.
     */
    Alarm(XmlPullParser parser) throws MissingRequiredAttributeException {
        // Taken before the attribute loop so the thrown exception names the line of the alarm
        // element itself.
        int lineNumber = parser.getLineNumber();
        // A bad attribute does not stop the loop: each problem is logged, unknown attributes are
        // skipped, and a repeated attribute keeps its last value.
        for(int i = 0, n = parser.getAttributeCount(); i < n; i++){
            try {
                switch (parser.getAttributeName(i)) {
                    case "from":
                        // The value is stored before the range check, so from="25" stays in the
                        // field, is logged below, and then fails hasValidAttributes.
                        this.from = Integer.parseInt(parser.getAttributeValue(i));
                        if(!isFromValid(this.from)){
                            throw new UnreasonableValueException();
                        }
                        break;
                    case "to":
                        this.to = Integer.parseInt(parser.getAttributeValue(i));
                        if(!isToValid(this.to)){
                            throw new UnreasonableValueException();
                        }
                        break;
                    case "triggersurvey":
                        this.survey = Integer.parseInt(parser.getAttributeValue(i));
                        if(this.survey < 0){
                            throw new UnreasonableValueException();
                        }
                        break;
                }
            } catch(NumberFormatException e){
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, an Alarm expected a number for %s but got '%s'",
                        parser.getLineNumber(), parser.getAttributeName(i),
                        parser.getAttributeValue(i)));
            } catch(UnreasonableValueException e){
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, an Alarm read an unreasonable value, '%s', for %s",
                        parser.getLineNumber(), parser.getAttributeValue(i),
                        parser.getAttributeName(i)));
            }
        }
        // A missing attribute keeps -1 and fails here just like a rejected one.
        if(!this.hasValidAttributes()){
            throw new MissingRequiredAttributeException(lineNumber);
        }
    }

    /**
     * Checks the individual field values.
     * @return True iff the from, to and survey values are each valid.
     */
    private boolean hasValidAttributes(){
        // Survey ids must be at least 1 here. A triggersurvey of 0 passes the parse-time check
        // without a log entry but still fails here.
        return isFromValid(this.from) && isToValid(this.to) && this.survey > 0;
    }

    /**
     * Indicates whether the alarm is valid. This expands on hasValidAttributes, ensuring that
     * the from time is before the to time.
     * @return True iff has valid attributes and from time has a lower value than to time.
     */
    public boolean isValid(){
        // The XML constructor does not check this, so an alarm with from 9 and to 9 is built but
        // reports invalid. The widest window allowed is from 0 to 24.
        return this.hasValidAttributes() && this.from < this.to;
    }

    /**
     * Ensures that the data in a from value -- indicating the hour of the day that the check should
     * start -- is reasonable: it should be greater than or equal to 0 and less than or equal
     * to 23.
     * @param from The value to be tested.
     * @return True iff from is reasonable.
     */
    private static boolean isFromValid(int from){
        return from >= 0 && from <= 23;
    }

    /**
     * Ensures that the data in a to value -- indicating the hour of the day that the check should
     * end -- is a reasonable value. It should be greater than zero and less than or equal to 24.
     * @param to The value to be tested.
     * @return True iff to is reasonable.
     */
    private static boolean isToValid(int to){
        return to >= 1 && to <= 24;
    }

    /**
     * The hour of the day to start the trigger (inclusive). The value is between 0 and 23
     * inclusive.
     * @return The from value.
     */
    public int getFrom(){ return this.from; }

    /**
     * The hour of the day to end the trigger. The value is between 1 and 24
     * inclusive.
     * @return The to value.
     */
    public int getTo(){
        return this.to;
    }

    /**
     * The ID of the survey to be triggered.
     * @return A positive, non-zero id.
     */
    public int getSurvey(){
        // A positive id holds for alarms built from XML; one read from a cursor may return -1.
        return this.survey;
    }

    /**
     * Carries the line where the alarm element started, taken before its attributes were read.
     */
    class MissingRequiredAttributeException extends Exception {

        private final int lineNumber;

        MissingRequiredAttributeException(int lineNumber) {
            this.lineNumber = lineNumber;
        }

        public int getLineNumber() {
            return this.lineNumber;
        }
    }

    /**
     * Used only inside the XML constructor, so out-of-range values take the same logging path as
     * parse errors.
     */
    private class UnreasonableValueException extends Exception {
    }
}
