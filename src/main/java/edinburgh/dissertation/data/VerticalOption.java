/*
 * An Option built entirely by the base class from XML or a cursor, differing only in reporting
 * itself as vertical.
 */
package edinburgh.dissertation.data;

import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

public class VerticalOption extends Option {
	VerticalOption(XmlPullParser parser) throws MissingRequiredAttributeException {
		super(parser);
	}
	
	VerticalOption(Cursor cursor) {
		super(cursor);
	}

	@Override
	public boolean isVertical() {
		return true;
	}
}
