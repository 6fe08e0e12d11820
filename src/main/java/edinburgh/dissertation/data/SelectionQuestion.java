package edinburgh.dissertation.data;

import android.database.Cursor;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base for questions such as RadioQuestion and SliderQuestion.
 * These Question classes offer a user some number of selections to choose from and these
 * behaviours are all handled in this base class.
 */
public abstract class SelectionQuestion extends Question {
    /**
     * Filled from Option tags or from the database; isValid requires at least one entry.
     */
    final ArrayList<Option> options = new ArrayList<>();
    String otherResponse = "";

    @Override
    void setValue(XmlPullParser xmlParser, int i) throws UnreasonableValueException {
        switch (xmlParser.getAttributeName(i)) {
            case "maxresponselength":
                maxResponseLength = Integer.parseInt(xmlParser.getAttributeValue(i));
                // Zero is accepted here. A non-numeric value throws NumberFormatException to the
                // calling constructor, which logs it.
                if (maxResponseLength < 0)
                    throw new UnreasonableValueException();
                break;
            default:
                super.setValue(xmlParser, i);
                break;
        }
    }

    @Override
    void setValue(Cursor questionLine, int i) {
        // This catch also covers the base class handler, so any NumberFormatException from it is
        // ignored too.
        try {
            switch (questionLine.getColumnName(i)){
                case "additionaldata":
                    // A null column gives 0; an unparsable string is swallowed below and leaves
                    // the field unchanged.
                    maxResponseLength = questionLine.isNull(i)? 0 : Integer.parseInt(questionLine.getString(i));
                    break;
                default:
                    super.setValue(questionLine, i);
                    break;
            }
        }
        catch(NumberFormatException e) {}
    }

    /**
     * Handle an XML start tag
     * @param xmlParser The XML parser at the start position.
     * @throws Option.MissingRequiredAttributeException
     */
    void handleStartTag(XmlPullParser xmlParser) throws Option.MissingRequiredAttributeException {
        switch (xmlParser.getName()) {
            case "Option":
                Option o = new Option(xmlParser);
                // Options that fail their own validity check are dropped without logging.
                if (o.isValid())
                    options.add(o);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isValid() {
        return super.isValid() &&
                !options.isEmpty();
    }

    public boolean hasResponse() {
        //If one of the options was selected
        for (Option option : options)
            if (option.getIsSelected())
                return true;
        //If it has an 'Other' response
        if (!otherResponse.isEmpty())
            return true;
        //Otherwise there's no response
        return false;
    }

    public Option[] getOptions() {
        return options.toArray(new Option[options.size()]);
    }

    @Override
    String getAdditionalData() {
        // Written out as the additionaldata column and read back by setValue(Cursor).
        return Integer.toString(maxResponseLength);
    }

    /**
     * Set the 'Other' Response.
     * @param otherResponse The participant's response.
     */
    public void setOtherResponse(String otherResponse) {
        // Trimmed so that a whitespace-only answer counts as no response in hasResponse.
        this.otherResponse = otherResponse.trim();
    }
}
