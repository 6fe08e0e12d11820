/*
 * String constants for the element and attribute names of the survey configuration XML. Type and
 * font tags use capitalised element names, while most attribute tags are lowercase. A Java switch
 * on a String compares exactly, including case, so a constant used as a case label must match the
 * XML spelling character for character. For example, TimespanQuestion matches its "units"
 * attribute through Units.
 */
package edinburgh.dissertation.data;

class XmlTags
{
	// Type Tags
		final static String About = "About";
		final static String AliasQuestion = "AliasQuestion";
		final static String AppMonitor = "AppMonitor";
		final static String CheckboxQuestion = "CheckboxQuestion";
		final static String Configuration = "Configuration";
		final static String Goal = "Goal";
		final static String GridQuestion = "GridQuestion";
		final static String Instructions = "Instructions";
		final static String Location = "Location";
		/**
		 * HorizontalOption and VerticalOption name the element forms of options, and
		 * VerticalOption pairs with the class of the same name.
		 */
		final static String HorizontalOption = "HorizontalOption";
		final static String Option = "Option";
		final static String RadioQuestion = "RadioQuestion";
		final static String SliderQuestion = "SliderQuestion";
		final static String Survey = "Survey";
		final static String Terms = "Terms";
		final static String TextQuestion = "TextQuestion";
		/**
		 * These two element names share their spelling with the TimeQuestion and TimespanQuestion
		 * classes.
		 */
		final static String TimeQuestion = "TimeQuestion";
		final static String TimespanQuestion = "TimespanQuestion";
		final static String TermsCheckbox = "TermsCheckbox";
		final static String TermsText = "TermsText";
		final static String Update = "Update";
		final static String VerticalOption = "VerticalOption";

	// Action Tags
		final static String Include = "Include";

	// Attribute Tags
		final static String ActivityRecognition = "ActivityRecognition";
		/**
		 * Alarm and Bluetooth are capitalised, unlike most attribute tags, so their XML attributes
		 * must be capitalised the same way.
		 */
		final static String Alarm = "Alarm";
		final static String Bluetooth = "Bluetooth";
		final static String Categories = "categories";
		final static String Color = "color";
		final static String Count = "count";
		final static String For = "for";
		final static String From = "from";
		/**
		 * TimespanQuestion reads its comma-separated list of lowercase unit names from this
		 * attribute.
		 */
		final static String Units = "units";
		final static String FirstQuestion = "firstquestion";
		final static String GPS = "gps";
		final static String HorizontalLines = "horizontallines";
		final static String ID = "id";
		final static String Interval = "interval";
		final static String MainSurvey = "mainsurvey";
		final static String MaxResponseLength = "maxresponselength";
		final static String Name = "name";
		final static String NegativeGraphic = "negativegraphic";
		final static String NextQuestion = "nextquestion";
		final static String PositiveGraphic = "positivegraphic";
		final static String ResetInterval = "resetinterval";
		final static String Server = "server";
		final static String ServerPassword = "serverpassword";
		final static String ServerUser = "serveruser";
		final static String Size = "size";
		final static String Style = "style";
		final static String Text = "text";
		final static String To = "to";
		final static String TriggerSurvey = "triggersurvey";
		final static String TriggerThreshold = "triggerthreshold";
		final static String TriggerTimeout = "triggertimeout";
		final static String VerticalLines = "verticallines";
		final static String Visual = "visual";
		final static String Value = "value";
		final static String Source = "source";

	// Font handling tags
		final static String MainMenuButtonFont = "MainMenuButtonFont";
		/**
		 * These font tags are capitalised element names, unlike the attribute tags above.
		 */
		final static String QuestionPromptFont = "QuestionPromptFont";
		final static String QuestionResponseFont = "QuestionResponseFont";
}
