/*
 * Represents a goal with an id, a name, a target count, a reset interval and, when loaded from a
 * file, the ids of the surveys it tracks. One constructor builds it from a database Cursor row and
 * then asks DataManager for the completed count to use as progress. The other reads a <Goal>
 * element from an XmlPullParser and collects survey ids from nested <Include> tags.
 * readFromDatabase records which constructor ran, and isValid applies a different extra rule to
 * each source.
 */
package edinburgh.dissertation.data;

import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Goal {
    /**
     * None is the default in both constructors when no interval is read.
     */
    enum ResetInterval { None, Daily, Weekly, Monthly, Yearly }

    /**
     * Thrown when a required attribute is missing for a goal at load time from a file
     */
    class MissingRequiredAttributeException extends Exception {
        private final int lineNumber;
        MissingRequiredAttributeException(int lno) {
            lineNumber = lno;
        }
        public int getLineNumber() { return lineNumber; }
    }
    /**
     * Signals a value that parsed but is out of range; it is always caught inside the XML
     * constructor and turned into a logged message, so it never leaves the class.
     */
    private class UnreasonableValueException extends Exception {}

    // true if the object was read from the database, and false if the object was read from file
    private boolean readFromDatabase;

    // IMPORTANT: if you add members, add setters/getters, and update the constructor

    private int id;
    private String name;
    private int count;
    private ResetInterval resetInterval;

    private final ArrayList<Integer> surveyIds;
    /**
     * Completed count from DataManager for database goals; stays -1 for goals read from a file.
     */
    private int progress;

    /**
     * Returns true if the object was fully constructed, but valid refers to all the values in the object
     * @return Returns true if the object is valid
     */
    public boolean isValid() {
        // Each source has its own extra requirement: a file goal with no <Include> ids is invalid,
        // and a database goal is invalid if the completed-count lookup gave a negative number.
        // Example: a file goal with id 2, name "Walk" and count 5 but no includes returns false.
        return hasValidAttributes() &&              // the Goal must have valid attributes
                (readFromDatabase || !surveyIds.isEmpty()) && // it must have surveys to track
                (!readFromDatabase || progress >= 0);         // objects from the database need to have progress loaded
    }

    private boolean hasValidAttributes() {
        // The defaults -1, "" and -1 all fail this check, so any required attribute that was
        // missing or rejected makes it false.
        return id >= 0 && !name.isEmpty() && count > 0;
    }

    Goal(Cursor c) {
        // initialize defaults
        surveyIds = new ArrayList<>();
        id = -1;
        name = "";
        count = -1;
        resetInterval = ResetInterval.None;

        final int columnCount = c.getColumnCount();
        for (int column = 0; column < columnCount; ++column) {
            switch (c.getColumnName(column)) {
                case "id":
                    id = c.isNull(column) ? -1 : c.getInt(column);
                    break;
                case "name":
                    name = c.isNull(column) ? "" : c.getString(column);
                    break;
                case "count":
                    count = c.isNull(column) ? -1 : c.getInt(column);
                    break;
                case "resetinterval":
                    // valueOf throws IllegalArgumentException unless the stored text is an exact
                    // constant name such as "Weekly".
                    resetInterval = c.isNull(column) ? ResetInterval.None : ResetInterval.valueOf(c.getString(column));
                    break;
            }
        }
        // Runs after the loop so the lookup uses the loaded id and interval, whatever their column
        // order.
        progress = DataManager.getInstance(null).getCompletedCountForGoal(id, resetInterval);
        readFromDatabase = true;
    }

    /**
     * Creates a Goal object from a parser, which must be pointing at a <Goal> start tag
     * @param xpp An XmlPullParser
     * @throws XmlPullParserException
     * @throws IOException
     * @throws MissingRequiredAttributeException
     */
    Goal(XmlPullParser xpp)
            throws XmlPullParserException, IOException, MissingRequiredAttributeException {
        // initialize defaults
        readFromDatabase = false;
        surveyIds = new ArrayList<>();
        id = -1;
        name = "";
        count = -1;
        resetInterval = ResetInterval.None;
        progress = -1;

        // Taken before attributes are read or the parser moves, so the exception below names the
        // line of the <Goal> start tag.
        int lineNumber = xpp.getLineNumber();

        // Each attribute is handled on its own: a bad number or an out-of-range value is logged
        // and the loop moves on. A rejected value such as id="-4" stays in the field, so the later
        // check fails; unknown attribute names are ignored.
        for (int i = 0, isize = xpp.getAttributeCount(); i < isize; ++i) {
            try {
                switch (xpp.getAttributeName(i)) {
                    case "id":
                        id = Integer.parseInt(xpp.getAttributeValue(i));
                        if (id < 0)
                            throw new UnreasonableValueException();
                        break;
                    case "name":
                        name = xpp.getAttributeValue(i).trim();
                        if (name.isEmpty())
                            throw new UnreasonableValueException();
                        break;
                    case "count":
                        count = Integer.parseInt(xpp.getAttributeValue(i));
                        if (count <= 0)
                            throw new UnreasonableValueException();
                        break;
                    case "resetinterval": {
                        String resetIntervalString = xpp.getAttributeValue(i);
                        boolean found = false;
                        for (ResetInterval s : ResetInterval.values()) {
                            // Compares against the lower-cased constant name, so "monthly" selects
                            // Monthly while "Monthly" is rejected and logged.
                            if (resetIntervalString.equals(s.toString().toLowerCase())) {
                                resetInterval = s;
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            throw new UnreasonableValueException();
                        break;
                    }
                }
            } catch(NumberFormatException e) {
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, a Goal expected a number for %s but got '%s'",
                        xpp.getLineNumber(), xpp.getAttributeName(i), xpp.getAttributeValue(i)
                ));
            } catch(UnreasonableValueException e) {
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, a Goal read an unreasonable value, '%s', for %s",
                        xpp.getLineNumber(), xpp.getAttributeValue(i), xpp.getAttributeName(i)
                ));
            }
        }

        // required attributes
        if (!hasValidAttributes()) {
            // Thrown only after every attribute has been tried, so all bad ones are already
            // logged.
            throw new MissingRequiredAttributeException(lineNumber);
        }

        int eventType;
        // Walks the child events; if the document ends first, the goal keeps whatever survey ids
        // were gathered.
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (xpp.getName()) {
                        case "Include":
                            // Only the id attribute is used; each <Include>, including one that
                            // repeats an id, adds an entry, so two <Include id="3"/> tags give [3,
                            // 3].
                            for (int i = 0, isize = xpp.getAttributeCount(); i < isize; ++i) {
                                try {
                                    switch (xpp.getAttributeName(i)) {
                                        case "id":
                                            Integer surveyId = Integer.parseInt(xpp.getAttributeValue(i));
                                            if (surveyId < 0)
                                                throw new UnreasonableValueException();
                                            surveyIds.add(surveyId);
                                            break;
                                    }
                                } catch(NumberFormatException e) {
                                    DataManager.getInstance(null).logException(String.format(
                                            "On line %d, a Goal expected a number for %s but got '%s'",
                                            xpp.getLineNumber(), xpp.getAttributeName(i), xpp.getAttributeValue(i)
                                    ));
                                } catch(UnreasonableValueException e) {
                                    DataManager.getInstance(null).logException(String.format(
                                            "On line %d, a Goal read an unreasonable value, '%s', for %s'",
                                            xpp.getLineNumber(), xpp.getAttributeValue(i), xpp.getAttributeName(i)
                                    ));
                                }
                            }
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    // Text and other non-tag events skip the name check below, which needs a tag.
                    continue;
            }
            // a Goal tag, start or end, ends this goal
            switch (xpp.getName()) {
                // Either </Goal> or a nested <Goal> start tag ends this goal, and the parser is
                // left on that tag.
                case "Goal":
                    return;
            }
        }
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public ResetInterval getResetInterval() {
        return resetInterval;
    }

    public Integer[] getSurveyIds() {
        Integer[] buffer = new Integer[surveyIds.size()];
        return surveyIds.toArray(buffer);
    }

    public int getProgress() {
        return progress;
    }
}
