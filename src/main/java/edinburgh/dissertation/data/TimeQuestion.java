/*
 * Holds a survey question answered with a time of day, kept as an hour and a minute on the 24-hour
 * clock. It can be built from XML attributes or from a database cursor row, and both paths pass
 * each attribute to the base Question setter. Only the XML path checks the attributes, and it
 * throws if the check fails. The answer goes in and comes out as an "HH:MM" string wrapped in a
 * ResponseValuePair.
 */
package edinburgh.dissertation.data;

import android.database.Cursor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class TimeQuestion extends Question {
	// 24-hour clock
	private final int[] response = {0,0};
	
	
	
	TimeQuestion(int surveyID, XmlPullParser parser) throws MissingRequiredAttributeException {
		super();
		this.surveyID = surveyID;
		this.responseType = QuestionResponseType.Time;
		int startLine = parser.getLineNumber();
		
		int count = parser.getAttributeCount();
		for(int i=0;i<count;i++) {
			switch(parser.getAttributeName(i)) {
			default:
				try {
					super.setValue(parser, i);
				} catch (NumberFormatException nfe) {
					// A bad attribute is logged and the loop goes on, so the attribute stays unset
					// and hasValidAttributes below decides whether construction fails.
					DataManager.getInstance(null).logException(String.format("On line %d, a TimeQuestion expected a number for %s but got '%s'", parser.getLineNumber(), parser.getAttributeName(i), parser.getAttributeValue(i)));
				} catch (UnreasonableValueException e) {
					DataManager.getInstance(null).logException(String.format("On line %d, a TimeQuestion read an unreasonable value, '%s', for %s'", parser.getLineNumber(), parser.getAttributeValue(i), parser.getAttributeName(i)));
				}
			}
		}
		
		if(!hasValidAttributes()) {
			throw new MissingRequiredAttributeException(startLine);
		}
	}
	
	TimeQuestion(Cursor cursor) {
		super();
		int numColumns = cursor.getColumnCount();
		
		for(int i=0;i<numColumns;i++) {
			switch (cursor.getColumnName(i)) {
			default:
				super.setValue(cursor, i);
			}
		}
	}
	
	@Override
	public ResponseValuePair[] getResponseValuePair() {
		
		int hours = response[0];
		// Pads single digits to two places, so 7 becomes "07" while 13 stays "13", and 7:05 is
		// reported as "07:05".
		String hourString = (hours<10) ? "0" : "";
		hourString += hours;
		
		int minutes = response[1];
		String minuteString = (minutes<10) ? "0" : "";
		minuteString += minutes;
		
		return new ResponseValuePair[] { new ResponseValuePair(String.format("%s:%s", hourString, minuteString)) };
	}
	
	@Override
	public void setResponseValuePair(ResponseValuePair value) {
		// Pull apart the answer
		Pattern pattern = Pattern.compile("^([0-9]{1,2}):([0-9]{1,2})$");
		Matcher matcher = pattern.matcher(value.response);
		// Input that does not match, such as "7:05pm", is ignored. One-digit parts are accepted,
		// so "7:5" sets hour 7 and minute 5.
		if(matcher.matches()) {
			this.setResponse(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
		}
	}
	
	private void setResponse(int hour, int minute) {
		// Out-of-range input such as "25:00" or "12:75" returns early and leaves the previous
		// answer unchanged.
		if(hour<0 || hour>=24) {return;}
		if(minute<0 || minute>=60) {return;}
		response[0] = hour;
		response[1] = minute;
	}
}
