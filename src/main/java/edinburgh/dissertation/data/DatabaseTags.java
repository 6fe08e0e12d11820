package edinburgh.dissertation.data;

/**
 * Holds the names of the tables and their columns.
 * These should be used during all interactions with the database, to reduce the need to hard-code
 * strings.
 */
class DatabaseTags {
	/**
	 * The name of the table storing the alarm data.
	 */
	static final String AlarmTable = "Alarms";
	/**
	 * The name of the table that backs up the alarm data.
	 */
	static final String AlarmTableBackup = "AlarmsBackup";
	/**
	 * The hour the survey should start showing up for.
	 */
	static final String AlarmFrom = "alarmfrom";
	/**
	 * The hour the survey should stop showing up for.
	 */
	static final String AlarmTo = "alarmto";
	/**
	 * The ID of the survey that should appear during this time.
	 */
	static final String AlarmSurvey = "alarmsurvey";

	/**
	 * The name of the table storing the goal data.
	 */
	static final String GoalTable = "Goals";
	/**
	 * The name of the table that backs up the goal data.
	 */
	static final String GoalTableBackup = "GoalsBackup";
	/**
	 * The ID of the row in the goal table.
	 */
	static final String GoalID = "id";
	/**
	 * The name of the goal.
	 */
	static final String GoalName = "name";
	/**
	 * The number of times the goal should have been reached.
	 */
	static final String GoalCount = "count";
	/**
	 * The interval after which the goal should be reset.
	 */
	static final String GoalResetInterval = "resetinterval";

	/**
	 * The table that links the goals to their respective surveys.
	 */
	static final String GoalIncludesTable = "GoalIncludes";
	/**
	 * The name of the table that backs up the goal-includes data.
	 */
	static final String GoalIncludesTableBackup = "GoalIncludesBackup";
	/**
	 * A goal ID in the goal table.
	 */
	static final String GoalIncludesGoalID = "goalid";
	/**
	 * The ID of a survey.
	 */
	static final String GoalIncludesSurveyID = "surveyid";

	/**
	 * The name of the table storing the survey data.
	 */
	static final String SurveyTable = "Surveys";
	/**
	 * The name of the table that backs up the survey data.
	 */
	static final String SurveyTableBackup = "SurveysBackup";
	/**
	 * The name of the survey id column in the survey table.
	 * type: Integer
	 */
	static final String SurveyID = "id";
	/**
	 * The name of the survey name column in the survey table.
	 * type: Text
	 */
	static final String SurveyName = "name";
	/**
	 * The ID of the first question in this survey.
	 * type: Integer
	 */
	static final String SurveyFirstQuestion = "firstquestion";
	/**
	 * The instructions to display to the user.
	 */
	static final String SurveyInstructions = "instructions";

	/**
	 * The name of the table storing the question data.
	 */
	static final String QuestionTable = "Questions";
	/**
	 * The name of the table that backs up the question data.
	 */
	static final String QuestionTableBackup = "QuestionsBackup";
	/**
	 * The name of the question id column in the question table.
	 * type: Integer
	 */
	static final String QuestionID = "id";
	/**
	 * The name of the id-of-owning-survey column in the question table.
	 * type: Integer
	 */
	static final String QuestionSurveyID = "surveyid";
	/**
	 * The name of the question-prompt column in the question table.
	 * type: Text
	 */
	static final String QuestionPrompt = "prompt";
	/**
	 * The name of the visual-url column in the question table.
	 * type: Text
	 */
	static final String QuestionVisualUrl = "visualurl";
	/**
	 * The name of the question type column in the question table.
	 * type: Text
	 */
	static final String QuestionType = "type";
	/**
	 * The name of the question-additional-data column in the question table.
	 * type: Text
	 */
	static final String QuestionAdditionalData = "additionaldata";
	/**
	 * The ID of this question's next question.
	 */
	static final String QuestionNextQuestion = "nextquestion";

	/**
	 * The name of the table storing the option data.
	 */
	static final String OptionTable = "Options";
	/**
	 * The name of the table that backs up the option data.
	 */
	static final String OptionTableBackup = "OptionsBackup";
	/**
	 * The name of the option id column in the option table.
	 * type: Integer
	 */
	static final String OptionID = "id";
	/**
	 * The name of the id-of-owning-survey column in the option table.
	 * type: Integer
	 */
	static final String OptionSurveyID = "surveyid";
	/**
	 * The name of the id-of-owning-question column in the option table.
	 * type: Integer
	 */
	static final String OptionQuestionID = "questionid";
	/**
	 * The name of the option-text column in the option table.
	 * type: Text
	 */
	static final String OptionText = "text";
	/**
	 * The name of the value column in the option table.
	 * type: Text
	 */
	static final String OptionValue = "value";
	/**
	 * The name of the option-visual-url column in the option table.
	 * type: Text
	 */
	static final String OptionVisualUrl = "visualurl";
	/**
	 * The name of the next question column in the option table.
	 * type: Integer
	 */
	static final String OptionNextQuestion = "nextquestion";
	/**
	 * The name of the isCustom column in the option table.
	 * type: Integer
	 */
	static final String OptionIsCustom = "iscustom";
	/**
	 * The name of the option isVertical column in the option table.
	 * type: Integer
	 */
	static final String OptionVertical = "vertical";

	/**
	 * The name of the table storing the visual data.
	 */
	static final String VisualTable = "Visuals";
	/**
	 * The name of the visual url column in the visual table.
	 * type: Text
	 */
	static final String VisualUrl = "visualurl";
	/**
	 * The name of the visual data column in the visual table.
	 * type: Blob
	 */
	static final String VisualData = "visualdata";

	/**
	 * The name of the table storing the typeface data.
	 */
	static final String TypefaceTable = "Typefaces";
	/**
	 * The name of the typeface url column in the typeface table.
	 * type: Text
	 */
	static final String TypefaceUrl = "typefaceurl";
	/**
	 * The name of the typeface path column in the typeface table.
	 * type: Text
	 */
	static final String TypefacePath = "typefacepath";

	/**
	 * The name of the table storing the response data.
	 */
	static final String ResponseTable = "Responses";

	/**
	 * The name of the surveyTriggerDetails column in the Responses table.
	 */
	static final String ResponseSurveyTriggerDetails = "surveytriggerdetails";

	/**
	 * The name of the surveyStartTime column in the Responses table.
	 */
	static final String ResponseSurveyStartTime = "surveystarttime";

	/**
	 * The name of the responseSubmitTime column in the Responses table.
	 */
	static final String ResponseQuestionSubmitTime = "responsesubmittime";

	/**
	 * The name of the surveyName column in the Responses table.
	 */
	static final String ResponseSurveyName = "surveyname";
	/**
	 * The name of the questionPrompt column in the Responses table.
	 */
	static final String ResponseQuestionPrompt = "questionprompt";
	/**
	 * The name of the responseText column in the Responses table.
	 */
	static final String ResponseText = "responsetext";
	/**
	 * The name of the responseValue column in the Responses table.
	 */
	static final String ResponseValue = "responsevalue";
	/**
	 * The name of the finished column in the Responses table.
	 */
	static final String ResponseSurveyFinished = "finished";
	/**
	 * The name of the uploaded column in the Responses table.
	 */
	static final String ResponseUploaded = "uploaded";

	/**
	 * The name of the table storing the usage stats data.
	 * This data is when the user accessed each of their applications and for how long each
	 * application was in the foreground.
	 * This is not a rewritable table, so we don't need to back it up.
	 */
	static final String UsageStatTable = "UsageStats";

	/**
	 * The name of the intervalStart column in the usageStat table.
	 * This is when the query began.
	 */
	static final String UsageStatIntervalStart = "intervalstart";
	/**
	 * The name of the intervalEnd column in the usageStat table.
	 * This is when the query ended.
	 */
	static final String UsageStatIntervalEnd = "intervalend";
	/**
	 * The name of the appLabel column in the usageStat table.
	 * This is what the application is labelled as to the user.
	 */
	static final String UsageStatAppLabel = "applabel";
	/**
	 * The name of the timeInForeground column in the usageStat table.
	 * This is the total amount of time the application had focus in the interval.
	 */
	static final String UsageStatTimeInForeground = "timeinforeground";
	/**
	 * The name of the uploaded column in the usageStat table.
	 * This column is a simple boolean storing when the information has been uploaded to the
	 * server.
	 */
	static final String UsageStatUploaded = "uploaded";

	/**
	 * The name of the table storing the activity data.
	 * This data is the current activity of the user (biking, walking, etc).
	 * This is not a rewritable table, so we don't need to back it up.
	 */
	static final String ActivityTable = "Activities";

	/**
	 * The name of the type column in the Activity table.
	 */
	static final String ActivityType = "type";
	/**
	 * The name of the confidence column in the Activity table.
	 */
	static final String ActivityConfidence = "confidence";

	/**
	 * The name of the date column in the Activity table.
	 */
	static final String ActivityDate = "date";
	/**
	 * The name of the uploaded column in the Activity table.
	 */
	static final String ActivityUploaded = "uploaded";

	/**
	 * The name of the table storing the contacts.
	 * A "contact" here is someone that was contacted, not someone with a contact entry.
	 * This table maps the local ID of a contact to its remote ID.
	 * This is not a rewritable table, so we don't need to back it up.
	 */
	static final String ContactTable = "Contacts";

	/**
	 * The name of the localID column in the Contact table.
	 * This is the ID the contact uses to uniquely identify themselves on the phone.
	 */
	static final String ContactLocalID = "localid";

	/**
	 * The name of the remoteID column in the Contact table.
	 * This is the ID the contact uses to uniquely identify themselves on the remote server.
	 */
	static final String ContactRemoteID = "remoteid";

	/**
	 * The name of the call table.
	 * This is not a rewritable table, so we don't need to back it up.
	 */
	static final String CallTable = "Calls";

	/**
	 * The name of the personID column in the CallTable.
	 * This is an identifier for the "person" the user called.
	 */
	static final String CallPersonID = "personid";

	/**
	 * The name of the date column in the CallTable.
	 * This is when the call was placed.
	 */
	static final String CallDate = "date";

	/**
	 * The name of the duration column in the CallTable.
	 * This is the duration of the call.
	 */
	static final String CallDuration = "duration";

	/**
	 * The name of the type column in the CallTable.
	 */
	static final String CallType = "type";

	/**
	 * The name of the uploaded column in the CallTable.
	 * This is a boolean value, telling whether the information has been uploaded to the server.
	 */
	static final String CallUploaded = "uploaded";

	/**
	 * The name of the sms/mms table.
	 * This is not a rewritable table, so we don't need to back it up.
	 */
	static final String SmsMmsTable = "SmsMms";

	/**
	 * The name of the personID column in the SmsMmsTable.
	 * This is an identifier for the "person" the user talked to.
	 */
	static final String SmsMmsPersonID = "personid";

	/**
	 * The name of the date column in the SmsMmsTable.
	 * This is when the sms or mms message was sent or received.
	 */
	static final String SmsMmsDate = "date";

	/**
	 * The name of the type column in the SmsMmsTable.
	 */
	static final String SmsMmsType = "type";

	/**
	 * The name of the uploaded column in the SmsMmsTable.
	 * This is a boolean value, telling whether the information has been uploaded to the server.
	 */
	static final String SmsMmsUploaded = "uploaded";

	/**
	 * The name of the notification table.
	 * This is not a rewritable table, so we don't need to back it up.
	 */
	static final String NotificationTable = "Notifications";

	/**
	 * The name of the date-posted column in the NotificationTable.
	 * This is the date the notification is posted.
	 */
	static final String NotificationDate = "date";

	/**
	 * The name of the notification-details column in the NotificationTable.
	 */
	static final String NotificationDetails = "details";

	/**
	 * The name of the uploaded column in the NotificationTable.
	 * This is a boolean value, telling whether the information has been uploaded to the server.
	 */
	static final String NotificationUploaded = "uploaded";

	/**
	 * The name of the registration table.
	 */
	static final String RegistrationTable = "Registrations";

	/**
	 * The name of the user-identifier column on the server. Each server table holds it beside the
	 * uploaded row, and the registration table pairs it with the username.
	 */
	static final String UserIdentifier = "useridentifier";

	/**
	 * The name of the username column in the server's registration table.
	 */
	static final String Username = "username";

	/**
	 * The name of the error table.
	 * This is not a rewritable table, so we don't need to back it up.
	 */
	static final String ErrorTable = "Errors";

	/**
	 * The name of the time column in the ErrorTable.
	 * This is the time the error was created.
	 */
	static final String ErrorTime = "time";

	/**
	 * The name of the message column in the ErrorTable.
	 */
	static final String ErrorMessage = "message";

	/**
	 * The name of the uploaded column in the ErrorTable.
	 * This is a boolean value, telling whether the information has been uploaded to the server.
	 */
	static final String ErrorUploaded = "uploaded";

	/**
	 * Catch-all for the row ID.
	 */
	static final String RowID = "rowid";

}
