/*
 * Holds a duration answer split across units from years down to seconds, of which only some are
 * enabled. The enabled units come from a comma-separated list of lowercase unit names. That list
 * is read from the "units" XML attribute or the "additionaldata" column, and getAdditionalData
 * writes it back in the same form. The answer string is a comma-joined list of "N Unit" pairs such
 * as "2 Days,3 Hours", which setResponseValuePair parses back. getMaxValueForUnit gives each unit
 * an upper bound that depends on which larger units are enabled.
 */
package edinburgh.dissertation.data;

import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

public class TimespanQuestion extends Question {
	
	// Which units to use
	private final boolean[] unitsEnabled = new boolean[TimeUnit.values().length];
	
	/**
	 * The declaration order matters. Ordinals index both arrays, and the output loops emit units
	 * in this order, from largest to smallest.
	 */
	public static enum TimeUnit{
		Years,
		Months,
		Weeks,
		Days,
		Hours,
		Minutes,
		Seconds
	}
	
	private final int[] response = new int[TimeUnit.values().length];
	{
		int yearsOrdinal = TimeUnit.Years.ordinal();
		// Initialize the array
		for(int i=0;i<yearsOrdinal;i++) {
			response[i] = 0;
		}
	}
	
	/**
	 * Shared by both package constructors through this().
	 */
	private TimespanQuestion() {
		super();
	}
	
	TimespanQuestion(int surveyID, XmlPullParser parser) throws MissingRequiredAttributeException {
		this();
		this.surveyID = surveyID;
		this.responseType = QuestionResponseType.Timespan;
		int startLine = parser.getLineNumber();
		int count = parser.getAttributeCount();
		for(int i=0;i<count;i++) {
			switch(parser.getAttributeName(i)) {
			case XmlTags.Units:
				String timeUnits = parser.getAttributeValue(i);
				// setUnitsEnabled only ever sets flags to true, so a units list read later adds to
				// the units already enabled.
				this.setUnitsEnabled(timeUnits);
				break;
			default:
				try {
					super.setValue(parser, i);
				} catch (NumberFormatException nfe) {
					DataManager.getInstance(null).logException(String.format("On line %d, a TimespanQuestion expected a number for %s but got '%s'", parser.getLineNumber(), parser.getAttributeName(i), parser.getAttributeValue(i)));
				} catch (UnreasonableValueException e) {
					DataManager.getInstance(null).logException(String.format("On line %d, a TimespanQuestion read an unreasonable value, '%s', for %s'", parser.getLineNumber(), parser.getAttributeValue(i), parser.getAttributeName(i)));
				}
			}
		}
		
		if(!hasValidAttributes()) {
			throw new MissingRequiredAttributeException(startLine);
		}
	}

	TimespanQuestion(Cursor cursor) {
		this();
		int numColumns = cursor.getColumnCount();
		for(int i=0;i<numColumns;i++) {
			switch(cursor.getColumnName(i)) {
			// This column holds the same lowercase list that getAdditionalData produces.
			case "additionaldata":
				String timeUnits = cursor.getString(i);
				this.setUnitsEnabled(timeUnits);
				break;
			default:
				super.setValue(cursor, i);
			}
		}
	}
	
	@Override
	boolean hasValidAttributes() {
		// The question is valid only if at least one unit is enabled, on top of the base checks.
		// The loop stops at the first enabled unit.
		boolean unitsChecked = false;
		for(TimeUnit unit : TimeUnit.values()) {
			unitsChecked = isUnitEnabled(unit);
			if(unitsChecked) {break;}
		}
		
		return super.hasValidAttributes() && unitsChecked;
	}
	
	private void setUnitsEnabled(String timeUnits) {
		// Matching is exact against lowercase names. "days,hours" enables Days and Hours, but
		// "Days" or "days, hours" with a space enables nothing for that piece. Unknown names are
		// skipped.
		String[] unitArray = timeUnits.split(",");
		
		for(String unit : unitArray) {
			for(TimeUnit thisUnit : TimeUnit.values()) {
				if(unit.equals(thisUnit.toString().toLowerCase())) {
					unitsEnabled[thisUnit.ordinal()] = true;
					break;
				}
			}
		}
	}
	
	public boolean isUnitEnabled(TimeUnit unit) {
		return unitsEnabled[unit.ordinal()];
	}
		
	public void setUnit(TimeUnit unit, int value) {
		// Values for disabled units are dropped. No check is made against getMaxValueForUnit.
		if(!isUnitEnabled(unit)) {
			return;
		}
		response[unit.ordinal()] = value;
	}
	
	@Override
	public ResponseValuePair[] getResponseValuePair() {
		
		StringBuilder builder = new StringBuilder();
		boolean needDivider = false;
		
		for(TimeUnit unit : TimeUnit.values()) {
			if(!isUnitEnabled(unit)) {continue;}
			// Units that are zero or negative are left out. With Days=2, Hours=3 and the rest 0,
			// the result is "2 Days,3 Hours". If every unit is 0, the result is an empty string.
			if(response[unit.ordinal()]<=0) {continue;}
			if(needDivider) {
				builder.append(",");
			} else {
				needDivider = true;
			}
			builder.append(response[unit.ordinal()]);
			builder.append(" ");
			builder.append(unit.toString());
		}
		
		return new ResponseValuePair[] { new ResponseValuePair(builder.toString().trim()) };
	}

	@Override
	public void setResponseValuePair(ResponseValuePair value) {
		// Each comma piece must split on single spaces into exactly two parts, and other pieces
		// are skipped. TimeUnit.valueOf needs the capitalised name and throws
		// IllegalArgumentException for an unknown one, while parseInt throws on a non-number.
		// Units missing from the string keep their earlier values.
		String[] inputValues = value.response.split(",");
		
		for(String input : inputValues) {
			String[] inputComponents = input.split(" ");
			if(inputComponents.length==2) {
				this.setUnit(TimeUnit.valueOf(inputComponents[1]), Integer.parseInt(inputComponents[0]));
			}
		}
	}

	@Override
	public String getAdditionalData() {
		StringBuilder units = new StringBuilder();
		
		boolean needComma = false;
		
		for(TimeUnit unit : TimeUnit.values()) {
			if(!isUnitEnabled(unit)) {continue;}
			if(needComma) {
				units.append(",");
			} else {
				needComma = true;
			}
			// Lowercase, so the output can be fed back through setUnitsEnabled.
			units.append(unit.toString().toLowerCase());
		}
		return units.toString();
	}
	
	/**
	 * Returns the largest value allowed for a unit. The limit is smaller
	 * when the next larger unit is also enabled.
	 * @param unit
	 */
	public int getMaxValueForUnit(TimeUnit unit) {
		
		int max = 0;
		switch(unit) {
		case Years:
			max = 10;
		break;
		case Months:
			// Months are capped at 11 with Years enabled, so 12 months must be entered as a year,
			// and at 12 otherwise.
			max = isUnitEnabled(TimeUnit.Years) ? 11 : 12;
		break;
		case Weeks:
			max = isUnitEnabled(TimeUnit.Months) ? 3 : 4;
		break;
		case Days:
			// Weeks is checked before Months, so with Weeks, Months and Days all enabled the Days
			// limit is 6.
			if(isUnitEnabled(TimeUnit.Weeks)) {
				// Don't allow to round over to next week
				max = 6;
			} else if(isUnitEnabled(TimeUnit.Months)) {
				// Don't allow to round over to next month
				max = 30;
			} else {
				max = 31;
			}
		break;
		case Hours:
			if(isUnitEnabled(TimeUnit.Days)) {
				// Don't allow to round over to next day
				max = 23;
			} else {
				max = 24;
			}
		break;
		case Minutes:
			if(isUnitEnabled(TimeUnit.Hours)) {
				max = 59;
			} else {
				max = 60;
			}
		break;
		// Years are capped at 10 whatever else is enabled.
		case Seconds:
			if(isUnitEnabled(TimeUnit.Minutes)) {
				max = 59;
			} else {
				max = 60;
			}
		}
		return max;
	}

}
