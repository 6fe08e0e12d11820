/*
 * Extends SelectionQuestion into a two-axis grid question. Horizontal options go in the inherited
 * options list, vertical ones in verticalOptions, and each axis has a line count. The XML
 * constructor reads the <GridQuestion> attributes and passes the rest to the parent's setValue,
 * then collects <HorizontalOption> and <VerticalOption> children until </GridQuestion>. The Cursor
 * constructor reads a row, decodes the "h:v" line counts and fetches its options from DataManager.
 * getAdditionalData writes the counts back in that form, and the response methods carry one
 * selected index per axis.
 */
package edinburgh.dissertation.data;

import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GridQuestion extends SelectionQuestion {
    /**
     * Selected index on each axis; -1 until setResponseValuePair stores a matching response.
     */
    private int horizontalResponse, verticalResponse;
    /**
     * Line count per axis; -1 means unset, and the XML constructor rejects values below 1.
     */
    private int horizontalLines, verticalLines;
    private final ArrayList<VerticalOption> verticalOptions;

    @Override
    public boolean isValid() {
        // A grid also needs at least one vertical option, on top of whatever the parent checks.
        return super.isValid() && verticalOptions.size() > 0;
    }

    GridQuestion(int surveyID, XmlPullParser xpp)
            throws XmlPullParserException, IOException, MissingRequiredAttributeException, Option.MissingRequiredAttributeException {
        verticalOptions = new ArrayList<>();

        // initialize defaults
        horizontalResponse = verticalResponse = -1;
        horizontalLines = verticalLines = -1;

        // Set from the caller before the attribute check below, which in Question requires a
        // survey id of 0 or more.
        this.surveyID = surveyID;
        responseType = QuestionResponseType.Grid;
        int lineNumber = xpp.getLineNumber();

        for (int i = 0, isize = xpp.getAttributeCount(); i < isize; ++i) {
            try {
                switch (xpp.getAttributeName(i)) {
                    case "horizontallines":
                        horizontalLines = Integer.parseInt(xpp.getAttributeValue(i));
                        if (horizontalLines <= 0)
                            throw new UnreasonableValueException();
                        break;
                    case "verticallines":
                        verticalLines = Integer.parseInt(xpp.getAttributeValue(i));
                        if (verticalLines <= 0)
                            throw new UnreasonableValueException();
                        break;
                    default:
                        // Every other attribute, such as id or text, goes to the parent's
                        // setValue, and its number or range errors are logged by the catches
                        // below.
                        super.setValue(xpp, i);
                }
            } catch(NumberFormatException e) {
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, a GridQuestion expected a number for %s but got '%s'",
                        xpp.getLineNumber(), xpp.getAttributeName(i), xpp.getAttributeValue(i)
                ));
            } catch(UnreasonableValueException e) {
                DataManager.getInstance(null).logException(String.format(
                        "On line %d, a GridQuestion read an unreasonable value, '%s', for %s'",
                        xpp.getLineNumber(), xpp.getAttributeValue(i), xpp.getAttributeName(i)
                ));
            }
        }

        if (!hasValidAttributes())
            throw new MissingRequiredAttributeException(lineNumber);

        int eventType;
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (xpp.getName()) {
                        case "HorizontalOption":
                            // An option missing its id or text throws
                            // Option.MissingRequiredAttributeException out of this constructor,
                            // abandoning the whole question.
                            Option o = new Option(xpp);
                            if (o.isValid())
                                options.add(o);
                            break;
                        case "VerticalOption":
                            VerticalOption vo = new VerticalOption(xpp);
                            if (vo.isValid())
                                verticalOptions.add(vo);
                            break;
                    }
                    break;
                // Only </GridQuestion> ends parsing; other end tags and non-tag events just
                // continue the loop.
                case XmlPullParser.END_TAG:
                    switch (xpp.getName()) {
                        case "GridQuestion":
                            return;
                    }
                    break;
            }
        }
    }

    GridQuestion(Cursor c) {
        // initialize defaults
        verticalOptions = new ArrayList<>();

        horizontalResponse = verticalResponse = -1;
        horizontalLines = verticalLines = -1;

        final int columnCount = c.getColumnCount();
        for (int column = 0; column < columnCount; ++column) {
            switch (c.getColumnName(column)) {
                case "additionaldata":
                    // Accepts two signed integers joined by a colon, so "4:3" gives 4 horizontal
                    // and 3 vertical lines; any other text leaves both at -1.
                    Pattern pattern = Pattern.compile("^(-?[0-9]+):(-?[0-9]+)$");
                    Matcher matcher = pattern.matcher(c.getString(column));
                    if (matcher.matches()) {
                        horizontalLines = Integer.parseInt(matcher.group(1));
                        verticalLines = Integer.parseInt(matcher.group(2));
                    }
                    break;
                default:
                    super.setValue(c, column);
            }
        }

        // Runs after the loop so the lookup uses the loaded survey and question ids.
        Option[] rows = DataManager.getInstance(null).getOptions(surveyID, id);
        for (Option o : rows) {
            // Rows that report isVertical are cast to VerticalOption; the rest are horizontal.
            if (o.isVertical())
                verticalOptions.add((VerticalOption)o);
            else
                options.add(o);
        }
    }

    @Override
    public Option[] getOptions() {
        // Horizontal options come first, then vertical ones, in one new array.
        ArrayList<Option> toReturn = new ArrayList<>();
        toReturn.addAll(options);
        toReturn.addAll(verticalOptions);
        Option[] buffer = new Option[toReturn.size()];
        return toReturn.toArray(buffer);
    }

    @Override
    public String getAdditionalData() {
        // Same "h:v" form the Cursor constructor parses, so 4 and 3 give "4:3"; unset counts give
        // "-1:-1", which that pattern also accepts.
        return String.format("%d:%d", horizontalLines, verticalLines);
    }

    @Override
    public ResponseValuePair[] getResponseValuePair() {
        // Builds one pair per axis: each option text followed by a colon, then the selected index.
        // Horizontal options "Low" and "High" with index 1 give "Low:High:1"; an unset selection
        // ends in -1.
        ResponseValuePair[] response = new ResponseValuePair[2];
        StringBuilder stringBuilder = new StringBuilder();

        for (Option o : options) {
            stringBuilder.append(o.getText());
            stringBuilder.append(":");
        }
        stringBuilder.append(horizontalResponse);
        response[0] = new ResponseValuePair(stringBuilder.toString());
        stringBuilder.delete(0, stringBuilder.length());

        for (VerticalOption vo : verticalOptions) {
            stringBuilder.append(vo.getText());
            stringBuilder.append(":");
        }
        stringBuilder.append(verticalResponse);
        response[1] = new ResponseValuePair(stringBuilder.toString());

        return response;
    }

    @Override
    public void setResponseValuePair(ResponseValuePair responseValuePair) {
        // Accepts only two non-negative numbers of one to three digits, so "2:7" selects
        // horizontal 2 and vertical 7; any other text leaves the current selection unchanged.
        Pattern pattern = Pattern.compile("^([0-9]{1,3}):([0-9]{1,3})$");
        Matcher matcher = pattern.matcher(responseValuePair.response);
        if (matcher.matches()) {
            this.horizontalResponse = Integer.parseInt(matcher.group(1));
            this.verticalResponse = Integer.parseInt(matcher.group(2));
        }
    }

    public int getHorizontalLines() {
        return horizontalLines;
    }

    public int getVerticalLines() {
        return verticalLines;
    }
}
