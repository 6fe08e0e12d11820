package edinburgh.dissertation.data;

import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A checkbox question allows the user to select zero or more options.
 */
public class CheckboxQuestion extends SelectionQuestion {

	/**
	 * Creates a checkbox question from its XML form.
	 * The parser and passed surveyID must be correct or the results are undefined.
	 * This function assumes the parser is currently pointing to a checkbox question, and
	 * the surveyID points to the correct one.
	 * @param surveyID The ID of the survey this question belongs to.
	 * @param parser The XML pull parser, pointing at the correct place.
	 */
	CheckboxQuestion(int surveyID, XmlPullParser parser)
			throws IOException, XmlPullParserException, MissingRequiredAttributeException,
			Option.MissingRequiredAttributeException {
		super();

		this.surveyID = surveyID;
		this.responseType = QuestionResponseType.Checkbox;

		// Set the parser values.
		int lineNumber = parser.getLineNumber();
		// Every attribute goes to Question.setValue; checkbox questions add none of their own.
		for(int i = 0, n = parser.getAttributeCount(); i < n; i++){
			try {
				switch (parser.getAttributeName(i)) {
					default:
						super.setValue(parser, i);
				}
			} catch(NumberFormatException e){
				DataManager.getInstance(null).logException(String.format(
						"On line %d, a CheckboxQuestion expected a number for %s but got '%s'",
						parser.getLineNumber(), parser.getAttributeName(i),
						parser.getAttributeValue(i)));
			} catch(UnreasonableValueException e){
				DataManager.getInstance(null).logException(String.format(
						"On line %d, a CheckboxQuestion read an unreasonable value, '%s', for " +
                                "%s'", parser.getLineNumber(), parser.getAttributeValue(i),
						parser.getAttributeName(i)));
			}
		}
		if(!this.hasValidAttributes()){
			throw new MissingRequiredAttributeException(lineNumber);
		}

		// Parse the xml for options.
		int eventType = parser.next();
		// Reads child tags until the closing CheckboxQuestion tag and leaves the parser on it. If
		// that tag never appears, the loop runs to the end of the document and returns normally.
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType){
				case XmlPullParser.START_TAG:
					// Start tags, including option elements, are handled by SelectionQuestion.
					super.handleStartTag(parser);
					break;
				case XmlPullParser.END_TAG:
					switch(parser.getName()){
						case "CheckboxQuestion":
							return;
					}
					break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Creates a checkbox question from a row in the database.
	 * @param cursor The cursor that reads the data.
	 */
	CheckboxQuestion(Cursor cursor) {
		super();
		for(int i = 0, n = cursor.getColumnCount(); i < n; i++){
			switch (cursor.getColumnName(i)) {
				default:
					super.setValue(cursor, i);
			}
		}
		// Options are loaded after the loop because surveyID and id come from the row's columns.
		this.options.addAll(Arrays.asList(DataManager.getInstance(null).getOptions(surveyID, id)));
	}

	/**
	 * Gets the response-value pairs of the selected options. If no options are selected and
	 * there is no other response, a single pair with an empty response is returned.
	 *
	 * @return the response-value pairs of the selected options, or a single empty response if
	 * none are selected.
	 */
	@Override
	public ResponseValuePair[] getResponseValuePair() {
		ArrayList<ResponseValuePair> selectedResponses = new ArrayList<>();
		// Selected options come first, in list order, and the other response comes last. For
		// example, A selected, B not and other "x" gives [A, "x"].
		for (Option option : this.options) {
			if (option.getIsSelected()) {
				selectedResponses.add(new ResponseValuePair(
						option.getText(), option.getValue()));
			}
		}

		// otherResponse must not be null here.
		if (!this.otherResponse.isEmpty()) {
			selectedResponses.add(new ResponseValuePair(this.otherResponse));
		}
		
		ResponseValuePair[] response;
		if(selectedResponses.size() == 0){
			// A single empty response rather than an empty array, so callers always get at least
			// one pair.
			response = new ResponseValuePair[]{new ResponseValuePair("")};
		} else {
			response = new ResponseValuePair[selectedResponses.size()];
			response = selectedResponses.toArray(response);
		}

		return response;
	}

	/**
	 * Flips the selected-state of the given response.
	 * @param response The response-value pair to be flipped.
	 */
	@Override
	public void setResponseValuePair(ResponseValuePair response){
        int n = this.options.size();
		for(int i = 0; i < n; i++){
			// Matches on trimmed text, so " Yes " toggles "Yes". Only the first match flips, a
			// second call with the same response deselects it, and an unmatched response changes
			// nothing.
			if(this.options.get(i).getText().trim().equals(response.response.trim())){
				options.get(i).setSelected(!this.options.get(i).getIsSelected());
				break;
			}
		}
	}
}
