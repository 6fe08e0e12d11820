package edinburgh.dissertation.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database and sets up its tables.
 */
class DatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * The name of the database.
	 */
	private static final String databaseName = "dataStore";

	/**
	 * The version of the database.
	 */
	private static final int databaseVersion = 1;

	/**
	 * With version 1, SQLiteOpenHelper calls onCreate for a new database file and calls onUpgrade
	 * only once databaseVersion is raised above the stored version.
	 */
	DatabaseOpenHelper(Context context){
		super(context, DatabaseOpenHelper.databaseName, null,
				DatabaseOpenHelper.databaseVersion);
	}

	/**
	 * Runs once per new database file. The rewritable tables are created first, then the fixed
	 * ones. Visuals and Typefaces are keyed by url, so each url holds one entry. The finished and
	 * uploaded flags are INTEGER columns because SQLite has no boolean type. In Responses, only
	 * the trigger-details column may be NULL. Positional arguments such as %2$s are reused so one
	 * column can be named again in its PRIMARY KEY clause.
	 */
	@Override
	public void onCreate(SQLiteDatabase database){

		// Setup the tables that may be rewritten.
		this.setupRewritableTables(database);

		// Stores the visual-url and visual-data as pairs.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT NOT NULL, %3$s BLOB NOT NULL, PRIMARY KEY(%2$s))",
				DatabaseTags.VisualTable, DatabaseTags.VisualUrl, DatabaseTags.VisualData));

		// Stores the typeface-url and typeface path as pairs.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT NOT NULL, %3$s TEXT NOT NULL, PRIMARY KEY(%2$s))",
				DatabaseTags.TypefaceTable, DatabaseTags.TypefaceUrl,
				DatabaseTags.TypefacePath));

		// Stores the user's responses: the survey trigger details, survey start time, response
		// submit time, survey name, question prompt, response text and value, whether the survey
		// was finished and whether the response has been uploaded.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT, %3$s TEXT NOT NULL, %4$s TEXT NOT NULL, %5$s TEXT NOT NULL, %6$s TEXT " +
				"NOT NULL, %7$s TEXT NOT NULL, %8$s TEXT NOT NULL, %9$s INTEGER NOT NULL, %10$s " +
				"INTEGER NOT NULL)",
				DatabaseTags.ResponseTable, DatabaseTags.ResponseSurveyTriggerDetails,
				DatabaseTags.ResponseSurveyStartTime,
				DatabaseTags.ResponseQuestionSubmitTime,
				DatabaseTags.ResponseSurveyName, DatabaseTags.ResponseQuestionPrompt,
				DatabaseTags.ResponseText, DatabaseTags.ResponseValue, DatabaseTags.ResponseSurveyFinished,
				DatabaseTags.ResponseUploaded));

		// Stores the phone usage stats.
		// intervalStart is when querying began for the data, intervalEnd is when querying ended for
		// the data, and applabel is the name of the application as displayed to the user. Time in
		// Foreground is the amount of time the application was in the foreground.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s TEXT NOT NULL, %5$s INTEGER NOT NULL, " +
				"%6$s INTEGER NOT NULL)",
				DatabaseTags.UsageStatTable, DatabaseTags.UsageStatIntervalStart, DatabaseTags.UsageStatIntervalEnd,
				DatabaseTags.UsageStatAppLabel, DatabaseTags.UsageStatTimeInForeground, DatabaseTags.UsageStatUploaded));

		// Stores the user's current activity (biking, walking, etc).
		// date: the date activity happened.
		// type: the activity (biking, walking, etc).
		// confidence: the confidence the activity is the actual activity.
		// uploaded: whether this information has been uploaded.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s INTEGER NOT NULL, %5$s INTEGER NOT NULL)",
				DatabaseTags.ActivityTable, DatabaseTags.ActivityDate, DatabaseTags.ActivityType, DatabaseTags.ActivityConfidence,
				DatabaseTags.ActivityUploaded));

		// This table maps the contacts on the phone to their ids on the server.
		// localid: the id of the person on the phone.
		// remoteid: the id for the same person stored on the server.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT NOT NULL, %3$s TEXT NOT NULL)",
				DatabaseTags.ContactTable, DatabaseTags.ContactLocalID, DatabaseTags.ContactRemoteID));

		// Stores the user's phone call data.
		// personid: the id of the user's contact, unique to the phone.
		// date: the date of the call.
		// duration: the duration of the call.
		// type: the type of call.
		// uploaded: whether this information has been uploaded.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s INTEGER NOT NULL, %5$s TEXT NOT NULL, " +
				"%6$s INTEGER NOT NULL)",
				DatabaseTags.CallTable, DatabaseTags.CallPersonID, DatabaseTags.CallDate, DatabaseTags.CallDuration,
				DatabaseTags.CallType, DatabaseTags.CallUploaded));

		// Stores the user's Sms/Mms (text and picture messages) data.
		// personid: the id of the user's contact, unique to the phone.
		// date: the date of the message.
		// type: the type of sms/mms.
		// uploaded: whether this information has been uploaded.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s TEXT NOT NULL, %5$s INTEGER NOT NULL)",
				DatabaseTags.SmsMmsTable, DatabaseTags.SmsMmsPersonID, DatabaseTags.SmsMmsDate, DatabaseTags.SmsMmsType,
				DatabaseTags.SmsMmsUploaded));

		// Stores the user's notification data.
		// date: the date the notification is posted.
		// details: relevant details of the notification.
		// uploaded: whether this information has been uploaded.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s INTEGER NOT NULL)",
				DatabaseTags.NotificationTable, DatabaseTags.NotificationDate, DatabaseTags.NotificationDetails,
				DatabaseTags.NotificationUploaded));

		// Stores the error logs.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s INTEGER NOT NULL)",
				DatabaseTags.ErrorTable, DatabaseTags.ErrorTime, DatabaseTags.ErrorMessage,
				DatabaseTags.ErrorUploaded));
	}

	/**
	 * Raising databaseVersion runs this for existing databases. With an empty body none of the
	 * tables change, so any schema change for existing installs must be made here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Plain CREATE TABLE without IF NOT EXISTS, so none of these tables may exist yet or execSQL
	 * throws SQLException; calling this again needs the tables dropped first. Alarms has no
	 * primary key, so duplicate rows are kept. Goal and survey names are unique. The question key
	 * is (id, surveyid), so question ids need only be unique within a survey. The option key spans
	 * id, surveyid, questionid and vertical. SQLite checks foreign keys only when rows change, so
	 * Surveys may name Questions before that table exists.
	 */
	void setupRewritableTables(SQLiteDatabase database){
		// Stores the alarms that determine when surveys are triggered.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s INTEGER NOT NULL, %3$s INTEGER NOT NULL, %4$s INTEGER NOT NULL)",
				DatabaseTags.AlarmTable, DatabaseTags.AlarmFrom,
				DatabaseTags.AlarmTo, DatabaseTags.AlarmSurvey));

		// Stores the goals.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s INTEGER PRIMARY KEY NOT NULL, %3$s TEXT UNIQUE NOT NULL, %4$s INTEGER NOT " +
						"NULL, %5$s TEXT NOT NULL)",
				DatabaseTags.GoalTable, DatabaseTags.GoalID, DatabaseTags.GoalName, DatabaseTags.GoalCount,
				DatabaseTags.GoalResetInterval));

		// Links goals to their corresponding surveys.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s INTEGER NOT NULL, %3$s INTEGER NOT NULL, PRIMARY KEY(%2$s, " +
						"%3$s), FOREIGN KEY(%2$s) REFERENCES %4$s(%5$s))",
				DatabaseTags.GoalIncludesTable, DatabaseTags.GoalIncludesGoalID, DatabaseTags.GoalIncludesSurveyID,
				DatabaseTags.GoalTable, DatabaseTags.GoalID));

		// Stores the information for the surveys directly.
		// Each of these surveys can have multiple questions, that can have
		// multiple options.
		// The id uniquely represents this survey.
		// The name is this survey's name as shown to the user.
		// The first question is this survey's first question.
		// The instructions are the top-level text displayed to the user.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s INTEGER PRIMARY KEY NOT NULL , %3$s TEXT UNIQUE NOT NULL, %4$s INTEGER, %5$s " +
						"TEXT, FOREIGN KEY(%4$s) REFERENCES %6$s(%7$s))",
				DatabaseTags.SurveyTable, DatabaseTags.SurveyID, DatabaseTags.SurveyName,
				DatabaseTags.SurveyFirstQuestion, DatabaseTags.SurveyInstructions, DatabaseTags.QuestionTable,
				DatabaseTags.QuestionID));

		// Stores the question information.
		// Each of these questions has their own id as well as the id of their survey.
		// Prompt: the text prompted to the user.
		// visualUrl: a reference to the url the visual is stored at.
		// type: the type of question this is. Can be yes-no, multiple choice, etc.
		// additionalData: data associated with this question.
		//                 This depends on the type, but is holding the ID for aliased questions,
		//                 for example.
		// nextQuestion: the id of the question that follows this one.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s INTEGER NOT NULL, %3$s INTEGER NOT NULL, %4$s TEXT NOT NULL, %5$s TEXT NOT " +
						"NULL, %6$s TEXT NOT NULL, %7$s TEXT NOT NULL, %8$s INTEGER, PRIMARY KEY" +
						"(%2$s, %3$s),  FOREIGN KEY(%3$s) REFERENCES %9$s(%10$s), FOREIGN KEY(%8$s)" +
						" REFERENCES %1$s(%2$s))",
				DatabaseTags.QuestionTable, DatabaseTags.QuestionID, DatabaseTags.QuestionSurveyID,
				DatabaseTags.QuestionPrompt, DatabaseTags.QuestionVisualUrl, DatabaseTags.QuestionType,
				DatabaseTags.QuestionAdditionalData, DatabaseTags.QuestionNextQuestion,
				DatabaseTags.SurveyTable, DatabaseTags.SurveyID));

		// Stores the options associated with a checkbox, multiple-choice, or drop-down question.
		// Each of these options are associated with both the survey and the question.
		// text is the text prompted to the user.
		// visual-url is a reference to the url the visual is stored at.
		// nextQuestion is the id of the question this option points to.
		// vertical indicates whether this option is displayed vertically.
		database.execSQL(String.format(
				"CREATE TABLE %1$s" +
				"(%2$s INTEGER NOT NULL, %3$s INTEGER NOT NULL, %4$s INTEGER NOT NULL, " +
						"%5$s TEXT NOT NULL, %6$s TEXT NOT NULL, %7$s TEXT NOT NULL, %8$s " +
						"INTEGER NOT NULL, %9$s INTEGER, %10$s INTEGER, PRIMARY KEY(%2$s, %3$s, " +
						"%4$s, %8$s), FOREIGN KEY(%3$s) REFERENCES %11$s(%12$s), FOREIGN KEY" +
						"(%4$s) REFERENCES %13$s(%14$s))",
				DatabaseTags.OptionTable, DatabaseTags.OptionID, DatabaseTags.OptionSurveyID,
				DatabaseTags.OptionQuestionID, DatabaseTags.OptionText, DatabaseTags.OptionValue,
				DatabaseTags.OptionVisualUrl, DatabaseTags.OptionVertical, DatabaseTags.OptionNextQuestion,
				DatabaseTags.OptionIsCustom, DatabaseTags.SurveyTable, DatabaseTags.SurveyID,
				DatabaseTags.QuestionTable, DatabaseTags.QuestionID));
	}
}
