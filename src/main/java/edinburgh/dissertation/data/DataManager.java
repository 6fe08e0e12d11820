package edinburgh.dissertation.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Singleton that keeps the application's data in the SQLite database: the configured surveys,
 * goals, alarms, visuals and typefaces, and the participant's responses and logs, which it uploads
 * to the study's database server.
 */
public class DataManager {

/*----------------------------------------Constants-----------------------------------------------*/

    /**
     * The tables that a configuration update replaces, each with the name of its backup.
     */
    private final static String[][] RewritableTables = {
            {DatabaseTags.AlarmTable, DatabaseTags.AlarmTableBackup},
            {DatabaseTags.GoalTable, DatabaseTags.GoalTableBackup},
            {DatabaseTags.GoalIncludesTable, DatabaseTags.GoalIncludesTableBackup},
            {DatabaseTags.SurveyTable, DatabaseTags.SurveyTableBackup},
            {DatabaseTags.QuestionTable, DatabaseTags.QuestionTableBackup},
            {DatabaseTags.OptionTable, DatabaseTags.OptionTableBackup}};

    /**
     * The tables uploaded to the server: the table, its uploaded flag and which rows to send, then
     * the columns, which the server's table of the same name holds beside the user identifier.
     * Responses wait until their survey is finished. Calls and messages send their person as the
     * contact's remote id.
     */
    private final static String PersonAsRemoteID = String.format("(SELECT %1$s FROM %2$s WHERE %3$s"
            + " = %4$s LIMIT 1) AS %4$s", DatabaseTags.ContactRemoteID, DatabaseTags.ContactTable,
            DatabaseTags.ContactLocalID, DatabaseTags.CallPersonID);
    private final static String[][] UploadedTables = {
            {DatabaseTags.ResponseTable, DatabaseTags.ResponseUploaded,
                    DatabaseTags.ResponseSurveyFinished + " = 1",
                    DatabaseTags.ResponseSurveyTriggerDetails, DatabaseTags.ResponseSurveyStartTime,
                    DatabaseTags.ResponseQuestionSubmitTime, DatabaseTags.ResponseSurveyName,
                    DatabaseTags.ResponseQuestionPrompt, DatabaseTags.ResponseText,
                    DatabaseTags.ResponseValue, DatabaseTags.ResponseSurveyFinished},
            {DatabaseTags.UsageStatTable, DatabaseTags.UsageStatUploaded, "1",
                    DatabaseTags.UsageStatIntervalStart, DatabaseTags.UsageStatIntervalEnd,
                    DatabaseTags.UsageStatAppLabel, DatabaseTags.UsageStatTimeInForeground},
            {DatabaseTags.ActivityTable, DatabaseTags.ActivityUploaded, "1",
                    DatabaseTags.ActivityDate, DatabaseTags.ActivityType,
                    DatabaseTags.ActivityConfidence},
            {DatabaseTags.CallTable, DatabaseTags.CallUploaded, "1", PersonAsRemoteID,
                    DatabaseTags.CallDate, DatabaseTags.CallDuration, DatabaseTags.CallType},
            {DatabaseTags.SmsMmsTable, DatabaseTags.SmsMmsUploaded, "1", PersonAsRemoteID,
                    DatabaseTags.SmsMmsDate, DatabaseTags.SmsMmsType},
            {DatabaseTags.NotificationTable, DatabaseTags.NotificationUploaded, "1",
                    DatabaseTags.NotificationDate, DatabaseTags.NotificationDetails},
            {DatabaseTags.ErrorTable, DatabaseTags.ErrorUploaded, "1", DatabaseTags.ErrorTime,
                    DatabaseTags.ErrorMessage}};

    /**
     * The intent extras that name the survey to take and what triggered it.
     */
    private final static String SurveyToTrigger = "SurveyToTrigger",
            SurveyTriggerDetails = "SurveyTriggerDetails";

/*--------------------------------------Static Fields---------------------------------------------*/

    private static volatile DataManager instance;

/*-----------------------------------------Fields-------------------------------------------------*/

    private final Context context;
    private final DatabaseOpenHelper databaseOpenHelper;

/*-------------------------------------Static Methods---------------------------------------------*/

    /**
     * The first call needs a Context; later calls, such as getInstance(null) from the model
     * classes, return the same instance.
     */
    public static DataManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager(context);
                }
            }
        }

        return instance;
    }

/*-----------------------------------------Methods------------------------------------------------*/

    private DataManager(Context context) {
        this.context = context.getApplicationContext();
        databaseOpenHelper = new DatabaseOpenHelper(this.context);
    }

    private SQLiteDatabase getDatabase() {
        return databaseOpenHelper.getWritableDatabase();
    }

/*-------------------------------------Configuration----------------------------------------------*/

    /**
     * Moves the rewritable tables aside and creates them afresh, so that an update starts empty.
     */
    public void backupForUpdate() {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (String[] table : RewritableTables) {
                database.execSQL("DROP TABLE IF EXISTS " + table[1]);
                database.execSQL(String.format("ALTER TABLE %s RENAME TO %s", table[0], table[1]));
            }
            databaseOpenHelper.setupRewritableTables(database);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Drops what the failed update wrote and puts the backed-up tables back.
     */
    public void restoreAfterFailedUpdate() {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (String[] table : RewritableTables) {
                database.execSQL("DROP TABLE IF EXISTS " + table[0]);
                database.execSQL(String.format("ALTER TABLE %s RENAME TO %s", table[1], table[0]));
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    public void cleanupAfterSuccessfulUpdate() {
        SQLiteDatabase database = getDatabase();
        for (String[] table : RewritableTables) {
            database.execSQL("DROP TABLE IF EXISTS " + table[1]);
        }
    }

    public void logException(String message) {
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.ErrorTime, Long.toString(System.currentTimeMillis()));
        values.put(DatabaseTags.ErrorMessage, message);
        values.put(DatabaseTags.ErrorUploaded, 0);
        getDatabase().insert(DatabaseTags.ErrorTable, null, values);
    }

    /**
     * Stores the survey with its questions and their options, and downloads the visuals they
     * name.
     */
    public void addSurvey(Survey survey) {
        SQLiteDatabase database = getDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.SurveyID, survey.getID());
        values.put(DatabaseTags.SurveyName, survey.getName());
        values.put(DatabaseTags.SurveyFirstQuestion, survey.getFirstQuestion());
        values.put(DatabaseTags.SurveyInstructions, survey.getInstructions());
        database.insert(DatabaseTags.SurveyTable, null, values);

        for (Question question : survey.getQuestions()) {
            values = new ContentValues();
            values.put(DatabaseTags.QuestionID, question.getID());
            values.put(DatabaseTags.QuestionSurveyID, survey.getID());
            values.put(DatabaseTags.QuestionPrompt, question.getText());
            values.put(DatabaseTags.QuestionVisualUrl, question.getVisualUrl());
            values.put(DatabaseTags.QuestionType, question.getResponseType().name());
            values.put(DatabaseTags.QuestionAdditionalData, question.getAdditionalData());
            // The unset -1 is stored as NULL, which reads back as -1.
            if (question.nextQuestion >= 0) {
                values.put(DatabaseTags.QuestionNextQuestion, question.nextQuestion);
            }
            database.insert(DatabaseTags.QuestionTable, null, values);
            addVisual(question.getVisualUrl());

            if (question instanceof SelectionQuestion) {
                for (Option option : ((SelectionQuestion) question).getOptions()) {
                    addOption(survey.getID(), question.getID(), option);
                }
            }
            if (question instanceof SliderQuestion) {
                addVisual(((SliderQuestion) question).getPositiveVisualUrl());
                addVisual(((SliderQuestion) question).getNegativeVisualUrl());
            }
        }
    }

    private void addOption(int surveyID, int questionID, Option option) {
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.OptionID, option.getID());
        values.put(DatabaseTags.OptionSurveyID, surveyID);
        values.put(DatabaseTags.OptionQuestionID, questionID);
        values.put(DatabaseTags.OptionText, option.getText());
        values.put(DatabaseTags.OptionValue, option.getValue());
        values.put(DatabaseTags.OptionVisualUrl, option.getVisualUrl());
        values.put(DatabaseTags.OptionVertical, option.isVertical() ? 1 : 0);
        if (option.getNextQuestion() >= 0) {
            values.put(DatabaseTags.OptionNextQuestion, option.getNextQuestion());
        }
        values.put(DatabaseTags.OptionIsCustom, 0);
        getDatabase().insert(DatabaseTags.OptionTable, null, values);
        addVisual(option.getVisualUrl());
    }

    /**
     * Downloads and stores the visual at the URL, unless the URL is empty or already stored. A
     * failed download stores nothing.
     */
    private void addVisual(String url) {
        if (url.isEmpty() || DatabaseUtils.queryNumEntries(getDatabase(), DatabaseTags.VisualTable,
                DatabaseTags.VisualUrl + " = ?", new String[]{url}) > 0) {
            return;
        }

        try {
            Bitmap bitmap = new VisualDownloadTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(url)).get();
            if (bitmap != null) {
                ByteArrayOutputStream visualData = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, visualData);
                ContentValues values = new ContentValues();
                values.put(DatabaseTags.VisualUrl, url);
                values.put(DatabaseTags.VisualData, visualData.toByteArray());
                getDatabase().insert(DatabaseTags.VisualTable, null, values);
            }
        }
        catch (MalformedURLException | InterruptedException | ExecutionException exception) {
            logException(String.format("The visual at '%s' could not be downloaded", url));
        }
    }

    /**
     * Returns the stored visual for the URL, or null if there is none.
     */
    public Bitmap getVisual(String url) {
        try (Cursor cursor = getDatabase().query(DatabaseTags.VisualTable,
                new String[]{DatabaseTags.VisualData}, DatabaseTags.VisualUrl + " = ?",
                new String[]{url}, null, null, null)) {
            if (cursor.moveToFirst()) {
                byte[] visualData = cursor.getBlob(0);
                return BitmapFactory.decodeByteArray(visualData, 0, visualData.length);
            }
        }
        return null;
    }

    public void addGoal(Goal goal) {
        SQLiteDatabase database = getDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.GoalID, goal.getID());
        values.put(DatabaseTags.GoalName, goal.getName());
        values.put(DatabaseTags.GoalCount, goal.getCount());
        values.put(DatabaseTags.GoalResetInterval, goal.getResetInterval().name());
        database.insert(DatabaseTags.GoalTable, null, values);

        for (Integer surveyID : goal.getSurveyIds()) {
            values = new ContentValues();
            values.put(DatabaseTags.GoalIncludesGoalID, goal.getID());
            values.put(DatabaseTags.GoalIncludesSurveyID, surveyID);
            database.insert(DatabaseTags.GoalIncludesTable, null, values);
        }
    }

    public void addAlarm(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.AlarmFrom, alarm.getFrom());
        values.put(DatabaseTags.AlarmTo, alarm.getTo());
        values.put(DatabaseTags.AlarmSurvey, alarm.getSurvey());
        getDatabase().insert(DatabaseTags.AlarmTable, null, values);
    }

    public Alarm[] getAlarms() {
        List<Alarm> alarms = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(DatabaseTags.AlarmTable, null, null, null, null,
                null, DatabaseTags.RowID)) {
            while (cursor.moveToNext()) {
                alarms.add(new Alarm(cursor));
            }
        }
        return alarms.toArray(new Alarm[0]);
    }

    /**
     * Downloads each typeface that is not stored yet into the app's files folder and stores its
     * path.
     */
    public void addTypefaces(String[] typefaceUrls) {
        for (String url : typefaceUrls) {
            if (!getTypefacePath(url).isEmpty()) {
                continue;
            }

            try {
                String path = new File(context.getFilesDir(), "typeface-" + UUID.randomUUID())
                        .getPath();
                File typeface = new TypefaceDownloadTask(path)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(url)).get();
                if (typeface != null) {
                    ContentValues values = new ContentValues();
                    values.put(DatabaseTags.TypefaceUrl, url);
                    values.put(DatabaseTags.TypefacePath, typeface.getPath());
                    getDatabase().insert(DatabaseTags.TypefaceTable, null, values);
                }
            }
            catch (MalformedURLException | InterruptedException | ExecutionException exception) {
                logException(String.format("The typeface at '%s' could not be downloaded", url));
            }
        }
    }

    /**
     * Returns the path of the stored typeface for the URL, or an empty String if there is none.
     */
    public String getTypefacePath(String url) {
        try (Cursor cursor = getDatabase().query(DatabaseTags.TypefaceTable,
                new String[]{DatabaseTags.TypefacePath}, DatabaseTags.TypefaceUrl + " = ?",
                new String[]{url}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

/*----------------------------------------Surveys-------------------------------------------------*/

    /**
     * Returns the survey named by the intent's SurveyToTrigger extra, or null if there is none.
     */
    public Survey getSurvey(Intent intent) {
        try (Cursor cursor = getDatabase().query(DatabaseTags.SurveyTable, null,
                DatabaseTags.SurveyID + " = ?",
                new String[]{Integer.toString(intent.getIntExtra(SurveyToTrigger, -1))},
                null, null, null)) {
            return cursor.moveToFirst() ? new Survey(cursor) : null;
        }
    }

    public Survey[] getSurveys() {
        List<Survey> surveys = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(DatabaseTags.SurveyTable, null, null, null, null,
                null, DatabaseTags.SurveyID)) {
            while (cursor.moveToNext()) {
                surveys.add(new Survey(cursor));
            }
        }
        return surveys.toArray(new Survey[0]);
    }

    /**
     * Returns the question as its own type, an alias as the question it stands for, or null when
     * the survey has no such question, which ends the survey.
     */
    public Question getQuestion(int surveyID, int questionID) {
        try (Cursor cursor = getDatabase().query(DatabaseTags.QuestionTable, null,
                DatabaseTags.QuestionSurveyID + " = ? AND " + DatabaseTags.QuestionID + " = ?",
                new String[]{Integer.toString(surveyID), Integer.toString(questionID)},
                null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }

            switch (Question.QuestionResponseType.valueOf(cursor.getString(
                    cursor.getColumnIndexOrThrow(DatabaseTags.QuestionType)))) {
                case Alias:
                    return new AliasQuestion(cursor).getQuestion();
                case Checkbox:
                    return new CheckboxQuestion(cursor);
                case Radio:
                    return new RadioQuestion(cursor);
                case Text:
                    return new TextQuestion(cursor);
                case Grid:
                    return new GridQuestion(cursor);
                case Time:
                    return new TimeQuestion(cursor);
                case Timespan:
                    return new TimespanQuestion(cursor);
                case Slider:
                    return new SliderQuestion(cursor);
                default:
                    return null;
            }
        }
    }

    public Option[] getOptions(int surveyID, int questionID) {
        List<Option> options = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(DatabaseTags.OptionTable, null,
                DatabaseTags.OptionSurveyID + " = ? AND " + DatabaseTags.OptionQuestionID + " = ?",
                new String[]{Integer.toString(surveyID), Integer.toString(questionID)},
                null, null, DatabaseTags.RowID)) {
            int vertical = cursor.getColumnIndexOrThrow(DatabaseTags.OptionVertical);
            while (cursor.moveToNext()) {
                options.add(cursor.getInt(vertical) > 0 ? new VerticalOption(cursor)
                        : new Option(cursor));
            }
        }
        return options.toArray(new Option[0]);
    }

/*---------------------------------------Responses------------------------------------------------*/

    /**
     * Stores a row for each of the question's response-value pairs. An "Other" answer of a
     * selection question also becomes a custom option of that question, so it is offered the next
     * time, unless an option already has its text.
     */
    public void addResponse(Intent intent, long surveyStartTime, Question question) {
        SQLiteDatabase database = getDatabase();
        String surveyName = DatabaseUtils.stringForQuery(database, String.format(
                "SELECT %s FROM %s WHERE %s = ?", DatabaseTags.SurveyName,
                DatabaseTags.SurveyTable, DatabaseTags.SurveyID),
                new String[]{Integer.toString(question.getSurveyID())});
        String submitTime = Long.toString(System.currentTimeMillis());

        for (ResponseValuePair responseValuePair : question.getResponseValuePair()) {
            ContentValues values = new ContentValues();
            values.put(DatabaseTags.ResponseSurveyTriggerDetails,
                    intent.getStringExtra(SurveyTriggerDetails));
            values.put(DatabaseTags.ResponseSurveyStartTime, Long.toString(surveyStartTime));
            values.put(DatabaseTags.ResponseQuestionSubmitTime, submitTime);
            values.put(DatabaseTags.ResponseSurveyName, surveyName);
            values.put(DatabaseTags.ResponseQuestionPrompt, question.getText());
            values.put(DatabaseTags.ResponseText, responseValuePair.response);
            values.put(DatabaseTags.ResponseValue, responseValuePair.value);
            values.put(DatabaseTags.ResponseSurveyFinished, 0);
            values.put(DatabaseTags.ResponseUploaded, 0);
            database.insert(DatabaseTags.ResponseTable, null, values);
        }

        if (question instanceof SelectionQuestion
                && !((SelectionQuestion) question).otherResponse.isEmpty()) {
            String otherResponse = ((SelectionQuestion) question).otherResponse;
            String[] questionKey = {Integer.toString(question.getSurveyID()),
                    Integer.toString(question.getID())};
            String questionSelection = DatabaseTags.OptionSurveyID + " = ? AND "
                    + DatabaseTags.OptionQuestionID + " = ?";

            if (DatabaseUtils.queryNumEntries(database, DatabaseTags.OptionTable,
                    questionSelection + " AND " + DatabaseTags.OptionText + " = ?",
                    new String[]{questionKey[0], questionKey[1], otherResponse}) == 0) {
                ContentValues values = new ContentValues();
                values.put(DatabaseTags.OptionID, DatabaseUtils.longForQuery(database,
                        String.format("SELECT IFNULL(MAX(%s), -1) + 1 FROM %s WHERE %s",
                                DatabaseTags.OptionID, DatabaseTags.OptionTable, questionSelection),
                        questionKey));
                values.put(DatabaseTags.OptionSurveyID, question.getSurveyID());
                values.put(DatabaseTags.OptionQuestionID, question.getID());
                values.put(DatabaseTags.OptionText, otherResponse);
                values.put(DatabaseTags.OptionValue, otherResponse);
                values.put(DatabaseTags.OptionVisualUrl, "");
                values.put(DatabaseTags.OptionVertical, 0);
                values.put(DatabaseTags.OptionIsCustom, 1);
                database.insert(DatabaseTags.OptionTable, null, values);
            }
        }
    }

    /**
     * Marks every response of the survey run that started at the given time as finished.
     */
    public void markSurveyComplete(long surveyStartTime) {
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.ResponseSurveyFinished, 1);
        getDatabase().update(DatabaseTags.ResponseTable, values,
                DatabaseTags.ResponseSurveyStartTime + " = ?",
                new String[]{Long.toString(surveyStartTime)});
    }

    public void removeIncompleteSurveyResponses() {
        getDatabase().delete(DatabaseTags.ResponseTable,
                DatabaseTags.ResponseSurveyFinished + " = 0", null);
    }

    public boolean hasSurveyBeenTaken(String surveyName) {
        return DatabaseUtils.queryNumEntries(getDatabase(), DatabaseTags.ResponseTable,
                DatabaseTags.ResponseSurveyName + " = ? AND "
                        + DatabaseTags.ResponseSurveyFinished + " = 1",
                new String[]{surveyName}) > 0;
    }

/*-----------------------------------------Goals--------------------------------------------------*/

    public Goal[] getGoals() {
        return getGoals(null, null);
    }

    /**
     * Returns the goals that include the survey.
     */
    public Goal[] getGoals(int surveyID) {
        return getGoals(String.format("%s IN (SELECT %s FROM %s WHERE %s = ?)",
                DatabaseTags.GoalID, DatabaseTags.GoalIncludesGoalID,
                DatabaseTags.GoalIncludesTable, DatabaseTags.GoalIncludesSurveyID),
                new String[]{Integer.toString(surveyID)});
    }

    private Goal[] getGoals(String selection, String[] selectionArgs) {
        List<Goal> goals = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(DatabaseTags.GoalTable, null, selection,
                selectionArgs, null, null, DatabaseTags.GoalID)) {
            while (cursor.moveToNext()) {
                goals.add(new Goal(cursor));
            }
        }
        return goals.toArray(new Goal[0]);
    }

    /**
     * Counts the finished runs of the goal's surveys since the start of the current day, week,
     * month or year; with no reset interval, ever.
     */
    int getCompletedCountForGoal(int goalID, Goal.ResetInterval resetInterval) {
        Calendar periodStart = Calendar.getInstance();
        periodStart.set(Calendar.HOUR_OF_DAY, 0);
        periodStart.set(Calendar.MINUTE, 0);
        periodStart.set(Calendar.SECOND, 0);
        periodStart.set(Calendar.MILLISECOND, 0);
        switch (resetInterval) {
            case None:
                periodStart.setTimeInMillis(0);
                break;
            case Weekly:
                periodStart.set(Calendar.DAY_OF_WEEK, periodStart.getFirstDayOfWeek());
                break;
            case Monthly:
                periodStart.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case Yearly:
                periodStart.set(Calendar.DAY_OF_YEAR, 1);
                break;
        }

        return (int) DatabaseUtils.longForQuery(getDatabase(), String.format(
                "SELECT COUNT(DISTINCT %1$s) FROM %2$s WHERE %3$s = 1 AND CAST(%1$s AS INTEGER) >= ?"
                        + " AND %4$s IN (SELECT %5$s FROM %6$s WHERE %7$s IN (SELECT %8$s FROM %9$s"
                        + " WHERE %10$s = ?))",
                DatabaseTags.ResponseSurveyStartTime, DatabaseTags.ResponseTable,
                DatabaseTags.ResponseSurveyFinished, DatabaseTags.ResponseSurveyName,
                DatabaseTags.SurveyName, DatabaseTags.SurveyTable, DatabaseTags.SurveyID,
                DatabaseTags.GoalIncludesSurveyID, DatabaseTags.GoalIncludesTable,
                DatabaseTags.GoalIncludesGoalID),
                new String[]{Long.toString(periodStart.getTimeInMillis()), Integer.toString(goalID)});
    }

/*-------------------------------------Notifications----------------------------------------------*/

    /**
     * Records a posted survey notification with the details that its survey run will carry.
     */
    public void addNotification(String details) {
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.NotificationDate, Long.toString(System.currentTimeMillis()));
        values.put(DatabaseTags.NotificationDetails, details);
        values.put(DatabaseTags.NotificationUploaded, 0);
        getDatabase().insert(DatabaseTags.NotificationTable, null, values);
    }

    public int getNotificationCount() {
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), DatabaseTags.NotificationTable);
    }

    /**
     * Counts the finished survey runs that a notification triggered.
     */
    public int getCompletedCountFromNotifications() {
        return (int) DatabaseUtils.longForQuery(getDatabase(), String.format(
                "SELECT COUNT(DISTINCT %s) FROM %s WHERE %s = 1 AND %s IN (SELECT %s FROM %s)",
                DatabaseTags.ResponseSurveyStartTime, DatabaseTags.ResponseTable,
                DatabaseTags.ResponseSurveyFinished, DatabaseTags.ResponseSurveyTriggerDetails,
                DatabaseTags.NotificationDetails, DatabaseTags.NotificationTable), null);
    }

/*----------------------------------------Sensing-------------------------------------------------*/

    /**
     * Logs how long an application was in the foreground between the two times.
     */
    public void addUsageStat(long intervalStart, long intervalEnd, String appLabel,
            long timeInForeground) {
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.UsageStatIntervalStart, Long.toString(intervalStart));
        values.put(DatabaseTags.UsageStatIntervalEnd, Long.toString(intervalEnd));
        values.put(DatabaseTags.UsageStatAppLabel, appLabel);
        values.put(DatabaseTags.UsageStatTimeInForeground, timeInForeground);
        values.put(DatabaseTags.UsageStatUploaded, 0);
        getDatabase().insert(DatabaseTags.UsageStatTable, null, values);
    }

    public void addActivity(long date, int type, int confidence) {
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.ActivityDate, Long.toString(date));
        values.put(DatabaseTags.ActivityType, Integer.toString(type));
        values.put(DatabaseTags.ActivityConfidence, confidence);
        values.put(DatabaseTags.ActivityUploaded, 0);
        getDatabase().insert(DatabaseTags.ActivityTable, null, values);
    }

    /**
     * Logs a call with the person's id on the phone, which gets a remote id of its own.
     */
    public void addCall(String personID, long date, long duration, String type) {
        addContact(personID);
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.CallPersonID, personID);
        values.put(DatabaseTags.CallDate, Long.toString(date));
        values.put(DatabaseTags.CallDuration, duration);
        values.put(DatabaseTags.CallType, type);
        values.put(DatabaseTags.CallUploaded, 0);
        getDatabase().insert(DatabaseTags.CallTable, null, values);
    }

    /**
     * Logs a text or picture message with the person's id on the phone, which gets a remote id of
     * its own.
     */
    public void addSmsMms(String personID, long date, String type) {
        addContact(personID);
        ContentValues values = new ContentValues();
        values.put(DatabaseTags.SmsMmsPersonID, personID);
        values.put(DatabaseTags.SmsMmsDate, Long.toString(date));
        values.put(DatabaseTags.SmsMmsType, type);
        values.put(DatabaseTags.SmsMmsUploaded, 0);
        getDatabase().insert(DatabaseTags.SmsMmsTable, null, values);
    }

    /**
     * Gives a person who has no remote id yet a random one, so the server never sees the phone's
     * own id.
     */
    private void addContact(String localID) {
        if (DatabaseUtils.queryNumEntries(getDatabase(), DatabaseTags.ContactTable,
                DatabaseTags.ContactLocalID + " = ?", new String[]{localID}) == 0) {
            ContentValues values = new ContentValues();
            values.put(DatabaseTags.ContactLocalID, localID);
            values.put(DatabaseTags.ContactRemoteID, UUID.randomUUID().toString());
            getDatabase().insert(DatabaseTags.ContactTable, null, values);
        }
    }

/*----------------------------------------Transfer------------------------------------------------*/

    /**
     * Writes a copy of the database, named with the current time, into the app's external files
     * folder.
     */
    public void exportData() {
        File export = new File(context.getExternalFilesDir(null), String.format("%s-%s.db",
                databaseOpenHelper.getDatabaseName(),
                new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())));
        getDatabase().execSQL("VACUUM INTO ?", new Object[]{export.getPath()});
    }

    /**
     * Sends the registration, then every row not yet uploaded, to the configured database server,
     * and marks the rows uploaded. Nothing is sent before the user is registered, and a failure
     * leaves the rows for the next try.
     */
    public void uploadData() {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(context);
        String userIdentifier = configurationManager.getUserIdentifier();
        if (configurationManager.getDatabaseServer().isEmpty() || userIdentifier.isEmpty()) {
            return;
        }

        try {
            // Loaded by name, so that DriverManager finds the driver in any class loader.
            Class.forName("org.mariadb.jdbc.Driver");
            try (Connection connection = DriverManager.getConnection(
                    "jdbc:mariadb://" + configurationManager.getDatabaseServer()
                            + "?connectTimeout=5000&socketTimeout=30000",
                    configurationManager.getDatabaseUser(),
                    configurationManager.getDatabasePassword())) {
                try (PreparedStatement statement = connection.prepareStatement(String.format(
                        "INSERT IGNORE INTO %s (%s, %s) VALUES (?, ?)",
                        DatabaseTags.RegistrationTable, DatabaseTags.UserIdentifier,
                        DatabaseTags.Username))) {
                    statement.setString(1, userIdentifier);
                    statement.setString(2, configurationManager.getUsername());
                    statement.executeUpdate();
                }

                for (String[] table : UploadedTables) {
                    uploadTable(connection, userIdentifier, table);
                }
            }
        }
        catch (ClassNotFoundException | SQLException exception) {
            // The rows stay marked as not uploaded, for the next try.
        }
    }

    private void uploadTable(Connection connection, String userIdentifier, String[] table)
            throws SQLException {
        SQLiteDatabase database = getDatabase();
        int columnCount = table.length - 3;
        StringBuilder columns = new StringBuilder(DatabaseTags.UserIdentifier);
        StringBuilder parameters = new StringBuilder("?");
        StringBuilder selection = new StringBuilder(DatabaseTags.RowID);
        for (int i = 3; i < table.length; i++) {
            // A column selected with AS goes to the server under that name.
            columns.append(", ").append(table[i].substring(table[i].lastIndexOf(' ') + 1));
            parameters.append(", ?");
            selection.append(", ").append(table[i]);
        }

        List<Long> rowIDs = new ArrayList<>();
        connection.setAutoCommit(false);
        try (Cursor cursor = database.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 0 AND %s",
                selection, table[0], table[1], table[2]), null);
             PreparedStatement statement = connection.prepareStatement(String.format(
                     "INSERT INTO %s (%s) VALUES (%s)", table[0], columns, parameters))) {
            while (cursor.moveToNext()) {
                rowIDs.add(cursor.getLong(0));
                statement.setString(1, userIdentifier);
                for (int i = 1; i <= columnCount; i++) {
                    statement.setString(i + 1, cursor.getString(i));
                }
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        }
        finally {
            connection.setAutoCommit(true);
        }

        database.beginTransaction();
        try {
            for (Long rowID : rowIDs) {
                database.execSQL(String.format("UPDATE %s SET %s = 1 WHERE %s = ?", table[0],
                        table[1], DatabaseTags.RowID), new Object[]{rowID});
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }
}
