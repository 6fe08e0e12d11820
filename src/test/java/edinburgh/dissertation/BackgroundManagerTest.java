/*
 * Exercises the background service under Robolectric: each test registers a study, starts the
 * service with a first-start intent, then reads back the alarms it scheduled through the shadow
 * AlarmManager. Alarms are picked out by the action of their pending intent, and firing one hands
 * the service intent it produced back to the same ServiceController, so the service receives alarm
 * intents as it would on a device. The tests cover the survey alarm window and its notification,
 * rescheduling after a configuration change, and the hourly beat that checks for configuration
 * updates and uploads to the test server.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import edinburgh.dissertation.data.ConfigurationManager;
import edinburgh.dissertation.data.DataManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class BackgroundManagerTest extends AppTestCase {

    /**
     * Set by startService and reused by fire, so startService must run before any alarm is fired.
     */
    private ServiceController<BackgroundManager> service;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void getManagers() {
        // Looked up before each test so that shadowOf can read the alarms and notifications posted
        // through these same system services.
        alarmManager = app.getSystemService(AlarmManager.class);
        notificationManager = app.getSystemService(NotificationManager.class);
    }

    private void startService() {
        // Creates the service and delivers one start command carrying the FirstStart extra with
        // start id 1; later commands sent by fire use start id 2.
        service = Robolectric.buildService(BackgroundManager.class,
                new Intent(app, BackgroundManager.class).putExtra("FirstStart", true)).create()
                .startCommand(0, 1);
    }

    /** The scheduled alarms whose intent has the action, in the order they were set. */
    private List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        // Scans every alarm the shadow holds, repeating ones included, and matches on the action
        // of the intent saved in each pending intent; an intent with no action never matches,
        // because equals(null) is false.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Fires the alarm: its intent starts the service again, as AlarmManager would. */
    private void fire(ScheduledAlarm alarm) {
        // Firing through the shadow only sends the pending intent and does not run the service, so
        // the service intent it started is taken from the application shadow and delivered as a
        // new start command.
        shadowOf(alarmManager).fireAlarm(alarm);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private static int hourOf(long time) {
        // Reads the hour in the default time zone, the same zone the alarm window is set in, so a
        // trigger at 09:00 local gives 9.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void alarmPostsSurveyNotificationThatOpensTheSurveyAndCountsForProgress()
            throws Exception {
        register(NoServer);
        startService();
        List<ScheduledAlarm> starts = alarms("edinburgh.dissertation.action.SURVEY_ALARM_START");
        List<ScheduledAlarm> ends = alarms("edinburgh.dissertation.action.SURVEY_ALARM_END");
        assertEquals(1, starts.size());
        // The study's single alarm, from 9 to 11, gives a start alarm at hour 9 that repeats daily
        // and an end alarm at hour 11.
        assertEquals(9, hourOf(starts.get(0).triggerAtTime));
        assertEquals(AlarmManager.INTERVAL_DAY, starts.get(0).interval);
        assertEquals(11, hourOf(ends.get(0).triggerAtTime));

        fire(starts.get(0));
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals(app.getString(R.string.notification_survey_title),
                shadowOf(notifications.get(0)).getContentTitle().toString());
        DataManager dataManager = DataManager.getInstance(app);
        // Posting the notification also raises the notification count that progress is measured
        // against.
        assertEquals(1, dataManager.getNotificationCount());

        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(SurveyInstructionsActivity.class.getName(), tap.getComponent().getClassName());
        // A tap opens the instructions screen for survey 2, with trigger details starting with
        // "Alarm;", and answering through that intent is what counts as completing from a
        // notification.
        assertEquals(2, tap.getIntExtra("SurveyToTrigger", -1));
        assertTrue(tap.getStringExtra("SurveyTriggerDetails").startsWith("Alarm;"));
        assertEquals(0, dataManager.getCompletedCountFromNotifications());
        answerEveningSurvey(tap);
        assertEquals(1, dataManager.getCompletedCountFromNotifications());

        // Firing the end of the window removes the notification it posted, so none remain.
        fire(ends.get(0));
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void newConfigurationReschedulesTheAlarms() throws Exception {
        register(NoServer);
        startService();
        assertEquals(1, alarms("edinburgh.dissertation.action.SURVEY_ALARM_START").size());

        // Moves the alarm window to 14 to 16 and points it at survey 1.
        assertTrue(applyConfiguration(study(NoServer).replace(
                "<Alarm from=\"9\" to=\"11\" triggersurvey=\"2\" />",
                "<Alarm from=\"14\" to=\"16\" triggersurvey=\"1\" />")));
        // The new schedule is only seen once the main looper has run what the configuration change
        // posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledAlarm> starts = alarms("edinburgh.dissertation.action.SURVEY_ALARM_START");
        // Still one start alarm, so the old one was replaced rather than joined by a second.
        assertEquals(1, starts.size());
        assertEquals(14, hourOf(starts.get(0).triggerAtTime));

        // Removing every Alarm element leaves neither start nor end alarms scheduled.
        assertTrue(applyConfiguration(study(NoServer).replaceAll("<Alarm [^>]*>", "")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms("edinburgh.dissertation.action.SURVEY_ALARM_START").size());
        assertEquals(0, alarms("edinburgh.dissertation.action.SURVEY_ALARM_END").size());
    }

    @Test
    public void updateIntervalChecksForConfigurationUpdatesThenUploads() throws Exception {
        register(TestServer);
        startService();
        List<ScheduledAlarm> updates = alarms("edinburgh.dissertation.action.UPDATE");
        assertEquals(1, updates.size());
        // The update alarm repeats every hour, 3600000 ms.
        assertEquals(3600000, updates.get(0).interval);

        long lastCheck = ConfigurationManager.getInstance(app).getConfigurationLastUpdateCheckTime();
        // Sleeping 5 ms guarantees that a check made after the fire gets a strictly larger time
        // than the one read here.
        Thread.sleep(5);
        fire(updates.get(0));
        // Registered after the configuration was applied, so only this beat uploads.
        waitFor(() -> "1".equals(serverQuery(
                "SELECT COUNT(*) FROM Registrations WHERE username = ?", username)));
        // The check time only moves forward if the beat checked for configuration updates.
        assertTrue(ConfigurationManager.getInstance(app).getConfigurationLastUpdateCheckTime()
                > lastCheck);
    }
}
