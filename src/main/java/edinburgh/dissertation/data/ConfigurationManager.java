package edinburgh.dissertation.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Singleton that manages the application's configuration and settings.
 *
 */
public class ConfigurationManager {

    /**
     * Unchecked, so the attribute switches can throw it without declaring it.
     * parseConfigurationXml catches it, logs the XML line, name and raw value, and skips only that
     * value, without failing the update.
     */
    class UnreasonableValueException extends RuntimeException {

/*------------------------------------------Fields------------------------------------------------*/

        private final int lineNumber;
        private final String attributeName, attributeValue;

/*-----------------------------------------Methods------------------------------------------------*/

/*------------------------------------------Setup-------------------------------------------------*/

        UnreasonableValueException(int lineNumber, String attributeName, String attributeValue) {
            this.lineNumber = lineNumber;
            this.attributeName = attributeName;
            this.attributeValue = attributeValue;
        }

/*----------------------------------------Utilities-----------------------------------------------*/

        public int getLineNumber() {
            return this.lineNumber;
        }

        public String getAttributeName() {
            return this.attributeName;
        }

        public String getAttributeValue() {
            return this.attributeValue;
        }

    }

    /**
     * Thrown when the Configuration element lacks a required value. Caught in applyUpdates, where
     * it fails the whole update.
     */
    class MissingRequiredAttributeException extends Exception {

/*------------------------------------------Fields------------------------------------------------*/

        private final int lineNumber;

/*-----------------------------------------Methods------------------------------------------------*/

/*------------------------------------------Setup-------------------------------------------------*/

        MissingRequiredAttributeException(int lineNumber) {
            this.lineNumber = lineNumber;
        }

/*----------------------------------------Utilities-----------------------------------------------*/

        public int getLineNumber() {
            return this.lineNumber;
        }

    }

    /**
     * Thrown when a parsed Alarm reports itself invalid, with the XML line where the element
     * starts. It fails the whole update.
     */
    class InvalidAlarmException extends Exception {

/*------------------------------------------Fields------------------------------------------------*/

        private final int lineNumber;

/*-----------------------------------------Methods------------------------------------------------*/

/*------------------------------------------Setup-------------------------------------------------*/

        InvalidAlarmException(int lineNumber) {
            this.lineNumber = lineNumber;
        }

/*----------------------------------------Utilities-----------------------------------------------*/

        public int getLineNumber() {
            return this.lineNumber;
        }

    }

    /**
     * Thrown when a parsed Goal reports itself invalid, with the XML line where the element
     * starts. It fails the whole update.
     */
    class InvalidGoalException extends Exception {

/*------------------------------------------Fields------------------------------------------------*/

        private final int lineNumber;

/*-----------------------------------------Methods------------------------------------------------*/

/*------------------------------------------Setup-------------------------------------------------*/

        InvalidGoalException(int lineNumber) {
            this.lineNumber = lineNumber;
        }

/*----------------------------------------Utilities-----------------------------------------------*/

        public int getLineNumber() {
            return this.lineNumber;
        }

    }

    /**
     * Thrown when a parsed Survey reports itself invalid, with the XML line where the element
     * starts. It fails the whole update.
     */
    class InvalidSurveyException extends Exception {

/*------------------------------------------Fields------------------------------------------------*/

        private final int lineNumber;

/*-----------------------------------------Methods------------------------------------------------*/

/*------------------------------------------Setup-------------------------------------------------*/

        InvalidSurveyException(int lineNumber) {
            this.lineNumber = lineNumber;
        }

/*----------------------------------------Utilities-----------------------------------------------*/

        public int getLineNumber() {
            return this.lineNumber;
        }

    }

/*----------------------------------------Constants-----------------------------------------------*/

    // Keys for the stored registration and configuration preferences.
    private final static String
            // Registration.
            ConfigurationUrlString = "ConfigurationUrlString", Username = "Username",
            UserIdentifier = "UserIdentifier", UserAcceptedTerms = "UserAcceptedTerms",
            // Configuration.
            ConfigurationLastModifiedTime = "ConfigurationLastModifiedTime",
            ConfigurationLastUpdateCheckTime = "ConfigurationLastUpdateCheckTime",
            MainSurvey = "MainSurvey", DatabaseServer = "DatabaseServer",
            DatabaseUser = "DatabaseUser", DatabasePassword = "DatabasePassword",
            UpdateInterval = "UpdateInterval", LocationUpdateEnabled = "LocationUpdateEnabled",
            LocationUpdateInterval = "LocationUpdateInterval",
            LocationUpdateGPSEnabled = "LocationUpdateGPSEnabled",
            LocationUpdateTriggerThreshold = "LocationUpdateTriggerThreshold",
            LocationUpdateTriggerSurvey = "LocationUpdateTriggerSurvey",
            LocationUpdateTriggerTimeout = "LocationUpdateTriggerTimeout",
            BluetoothScanEnabled = "BluetoothScanEnabled",
            BluetoothScanInterval = "BluetoothScanInterval",
            BluetoothScanTriggerThreshold = "BluetoothScanTriggerThreshold",
            BluetoothScanTriggerSurvey = "BluetoothScanTriggerSurvey",
            BluetoothScanTriggerTimeout = "BluetoothScanTriggerTimeout",
            ApplicationUsageLoggingEnabled = "ApplicationUsageLoggingEnabled",
            ActivityRecognitionEnabled = "ActivityRecognitionEnabled",
            ActivityRecognitionInterval = "ActivityRecognitionInterval",
            LastApplicationUsageLogTimeMillis = "LastApplicationUsageLogTimeMillis",
            LastCallLogTimeMillis = "LastCallLogTimeMillis",
            LastSmsMmsLogTimeMillis = "LastSmsMmsLogTimeMillis", AboutText = "AboutText",
            TermsText = "TermsText", TermsCheckboxes = "TermsCheckboxes",
            MainMenuButtonTypeface = "MainMenuButtonTypeface",
            MainMenuButtonTextSize = "MainMenuButtonTextSize",
            MainMenuButtonTextColor = "MainMenuButtonTextColor",
            QuestionPromptTypeface = "QuestionPromptTypeface",
            QuestionPromptTextSize = "QuestionPromptTextSize",
            QuestionPromptTextColor = "QuestionPromptTextColor",
            QuestionResponseTypeface = "QuestionResponseTypeface",
            QuestionResponseTextSize = "QuestionResponseTextSize",
            QuestionResponseTextColor = "QuestionResponseTextColor";

/*--------------------------------------Static Fields---------------------------------------------*/

    private static volatile ConfigurationManager instance;
    /**
     * Static, but set in the private constructor, which getInstance runs only once. The Context
     * passed to that first call decides these.
     */
    private static SharedPreferences registration, configuration, configurationUpdateBackup;
    private static DataManager dataManager;
    private static volatile boolean updatesBlocked;

/*-----------------------------------------Fields-------------------------------------------------*/

    private final List<OnConfigurationUpdatedListener> onConfigurationUpdatedListeners
            = new ArrayList<>();

/*-------------------------------------Static Methods---------------------------------------------*/

    public static ConfigurationManager getInstance(Context context) {
        // Double-checked locking. instance is volatile, so a thread that sees it non-null also
        // sees a fully built object. Later Context arguments are ignored.
        if (instance == null) {
            synchronized (ConfigurationManager.class) {
                if (instance == null) {
                    instance = new ConfigurationManager(context);
                }
            }
        }

        return instance;
    }

/*-----------------------------------------Methods------------------------------------------------*/

    private ConfigurationManager(Context context) {
        // Kept in separate files: applyUpdates clears only AppConfiguration, so registration
        // survives every update, while the backup file receives a full copy at the start of each
        // update.
        registration = context.getSharedPreferences("AppRegistration", Context.MODE_PRIVATE);
        configuration = context.getSharedPreferences("AppConfiguration", Context.MODE_PRIVATE);
        configurationUpdateBackup = context.getSharedPreferences(
                "AppConfigurationUpdateBackup", Context.MODE_PRIVATE);

/*--------------------------------------------------------------------------------------------------
//  Initialize the data manager to enable logging of update events. */
        dataManager = DataManager.getInstance(context);
/*-------------------------------------------------------------------------------------------------*/

        updatesBlocked = false;
    }

/*----------------------------------------Utilities-----------------------------------------------*/

    public synchronized boolean checkForUpdates() {
        // Uses the URL saved by the last successful update. Before any update it is empty, and
        // this returns false without checking.
        return checkForUpdates(getConfigurationUrlString());
    }

    /**
     * Downloads the configuration at the given URL and applies it, blocking until both finish.
     * Returns false when updates are blocked, the URL is blank or malformed, the download is empty
     * or interrupted, or applying fails. The URL must not be null; surrounding spaces are trimmed
     * off first.
     */
    public synchronized boolean checkForUpdates(String configurationUrlString) {
        boolean updateSuccessful = true;

        configurationUrlString = configurationUrlString.trim();

        // A blank URL, such as the empty default before any successful update, returns false
        // without setting the check time.
        if (!updatesBlocked
                && !configurationUrlString.isEmpty()) {
            // Update the time immediately to ensure it is always set before the method returns.
            setConfigurationLastUpdateCheckTime(System.currentTimeMillis());

            try {
                URL configurationUrl = new URL(configurationUrlString);

                // Download the configuration XML on the thread pool and wait for the result.
                ConfigurationDownloadTask configurationDownloadTask
                        = new ConfigurationDownloadTask(getConfigurationLastModifiedTime());
                // Run on the thread pool instead of the default serial executor, so the download
                // does not queue behind other AsyncTasks. get() blocks this thread until it ends,
                // with the instance lock held the whole time.
                configurationDownloadTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, configurationUrl);
                // An empty result counts as a failed update. applyUpdates is then not called, and
                // the stored configuration is left as it was.
                String configurationXml = configurationDownloadTask.get();

                // Confirm that the download was successful and applying updates is successful.
                if (configurationXml.isEmpty()
                        || !applyUpdates(configurationXml, configurationDownloadTask
                                .getConfigurationLastModifiedTime())) {
                    updateSuccessful = false;
                }

                // Only remember the URL if the update was applied.
                if (updateSuccessful) {
                    // Saving the URL only after success means a bad URL passed in by a caller
                    // never replaces the one that last worked.
                    setConfigurationUrlString(configurationUrlString);
                }
            }
            catch (MalformedURLException exception) {
                updateSuccessful = false;
            }
            catch (InterruptedException | ExecutionException exception) {
                updateSuccessful = false;
            }
        }
        else {
            updateSuccessful = false;
        }

        return updateSuccessful;
    }

/*----------------------------------------Utilities-----------------------------------------------*/

    private void copyPreferences(SharedPreferences source, SharedPreferences destination) {
        // Clear the current preferences in the destination.
        SharedPreferences.Editor destinationEditor = destination.edit();
        // Makes destination a copy of source: the clear is applied first, then the entries are
        // written. Only Boolean, Float, Integer, Long and String values are copied; a Set<String>
        // value that getAll returns matches no branch and is dropped.
        destinationEditor.clear().apply();

        // Get all preferences in the source.
        Map<String, ?> sourcePreferences = source.getAll();
        String key;

        // Iterate over the map copying the information to the destination SharedPreferences.
        for (Map.Entry<String, ?> sharedPreferenceEntry : sourcePreferences.entrySet()) {
            key = sharedPreferenceEntry.getKey();
            Object value = sharedPreferenceEntry.getValue();

            if (value instanceof Boolean) {
                destinationEditor.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Float) {
                destinationEditor.putFloat(key, (Float) value);
            }
            else if (value instanceof Integer) {
                destinationEditor.putInt(key, (Integer) value);
            }
            else if (value instanceof Long) {
                destinationEditor.putLong(key, (Long) value);
            }
            else if (value instanceof String) {
                destinationEditor.putString(key, (String) value);
            }
        }

        destinationEditor.apply();
    }

    /**
     * Replaces the whole configuration with the one in configurationXml, or keeps the old one.
     * Order matters: the preferences are copied to the backup file and cleared, and
     * dataManager.backupForUpdate runs, all before parsing starts, so every value present
     * afterwards comes from this XML alone. The result is true only if the whole document parsed
     * with no exception and no false from parseConfigurationXml. The finally block runs on every
     * path, so restore or cleanup, and the upload, always happen.
     */
    private boolean applyUpdates(String configurationXml, long configurationLastModifiedTime) {
        // If the update fails, the app should revert in order to prevent an unstable update.
        boolean updateSuccessful = false;

/*-------------------------------------------------------------------------------------------------
//  Save a copy of the current configuration so that it can be restored if the update fails. */
        copyPreferences(configuration, configurationUpdateBackup);

        // Clear the current application configuration before applying updates.
        configuration.edit().clear().apply();
/*-------------------------------------------------------------------------------------------------
//  Create a backup of all configuration data so that it can be deleted, and if necessary, restored
// after the update. */
        dataManager.backupForUpdate();

        try {
            // Create the parser using the factory pattern.
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

            // Feed the parser with the String representation of the XML
            xmlPullParser.setInput(new StringReader(configurationXml));

            // Start parsing the XML (the first event will be the start document)
            int xmlEvent = xmlPullParser.getEventType();

            // Continue to iterate over the XML until the end document is hit.
            while (xmlEvent != XmlPullParser.END_DOCUMENT) {
                // The current element name is needed to find out what type of data it holds.
                String currentElement;

                switch (xmlEvent) {
                    // If this is the start tag for an element.
                    case XmlPullParser.START_TAG:
                        // Determine the type of element.
                        currentElement = xmlPullParser.getName();

                        // Survey, Goal and Alarm are handled only at this level.
                        // parseConfigurationXml ignores element names it has no case for, so such
                        // elements placed inside Configuration are consumed there and never reach
                        // the database.
                        switch (currentElement) {
                            case "Configuration":
                                // Parse the Configuration element and its children.

/*-------------------------------------------------------------------------------------------------
//                                  Stop the update if the configuration could not be parsed. */
                                if (!parseConfigurationXml(xmlPullParser)) {
                                    // Returning here still runs the finally block.
                                    // updateSuccessful is still false at that point, so the
                                    // previous configuration and data are restored.
                                    return false;
                                }
                                break;
                            case "Survey":
                                // Keep track of the current line number in case there is an error.
                                int lineNumber = xmlPullParser.getLineNumber();

                                // Create a Survey from the XML.
                                Survey survey = new Survey(xmlPullParser);

                                // Ensure that the survey was read in correctly.
                                if (survey.isValid()) {
                                    // Add the survey to the database.
                                    dataManager.addSurvey(survey);
                                }
                                else {
/*-------------------------------------------------------------------------------------------------
//                                  Throw an exception because this Survey was not valid. */
                                    throw new InvalidSurveyException(lineNumber);
                                }
                                break;
                            case "Goal":
                                // Keep track of the current line number in case there is an error.
                                lineNumber = xmlPullParser.getLineNumber();

                                // Create a Goal from the XML.
                                Goal goal = new Goal(xmlPullParser);

                                // Ensure that the Goal was read in correctly.
                                if (goal.isValid()) {
                                    // Add the Goal to the database.
                                    dataManager.addGoal(goal);
                                }
                                else {
/*-------------------------------------------------------------------------------------------------
//                                  Throw an exception because this Goal was not valid. */
                                    throw new InvalidGoalException(lineNumber);
                                }
                                break;
                            case "Alarm":
                                // Keep track of the current line number in case there is an error.
                                lineNumber = xmlPullParser.getLineNumber();

                                // Create an Alarm from the XML.
                                Alarm alarm = new Alarm(xmlPullParser);

                                // Ensure that the Alarm was read in correctly.
                                if (alarm.isValid()) {
                                    // Add the Alarm to the database.
                                    dataManager.addAlarm(alarm);
                                }
                                else {
/*-------------------------------------------------------------------------------------------------
//                                  Throw an exception because this Alarm was not valid. */
                                    throw new InvalidAlarmException(lineNumber);
                                }
                        }
                        break;
                }

                // Get the next event from the XML.
                xmlEvent = xmlPullParser.next();
            }

/*-------------------------------------------------------------------------------------------------
//          Since the entire XML was able to be parsed without error, the update was successful. */
            updateSuccessful = true;
        }
        catch (IOException | XmlPullParserException exception) {
            // The XML could not be read, most likely because it is malformed.
            dataManager.logException("An unknown error occurred while reading the XML");
        }
        catch (MissingRequiredAttributeException exception) {
            dataManager.logException(String.format(
                    "A Configuration with missing required attributes has been detected on line %d",
                    exception.getLineNumber()));
        }
        catch (InvalidAlarmException exception) {
            dataManager.logException(String.format("An invalid alarm was detected on line %d",
                    exception.getLineNumber()));
        }
        catch (Alarm.MissingRequiredAttributeException exception) {
            dataManager.logException(String.format(
                    "An Alarm with missing required attributes has been detected on line %d",
                    exception.getLineNumber()));
        }
        catch (InvalidGoalException exception) {
            dataManager.logException(String.format("An invalid Goal was detected on line %d",
                    exception.getLineNumber()));
        }
        catch (Goal.MissingRequiredAttributeException exception) {
            dataManager.logException(String.format(
                    "A Goal with missing required attributes has been detected on line %d",
                    exception.getLineNumber()));
        }
        catch (InvalidSurveyException exception) {
            dataManager.logException(String.format("An invalid Survey was detected on line %d, " +
                    "likely the first question referenced does not exist.", exception.getLineNumber()));
        }
        catch (Survey.MissingRequiredAttributeException exception) {
            dataManager.logException(String.format(
                    "A Survey with missing required attributes has been detected on line %d",
                    exception.getLineNumber()));
        }
        catch (Question.MissingRequiredAttributeException exception) {
            dataManager.logException(String.format(
                    "A Question with missing required attributes has been detected on line %d",
                    exception.getLineNumber()));
        }
        catch (Option.MissingRequiredAttributeException exception) {
            dataManager.logException(String.format(
                    "A(n) Option/HorizontalOption/VerticalOption with missing required attributes " +
                            "has been detected on line %d", exception.getLineNumber()));
        }
        finally {
            /* For an unsuccessful update restore from the backup so that anything removed is
            added back, and for a successful update delete the backup.*/
            if (updateSuccessful) {
                // Reached only when every element parsed. The stored last-modified time moves
                // forward only here, so after a failure the next check passes the old time to the
                // download task again.
                dataManager.cleanupAfterSuccessfulUpdate();

                setConfigurationLastModifiedTime(configurationLastModifiedTime);
                // The check time was cleared with the rest of the preferences.
                setConfigurationLastUpdateCheckTime(
                        configurationUpdateBackup.getLong(ConfigurationLastUpdateCheckTime, 0));

/*-------------------------------------------------------------------------------------------------
//                                  Notify the listeners that the configuration changed. */
                for (OnConfigurationUpdatedListener onConfigurationUpdatedListener :
                        onConfigurationUpdatedListeners) {
                    // Listeners run on the thread that called checkForUpdates, while that instance
                    // lock is still held.
                    onConfigurationUpdatedListener.onConfigurationUpdated();
                }
            }
            else {
                // Undoes the setup in applyUpdates: the data backup is restored, then the
                // preferences are copied back from the file saved before clearing.
                dataManager.restoreAfterFailedUpdate();

                copyPreferences(configurationUpdateBackup, configuration);
            }

            // Upload the records related to the update.
            dataManager.uploadData();
        }

        return updateSuccessful;
    }

    /**
     * Reads the Configuration element the parser is on, then its children up to the next
     * Configuration end tag, where it returns true. Returns false if a Configuration attribute is
     * not a number or the document ends first. Required values are mainsurvey >= 0 and non-empty
     * server and serveruser; if any is absent after the attribute loop,
     * MissingRequiredAttributeException is thrown. apply() updates the in-memory preferences at
     * once, so the getters in that check see the values just set. A rejected value in a child
     * element is logged and skipped without failing the update.
     */
    private boolean parseConfigurationXml(XmlPullParser xmlPullParser)
            throws IOException, XmlPullParserException, MissingRequiredAttributeException {

        // Iterate over the Configuration's attributes.
        for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
            // Inside this try, a NumberFormatException ends the whole update, while an
            // UnreasonableValueException only skips this one attribute and the loop goes on with
            // the next.
            try {
                // Determine which attribute it is by name and save it accordingly.
                switch (xmlPullParser.getAttributeName(i)) {
                    case "server":
                        // Safe to trim since an empty String is checked for next.
                        String databaseServer = xmlPullParser.getAttributeValue(i).trim();

                        // Whitespace-only input counts as empty: "  " trims to "" and is rejected.
                        // server is required, so the update then fails after the loop.
                        if (databaseServer.isEmpty()) {
/*-------------------------------------------------------------------------------------------------
//                                          Throw an exception because this value is nonsense. */
                            throw new UnreasonableValueException(
                                    xmlPullParser.getLineNumber(), xmlPullParser.getAttributeName(i),
                                    xmlPullParser.getAttributeValue(i));
                        }

                        setDatabaseServer(databaseServer);
                        break;
                    case "serveruser":
                        // Safe to trim since an empty String is checked for next.
                        String databaseUser = xmlPullParser.getAttributeValue(i).trim();

                        // serveruser is required, so a blank value here fails the update after the
                        // loop, not just this attribute.
                        if (databaseUser.isEmpty()) {
/*-------------------------------------------------------------------------------------------------
//                                          Throw an exception because this value is nonsense. */
                            throw new UnreasonableValueException(
                                    xmlPullParser.getLineNumber(), xmlPullParser.getAttributeName(i),
                                    xmlPullParser.getAttributeValue(i));
                        }

                        setDatabaseUser(databaseUser);
                        break;
                    case "serverpassword":
                        // Safe to trim since an empty String is checked for next.
                        String databasePassword = xmlPullParser.getAttributeValue(i).trim();

                        // serverpassword is not among the required checks. A rejected or absent
                        // password stays empty without failing the update.
                        if (databasePassword.isEmpty()) {
/*-------------------------------------------------------------------------------------------------
//                                          Throw an exception because this value is nonsense. */
                            throw new UnreasonableValueException(
                                    xmlPullParser.getLineNumber(), xmlPullParser.getAttributeName(i),
                                    xmlPullParser.getAttributeValue(i));
                        }

                        setDatabasePassword(databasePassword);
                        break;
                    case "mainsurvey":
                        // Parsed as int, so a value such as 3000000000 gives a
                        // NumberFormatException and fails the whole update.
                        int mainSurvey = Integer.parseInt(xmlPullParser.getAttributeValue(i));

                        // A rejected value leaves MainSurvey at its -1 default, so the required
                        // check after the loop throws and the update fails.
                        if (mainSurvey < 0) {
/*-------------------------------------------------------------------------------------------------
//                                          Throw an exception because this value is nonsense. */
                            throw new UnreasonableValueException(
                                    xmlPullParser.getLineNumber(), xmlPullParser.getAttributeName(i),
                                    xmlPullParser.getAttributeValue(i));
                        }

                        setMainSurvey(mainSurvey);
                        break;
                }
            }
            catch (NumberFormatException exception) {
                // A non-numeric Configuration attribute aborts parsing. Returning false makes
                // applyUpdates restore the backup.
                dataManager.logException(String
                        .format("On line %d, a Configuration element expected a number for %s but " +
                                        "got '%s'", xmlPullParser.getLineNumber(),
                                xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i)));
                return false;
            }
            catch (UnreasonableValueException exception) {
                /* The field wasn't set since the value was unreasonable; log it and continue
                reading the remaining attributes. */
                dataManager.logException(String.format("On line %d, a Configuration element read an" +
                                " unreasonable value, '%s', for %s", exception.getLineNumber(),
                        exception.getAttributeValue(), exception.getAttributeName()));
            }
        }

        // Confirm that the required attributes were found.
        if (getMainSurvey() < 0
                || getDatabaseServer().isEmpty()
                || getDatabaseUser().isEmpty()) {
            // Throw an exception to cleanup from a failed update when necessary and report on it.
            throw new MissingRequiredAttributeException(xmlPullParser.getLineNumber());
        }

/*-------------------------------------------------------------------------------------------------
//  Keep track of the Typefaces that need to be loaded. */
        Vector<String> typefaces = new Vector<>();
/*-------------------------------------------------------------------------------------------------
//  The name of the child element whose text is being read. */
        String currentElement = "";

        int xmlEvent = xmlPullParser.next();

        while (xmlEvent != XmlPullParser.END_DOCUMENT) {
            switch (xmlEvent) {
                case XmlPullParser.START_TAG:
                    // Depending on what child element is being initialized, handle it in the case.
                    currentElement = xmlPullParser.getName();

                    // The try covers the whole attribute loop of this element. The first
                    // unparsable or rejected attribute ends handling of the element: attributes
                    // after it are ignored, and those before it stay set.
                    try {
                        switch (xmlPullParser.getName()) {
                            case "Update":
                                // Iterate over the Update's attributes.
                                for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                                    // Determine which attribute it is by name and save it accordingly.
                                    switch (xmlPullParser.getAttributeName(i)) {
                                        case "interval":
                                            // Must be positive. Zero or a negative value is
                                            // rejected, and getUpdateInterval then returns its
                                            // 21,600,000 default.
                                            long updateInterval
                                                    = Long.parseLong(xmlPullParser.getAttributeValue(i));

                                            if (updateInterval <= 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setUpdateInterval(updateInterval);
                                            break;
                                    }
                                }
                                break;
                            case "Location":
                                // The element being present is enough to turn location updates on,
                                // even if every attribute below is rejected. Nothing here writes
                                // false, so the flag goes off only through the clear in
                                // applyUpdates, when a later configuration has no Location
                                // element.
                                setLocationUpdateEnabled();

                                // Iterate over the Location's attributes.
                                for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                                    long value;

                                    // Determine which attribute it is by name and save it accordingly.
                                    switch (xmlPullParser.getAttributeName(i)) {
                                        case "interval":
                                            value = Long.parseLong(xmlPullParser.getAttributeValue(i));

                                            if (value <= 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setLocationUpdateInterval(value);
                                            break;
                                        case "gps":
                                            // The comparison ignores case: "TRUE" and "false" are
                                            // accepted, while "1" or "yes" is rejected and GPS
                                            // stays at its false default.
                                            if (xmlPullParser.getAttributeValue(i)
                                                    .equalsIgnoreCase("true")) {
                                                setLocationUpdateGPSEnabled(true);
                                            }
                                            else if (xmlPullParser.getAttributeValue(i)
                                                    .equalsIgnoreCase("false")) {
                                                setLocationUpdateGPSEnabled(false);
                                            }
                                            else {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }
                                            break;
                                        case "triggerthreshold":
                                            value = Long.parseLong(xmlPullParser.getAttributeValue(i));

                                            if (value <= 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setLocationUpdateTriggerThreshold(value);
                                            break;
                                        case "triggersurvey":
                                            // Parsed as int though held in a long, so the cast to
                                            // int below cannot truncate.
                                            value = Integer.parseInt(xmlPullParser.getAttributeValue(i));

                                            // Zero is allowed here, unlike the other values.
                                            // Negatives are rejected, so -1 is never stored from
                                            // XML and stays free as the marker that makes
                                            // getLocationUpdateTriggerSurvey fall back to the main
                                            // survey.
                                            if (value < 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setLocationUpdateTriggerSurvey((int) value);
                                            break;
                                        case "triggertimeout":
                                            value = Long.parseLong(xmlPullParser.getAttributeValue(i));

                                            if (value <= 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setLocationUpdateTriggerTimeout(value);
                                            break;
                                    }
                                }
                                break;
                            case "Bluetooth":
                                // As with Location, the element alone turns scanning on, and only
                                // a configuration without a Bluetooth element turns it off again.
                                setBluetoothScanEnabled();

                                // Iterate over the Bluetooth's attributes.
                                for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                                    long value;

                                    // Determine which attribute it is by name and save it accordingly.
                                    switch (xmlPullParser.getAttributeName(i)) {
                                        case "interval":
                                            value = Long.parseLong(xmlPullParser.getAttributeValue(i));

                                            if (value <= 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setBluetoothScanInterval(value);
                                            break;
                                        case "triggerthreshold":
                                            // Unlike the location threshold, this one is parsed as
                                            // int. A value beyond the int range gives a
                                            // NumberFormatException and skips the rest of this
                                            // element.
                                            value = Integer.parseInt(xmlPullParser.getAttributeValue(i));

                                            if (value <= 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setBluetoothScanTriggerThreshold((int) value);
                                            break;
                                        case "triggersurvey":
                                            value = Integer.parseInt(xmlPullParser.getAttributeValue(i));

                                            // Same rule as for Location: zero is accepted, and -1
                                            // stays reserved for the fallback to the main survey.
                                            if (value < 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setBluetoothScanTriggerSurvey((int) value);
                                            break;
                                        case "triggertimeout":
                                            value = Long.parseLong(xmlPullParser.getAttributeValue(i));

                                            if (value <= 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setBluetoothScanTriggerTimeout(value);
                                            break;
                                    }
                                }
                                break;
                            case "AppMonitor":
                                /* If logging was previously off, start logging from the beginning
                                of today; otherwise keep the existing log times. The preferences
                                were cleared for this update, so both are read from the backup. */
                                if (!configurationUpdateBackup.getBoolean(ApplicationUsageLoggingEnabled, false)) {
                                    long startOfToday = getStartOfDayMillis();
                                    setLastApplicationUsageLogTimeMillis(startOfToday);
                                    setLastCallLogTimeMillis(startOfToday);
                                    setLastSmsMmsLogTimeMillis(startOfToday);
                                }
                                else {
                                    setLastApplicationUsageLogTimeMillis(configurationUpdateBackup.getLong(LastApplicationUsageLogTimeMillis, 0));
                                    setLastCallLogTimeMillis(configurationUpdateBackup.getLong(LastCallLogTimeMillis, 0));
                                    setLastSmsMmsLogTimeMillis(configurationUpdateBackup.getLong(LastSmsMmsLogTimeMillis, 0));
                                }

                                setApplicationUsageLoggingEnabled();
                                break;
                            case "ActivityRecognition":
                                // The element alone turns activity recognition on, even when its
                                // interval is rejected; the 60,000 default then applies.
                                setActivityRecognitionEnabled();

                                // Iterate over the ActivityRecognition's attributes.
                                for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                                    // Determine which attribute it is by name and save it accordingly.
                                    switch (xmlPullParser.getAttributeName(i)) {
                                        case "interval":
                                            long activityRecognitionInterval
                                                    = Long.parseLong(xmlPullParser.getAttributeValue(i));

                                            if (activityRecognitionInterval <= 0) {
/*-------------------------------------------------------------------------------------------------
//                                                  Throw an exception because this value is nonsense. */
                                                throw new UnreasonableValueException(
                                                        xmlPullParser.getLineNumber(),
                                                        xmlPullParser.getAttributeName(i),
                                                        xmlPullParser.getAttributeValue(i));
                                            }

                                            setActivityRecognitionInterval(activityRecognitionInterval);
                                            break;
                                    }
                                }
                                break;
                            case "MainMenuButtonFont":
                                // Iterate over the MainMenuButtonFont's attributes.
                                for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                                    // Determine which attribute it is by name and save it accordingly.
                                    switch (xmlPullParser.getAttributeName(i)) {
                                        case "source":
                                            // Safe to trim since the checking if it is empty happens next.
                                            String mainMenuButtonTypeface
                                                    = xmlPullParser.getAttributeValue(i).trim();

                                            // Only update the choice of typeface if it was provided.
                                            if (!mainMenuButtonTypeface.isEmpty()) {
                                                setMainMenuButtonTypeface(mainMenuButtonTypeface);

                                                // Add the font to be loaded, unless it was already added.
                                                if (!typefaces.contains(mainMenuButtonTypeface)) {
                                                    typefaces.add(mainMenuButtonTypeface);
                                                }
                                            }
                                            break;
                                        case "size":
                                            // Float.parseFloat accepts "18" or "18.5". Unparsable
                                            // text goes to the NumberFormatException handler below
                                            // and skips the rest of this element.
                                            setMainMenuButtonTextSize(Float.parseFloat(xmlPullParser
                                                    .getAttributeValue(i)));
                                            break;
                                        case "color":
                                            // Color.parseColor takes forms such as "#RRGGBB" or
                                            // "#AARRGGBB"; "#FF0000" becomes 0xFFFF0000, opaque
                                            // red.
                                            setMainMenuButtonTextColor(Color.parseColor(xmlPullParser
                                                    .getAttributeValue(i)));
                                            break;
                                    }
                                }
                                break;
                            case "QuestionPromptFont":
                                // Iterate over the QuestionPromptFont's attributes.
                                for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                                    // Determine which attribute it is by name and save it accordingly.
                                    switch (xmlPullParser.getAttributeName(i)) {
                                        case "source":
                                            // Safe to trim since the checking if it is empty happens next.
                                            String questionPromptTypeface
                                                    = xmlPullParser.getAttributeValue(i).trim();

                                            // Only update the choice of typeface if it was provided.
                                            if (!questionPromptTypeface.isEmpty()) {
                                                setQuestionPromptTypeface(questionPromptTypeface);

                                                // Add the font to be loaded, unless it was already added.
                                                if (!typefaces.contains(questionPromptTypeface)) {
                                                    typefaces.add(questionPromptTypeface);
                                                }
                                            }
                                            break;
                                        case "size":
                                            setQuestionPromptTextSize(Float.parseFloat(xmlPullParser
                                                    .getAttributeValue(i)));
                                            break;
                                        case "color":
                                            setQuestionPromptTextColor(Color.parseColor(xmlPullParser
                                                    .getAttributeValue(i)));
                                            break;
                                    }
                                }
                                break;
                            case "QuestionResponseFont":
                                // Iterate over the QuestionResponseFont's attributes.
                                for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                                    // Determine which attribute it is by name and save it accordingly.
                                    switch (xmlPullParser.getAttributeName(i)) {
                                        case "source":
                                            // Safe to trim since the checking if it is empty happens next.
                                            String questionResponseTypeface
                                                    = xmlPullParser.getAttributeValue(i).trim();

                                            // Only update the choice of typeface if it was provided.
                                            if (!questionResponseTypeface.isEmpty()) {
                                                setQuestionResponseTypeface(questionResponseTypeface);

                                                // Add the font to be loaded, unless it was already added.
                                                if (!typefaces.contains(questionResponseTypeface)) {
                                                    typefaces.add(questionResponseTypeface);
                                                }
                                            }
                                            break;
                                        case "size":
                                            setQuestionResponseTextSize(Float.parseFloat(
                                                    xmlPullParser.getAttributeValue(i)));
                                            break;
                                        case "color":
                                            setQuestionResponseTextColor(Color.parseColor(
                                                    xmlPullParser.getAttributeValue(i)));
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    catch (IllegalArgumentException exception) {
                        // A NumberFormatException, or a colour that Color.parseColor can't read.
                        // The message names the element but not which attribute failed.
                        dataManager
                                .logException(String.format("On line %d, %s expected a number but " +
                                                "got something else", xmlPullParser.getLineNumber(),
                                        currentElement));
                    }
                    catch (UnreasonableValueException exception) {
                        /* The field wasn't set since the value was unreasonable; log it and
                        continue reading the rest of the configuration. */
                        dataManager.logException(String.format(
                                "On line %d, a Configuration element read an unreasonable value, '%s', " +
                                        "for %s'", exception.getLineNumber(),
                                exception.getAttributeValue(), exception.getAttributeName()));
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Only text directly inside About, TermsText or TermsCheckbox is kept.
                    // currentElement is reset at every end tag, so whitespace between elements is
                    // not stored.
                    switch (currentElement) {
                        case "About":
                            setAboutText(xmlPullParser.getText().trim());
                            break;
                        case "TermsText":
                            setTermsText(xmlPullParser.getText().trim());
                            break;
                        case "TermsCheckbox":
                            // Each TermsCheckbox element appends one entry. The configuration was
                            // cleared before parsing, so the list starts from null on every update
                            // and entries from an older configuration are not carried over.
                            List<String> termsCheckboxes = getTermsCheckboxes();

                            if (termsCheckboxes == null) {
                                termsCheckboxes = new ArrayList<>();
                            }

                            // Entries are stored joined by '|', so checkbox text that contains '|'
                            // comes back as separate entries.
                            termsCheckboxes.add(xmlPullParser.getText().trim());

                            setTermsCheckboxes(termsCheckboxes);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Clear the current element when the end tag is reached.
                    currentElement = "";

                    // Only the Configuration end tag ends this method. End tags of other children
                    // just clear currentElement.
                    switch (xmlPullParser.getName()) {
                        case "Configuration":
// Turn the elements of the array into a String array with the size required.
                            String[] typefaceArray = new String[typefaces.size()];
                            // Typefaces reach the database only here. If the Configuration element
                            // is never closed, none are added.
                            typefaces.toArray(typefaceArray);

                            // Add the Typefaces to the database.
                            dataManager.addTypefaces(typefaceArray);

// This signals a successful read (assuming all values were valid) so no exception is thrown.
                            return true;
                    }
                    break;
            }

            xmlEvent = xmlPullParser.next();
        }

        // The Configuration element was never closed.
        dataManager.logException("The end of the configuration file was reached unexpectedly, make "
                + "sure all elements are closed.");
        dataManager.uploadData();
        // Returning false makes applyUpdates restore the previous configuration and data.
        return false;
    }

    /**
     * Sets whether or not configuration updates are blocked.
     *
     * @param updatesBlocked whether updates are blocked
     */
    public synchronized void blockUpdates(boolean updatesBlocked) {
        // Synchronized on the same instance as checkForUpdates, so blocking waits for an update
        // already running to finish. Checks started afterwards return false without downloading.
        ConfigurationManager.updatesBlocked = updatesBlocked;
    }

    public boolean isUserRegistered() {
        // Registration depends on the identifier alone, not on the username.
        return (!getUserIdentifier().isEmpty());
    }

    public boolean registerUser(String username) {
        // A random UUID is created only on first registration. An existing username and identifier
        // are kept as they are.
        if (!isUserRegistered()) {
            String userIdentifier = UUID.randomUUID().toString();

            setUsername(username);

            setUserIdentifier(userIdentifier);

            return true;
        }
        else {
            return true;
        }
    }

/*----------------------------------------Properties----------------------------------------------*/

    /**
     * Returns URL of the next configuration file to be downloaded.
     */
    String getConfigurationUrlString() {
        // Empty until the first successful update stores it; checkForUpdates() then has nothing to
        // check.
        return registration.getString(ConfigurationUrlString, "");
    }

    /**
     * Sets the URL to download configuration files from next.
     *
     * @param URL the configuration URL
     */
    void setConfigurationUrlString(String URL) {
        registration.edit().putString(ConfigurationUrlString, URL).apply();
    }

    /**
     * Returns the Username set in the registration, or empty string if not set yet.
     */
    String getUsername() {
        return registration.getString(Username, "");
    }

    /**
     * Sets the Username in the registration. Does not apply if the Username is already set.
     *
     * @param username
     */
    void setUsername(String username) {
        // Write-once: once a username is stored, later values are ignored without notice.
        if (getUsername().isEmpty()) {
            registration.edit().putString(Username, username).apply();
        }
    }

    /**
     * Returns the UUID for the current user, or empty String if it hasn't been set.
     */
    String getUserIdentifier() {
        return registration.getString(UserIdentifier, "");
    }

    /**
     * Set the UUID String for the user. Does not apply it if it is already set.
     *
     * @param userIdentifier
     */
    void setUserIdentifier(String userIdentifier) {
        // Write-once, like the username, so the identifier never changes after registration.
        if (getUserIdentifier().isEmpty()) {
            registration.edit().putString(UserIdentifier, userIdentifier).apply();
        }
    }

    /**
     * Returns whether or not the user accepted the terms.
     */
    public boolean getUserAcceptedTerms() {
        return registration.getBoolean(UserAcceptedTerms, false);
    }

    /**
     * Sets whether or not the user accepts the terms.
     *
     * @param userAcceptedTerms
     */
    public void setUserAcceptedTerms(boolean userAcceptedTerms) {
        registration.edit().putBoolean(UserAcceptedTerms, userAcceptedTerms).apply();
    }

    /**
     * Returns the time that the configuration file was last modified, in milliseconds -0- will be
     * returned if it was not set.
     */
    public long getConfigurationLastModifiedTime() {
        // 0 also stands for never updated. The value goes to the download task and is replaced
        // only after a successful update.
        return configuration.getLong(ConfigurationLastModifiedTime, 0);
    }

    /**
     * Sets the last time that the configuration was modified.
     *
     * @param lastModifiedTime
     */
    private void setConfigurationLastModifiedTime(long lastModifiedTime) {
        configuration.edit().putLong(ConfigurationLastModifiedTime, lastModifiedTime).apply();
    }

    /**
     * Returns the time (in milliseconds) of the last attempt to check for configuration updates,
     * or 0 if no check was ever made.
     */
    public long getConfigurationLastUpdateCheckTime() {
        return configuration.getLong(ConfigurationLastUpdateCheckTime, 0);
    }

    /**
     * Sets the last time (in milliseconds) that an attempt to update the configuration was made.
     *
     * @param lastUpdateTime
     */
    private void setConfigurationLastUpdateCheckTime(long lastUpdateTime) {
        configuration.edit().putLong(ConfigurationLastUpdateCheckTime, lastUpdateTime).apply();
    }

    public int getMainSurvey() {
        // -1 means unset. parseConfigurationXml fails any update that leaves this negative.
        return configuration.getInt(MainSurvey, -1);
    }

    private void setMainSurvey(int mainSurvey) {
        configuration.edit().putInt(MainSurvey, mainSurvey).apply();
    }

    public String getDatabaseServer() {
        return configuration.getString(DatabaseServer, "");
    }

    private void setDatabaseServer(String databaseServer) {
        configuration.edit().putString(DatabaseServer, databaseServer).apply();
    }

    public String getDatabaseUser() {
        return configuration.getString(DatabaseUser, "");
    }

    private void setDatabaseUser(String databaseUser) {
        configuration.edit().putString(DatabaseUser, databaseUser).apply();
    }

    public String getDatabasePassword() {
        return configuration.getString(DatabasePassword, "");
    }

    private void setDatabasePassword(String databasePassword) {
        configuration.edit().putString(DatabasePassword, databasePassword).apply();
    }

    public long getUpdateInterval() {
        // Default 1000 * 60 * 60 * 6 = 21,600,000 ms, six hours. The product is int arithmetic
        // widened to long; 25 days, 2,160,000,000, would overflow int, so a larger default needs a
        // long literal.
        return configuration.getLong(UpdateInterval, (1000 * 60 * 60 * 6));
    }

    private void setUpdateInterval(long updateInterval) {
        configuration.edit().putLong(UpdateInterval, updateInterval).apply();
    }

    public boolean getLocationUpdateEnabled() {
        return configuration.getBoolean(LocationUpdateEnabled, false);
    }

    private void setLocationUpdateEnabled() {
        configuration.edit().putBoolean(LocationUpdateEnabled, true).apply();
    }

    public long getLocationUpdateInterval() {
        // Default 1000 * 60 * 30 = 1,800,000 ms, thirty minutes.
        return configuration.getLong(LocationUpdateInterval, (1000 * 60 * 30));
    }

    private void setLocationUpdateInterval(long locationUpdateInterval) {
        configuration.edit().putLong(LocationUpdateInterval, locationUpdateInterval).apply();
    }

    public boolean getLocationUpdateGPSEnabled() {
        return configuration.getBoolean(LocationUpdateGPSEnabled, false);
    }

    private void setLocationUpdateGPSEnabled(boolean locationUpdateGPSEnabled) {
        configuration.edit().putBoolean(LocationUpdateGPSEnabled, locationUpdateGPSEnabled).apply();
    }

    public long getLocationUpdateTriggerThreshold() {
        // Default 50 when no Location element set a threshold.
        return configuration.getLong(LocationUpdateTriggerThreshold, 50);
    }

    private void setLocationUpdateTriggerThreshold(long locationUpdateTriggerThreshold) {
        configuration.edit().putLong(LocationUpdateTriggerThreshold, locationUpdateTriggerThreshold).apply();
    }

    public int getLocationUpdateTriggerSurvey() {
        // -1 is the unset marker, and the main survey is used instead. The parser never stores a
        // negative value, so -1 appears only when triggersurvey was absent.
        int triggerSurvey = configuration.getInt(LocationUpdateTriggerSurvey, -1);

        return triggerSurvey == -1 ? getMainSurvey() : triggerSurvey;
    }

    private void setLocationUpdateTriggerSurvey(int locationUpdateTriggerSurvey) {
        configuration.edit().putInt(LocationUpdateTriggerSurvey, locationUpdateTriggerSurvey).apply();
    }

    public long getLocationUpdateTriggerTimeout() {
        // Default 1000 * 60 * 60 = 3,600,000 ms, one hour.
        return configuration.getLong(LocationUpdateTriggerTimeout, (1000 * 60 * 60));
    }

    private void setLocationUpdateTriggerTimeout(long locationUpdateTriggerTimeout) {
        configuration.edit().putLong(LocationUpdateTriggerTimeout, locationUpdateTriggerTimeout)
                .apply();
    }

    public boolean getBluetoothScanEnabled() {
        return configuration.getBoolean(BluetoothScanEnabled, false);
    }

    private void setBluetoothScanEnabled() {
        configuration.edit().putBoolean(BluetoothScanEnabled, true).apply();
    }

    public long getBluetoothScanInterval() {
        // Default 1,800,000 ms, thirty minutes, as for location updates.
        return configuration.getLong(BluetoothScanInterval, (1000 * 60 * 30));
    }

    private void setBluetoothScanInterval(long bluetoothScanInterval) {
        configuration.edit().putLong(BluetoothScanInterval, bluetoothScanInterval).apply();
    }

    public int getBluetoothScanTriggerThreshold() {
        // Default 2 when no Bluetooth element set a threshold.
        return configuration.getInt(BluetoothScanTriggerThreshold, 2);
    }

    private void setBluetoothScanTriggerThreshold(int bluetoothScanTriggerThreshold) {
        configuration.edit().putInt(BluetoothScanTriggerThreshold, bluetoothScanTriggerThreshold)
                .apply();
    }

    public int getBluetoothScanTriggerSurvey() {
        // Same -1 fallback to the main survey as for location triggers.
        int triggerSurvey = configuration.getInt(BluetoothScanTriggerSurvey, -1);

        return triggerSurvey == -1 ? getMainSurvey() : triggerSurvey;
    }

    private void setBluetoothScanTriggerSurvey(int bluetoothScanTriggerSurvey) {
        configuration.edit().putInt(BluetoothScanTriggerSurvey, bluetoothScanTriggerSurvey).apply();
    }

    public long getBluetoothScanTriggerTimeout() {
        // Default 3,600,000 ms, one hour.
        return configuration.getLong(BluetoothScanTriggerTimeout, (1000 * 60 * 60));
    }

    private void setBluetoothScanTriggerTimeout(long bluetoothScanTriggerTimeout) {
        configuration.edit().putLong(BluetoothScanTriggerTimeout, bluetoothScanTriggerTimeout)
                .apply();
    }

    public boolean getApplicationUsageLoggingEnabled() {
        return configuration.getBoolean(ApplicationUsageLoggingEnabled, false);
    }

    private void setApplicationUsageLoggingEnabled() {
        configuration.edit().putBoolean(ApplicationUsageLoggingEnabled, true).apply();
    }

    public boolean getActivityRecognitionEnabled() {
        return configuration.getBoolean(ActivityRecognitionEnabled, false);
    }

    private void setActivityRecognitionEnabled() {
        configuration.edit().putBoolean(ActivityRecognitionEnabled, true).apply();
    }

    public long getActivityRecognitionInterval() {
        // Default 1000 * 60 = 60,000 ms, one minute.
        return configuration.getLong(ActivityRecognitionInterval, (1000 * 60));
    }

    private void setActivityRecognitionInterval(long activityRecognitionInterval) {
        configuration.edit().putLong(ActivityRecognitionInterval, activityRecognitionInterval).apply();
    }

    /**
     * Returns the epoch millisecond time for the start of the day, used when application usage
     * loggers have not been enabled before.
     */
    private long getStartOfDayMillis() {
        // Determine what the start of the day was in terms of epoch milliseconds.
        Calendar startOfDay = Calendar.getInstance();
        // Uses the default time zone. At 14:30 local time this yields the epoch millis of 00:00
        // local time on the same day.
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        return startOfDay.getTimeInMillis();
    }

    public long getLastApplicationUsageLogTimeMillis() {
        long lastApplicationUsageLogTimeMillis
                = configuration.getLong(LastApplicationUsageLogTimeMillis, 0);

        // 0 means never logged, so logging starts from today's local midnight and not from the
        // epoch.
        return lastApplicationUsageLogTimeMillis == 0 ? getStartOfDayMillis()
                : lastApplicationUsageLogTimeMillis;
    }

    public void setLastApplicationUsageLogTimeMillis(long lastApplicationUsageLogTimeMillis) {
        configuration.edit()
                .putLong(LastApplicationUsageLogTimeMillis, lastApplicationUsageLogTimeMillis).apply();
    }

    public long getLastCallLogTimeMillis() {
        long lastCallLogTimeMillis = configuration.getLong(LastCallLogTimeMillis, 0);

        // Same rule as for application usage: 0 maps to today's local midnight.
        return lastCallLogTimeMillis == 0 ? getStartOfDayMillis() : lastCallLogTimeMillis;
    }

    public void setLastCallLogTimeMillis(long lastCallLogTimeMillis) {
        configuration.edit()
                .putLong(LastCallLogTimeMillis, lastCallLogTimeMillis).apply();
    }

    public long getLastSmsMmsLogTimeMillis() {
        long lastSmsMmsLogTimeMillis = configuration.getLong(LastSmsMmsLogTimeMillis, 0);

        // Same rule as for application usage: 0 maps to today's local midnight.
        return lastSmsMmsLogTimeMillis == 0 ? getStartOfDayMillis() : lastSmsMmsLogTimeMillis;
    }

    public void setLastSmsMmsLogTimeMillis(long lastSmsMmsLogTimeMillis) {
        configuration.edit()
                .putLong(LastSmsMmsLogTimeMillis, lastSmsMmsLogTimeMillis).apply();
    }

    public String getAboutText() {
        return configuration.getString(AboutText, "");
    }

    private void setAboutText(String aboutText) {
        configuration.edit().putString(AboutText, aboutText).apply();
    }

    public String getTermsText() {
        return configuration.getString(TermsText, "");
    }

    private void setTermsText(String termsText) {
        configuration.edit().putString(TermsText, termsText).apply();
    }

    public List<String> getTermsCheckboxes() {
        // Returns null, not an empty list, when nothing is stored. Callers must check for null.
        String termCheckboxes = configuration.getString(TermsCheckboxes, "");

        if (termCheckboxes.isEmpty()) {
            return null;
        }
        else {
            // split takes a regex, so the bar is escaped. "Agree|Consent" gives ["Agree",
            // "Consent"], and split drops trailing empty entries.
            String[] termsCheckboxesArray = termCheckboxes.split("\\|");
            List<String> termsCheckboxesList = new ArrayList<>(termsCheckboxesArray.length);
            termsCheckboxesList.addAll(Arrays.asList(termsCheckboxesArray));
            return termsCheckboxesList;
        }
    }

    private void setTermsCheckboxes(List<String> termsCheckboxes) {
        // Build the Term checkboxes as a String with the | symbol ensuring they can be parsed.
        StringBuilder termsCheckboxesStringBuilder = new StringBuilder();
        // The bar goes only between entries: ["A", "B", "C"] becomes "A|B|C". An empty list stores
        // "", which getTermsCheckboxes returns as null.
        boolean requiresDelimiter = false;

        for (String termsCheckbox : termsCheckboxes) {
            if (requiresDelimiter) {
                termsCheckboxesStringBuilder.append("|");
            }
            else {
                requiresDelimiter = true;
            }

            termsCheckboxesStringBuilder.append(termsCheckbox);
        }

        configuration.edit().putString(TermsCheckboxes, termsCheckboxesStringBuilder.toString())
                .apply();
    }

    public String getMainMenuButtonTypeface() {
        return configuration.getString(MainMenuButtonTypeface, "");
    }

    private void setMainMenuButtonTypeface(String mainMenuButtonTypeface) {
        configuration.edit().putString(MainMenuButtonTypeface, mainMenuButtonTypeface).apply();
    }

    public float getMainMenuButtonTextSize() {
        return configuration.getFloat(MainMenuButtonTextSize, 14);
    }

    private void setMainMenuButtonTextSize(float mainMenuButtonTextSize) {
        configuration.edit().putFloat(MainMenuButtonTextSize, mainMenuButtonTextSize).apply();
    }

    public int getMainMenuButtonTextColor() {
        return configuration.getInt(MainMenuButtonTextColor, Color.BLACK);
    }

    private void setMainMenuButtonTextColor(int mainMenuButtonTextColor) {
        configuration.edit().putInt(MainMenuButtonTextColor, mainMenuButtonTextColor).apply();
    }

    public String getQuestionPromptTypeface() {
        return configuration.getString(QuestionPromptTypeface, "");
    }

    private void setQuestionPromptTypeface(String questionPromptTypeface) {
        configuration.edit().putString(QuestionPromptTypeface, questionPromptTypeface).apply();
    }

    public float getQuestionPromptTextSize() {
        return configuration.getFloat(QuestionPromptTextSize, 24);
    }

    private void setQuestionPromptTextSize(float questionPromptTextSize) {
        configuration.edit().putFloat(QuestionPromptTextSize, questionPromptTextSize).apply();
    }

    public int getQuestionPromptTextColor() {
        return configuration.getInt(QuestionPromptTextColor, Color.BLACK);
    }

    private void setQuestionPromptTextColor(int questionPromptTextColor) {
        configuration.edit().putInt(QuestionPromptTextColor, questionPromptTextColor).apply();
    }

    public String getQuestionResponseTypeface() {
        return configuration.getString(QuestionResponseTypeface, "");
    }

    private void setQuestionResponseTypeface(String questionResponseTypeface) {
        configuration.edit().putString(QuestionResponseTypeface, questionResponseTypeface).apply();
    }

    public float getQuestionResponseTextSize() {
        return configuration.getFloat(QuestionResponseTextSize, 14);
    }

    private void setQuestionResponseTextSize(float questionResponseTextSize) {
        configuration.edit().putFloat(QuestionResponseTextSize, questionResponseTextSize).apply();
    }

    public int getQuestionResponseTextColor() {
        return configuration.getInt(QuestionResponseTextColor, Color.BLACK);
    }

    private void setQuestionResponseTextColor(int questionResponseTextColor) {
        configuration.edit().putInt(QuestionResponseTextColor, questionResponseTextColor).apply();
    }

    public void addOnConfigurationUpdatedListener(
            OnConfigurationUpdatedListener onConfigurationUpdatedListener) {
        // Null is ignored, so the notify loop never meets a null entry. The same listener added
        // twice is called twice.
        if (onConfigurationUpdatedListener != null) {
            onConfigurationUpdatedListeners.add(onConfigurationUpdatedListener);
        }
    }

/*----------------------------------------Event Handlers------------------------------------------*/
    // Listener notified when the configuration has been updated.
    public interface OnConfigurationUpdatedListener {
        void onConfigurationUpdated();
    }

}
