package edinburgh.dissertation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import edinburgh.dissertation.data.Alarm;
import edinburgh.dissertation.data.ConfigurationManager;
import edinburgh.dissertation.data.DataManager;

import java.util.Calendar;

/**
 * Service that does the app's background work from the stored configuration: it posts survey
 * notifications at the alarms' hours, and checks for configuration updates and uploads the data
 * every update interval. It wakes through AlarmManager PendingIntents sent back to itself, and a
 * new configuration reschedules it.
 */
public class BackgroundManager extends Service
        implements ConfigurationManager.OnConfigurationUpdatedListener {

/*----------------------------------------Constants-----------------------------------------------*/

    private final static String
            ActionSurveyAlarmStart = "edinburgh.dissertation.action.SURVEY_ALARM_START",
            ActionSurveyAlarmEnd = "edinburgh.dissertation.action.SURVEY_ALARM_END",
            ActionUpdate = "edinburgh.dissertation.action.UPDATE",
            ExtraAlarmIndex = "AlarmIndex", NotificationChannelID = "Surveys";

/*-----------------------------------------Fields-------------------------------------------------*/

    private ConfigurationManager configurationManager;
    private DataManager dataManager;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    /**
     * How many alarms were last scheduled, so that a new configuration can cancel them all.
     */
    private int scheduledAlarmCount = 0;

/*-----------------------------------------Methods------------------------------------------------*/

    @Override
    public void onCreate() {
        super.onCreate();
        configurationManager = ConfigurationManager.getInstance(this);
        dataManager = DataManager.getInstance(this);
        alarmManager = getSystemService(AlarmManager.class);
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(
                NotificationChannelID, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT));
        configurationManager.addOnConfigurationUpdatedListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        switch (action) {
            case ActionSurveyAlarmStart:
                onSurveyAlarm(intent.getIntExtra(ExtraAlarmIndex, -1));
                break;
            case ActionSurveyAlarmEnd:
                notificationManager.cancel(intent.getIntExtra(ExtraAlarmIndex, -1));
                break;
            case ActionUpdate:
                // Network work stays off the main thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        configurationManager.checkForUpdates();
                        dataManager.uploadData();
                    }
                });
                break;
            default:
                // Any other start, such as the first one, schedules the work afresh.
                scheduleWork();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationUpdated() {
        scheduleWork();
    }

    /**
     * Schedules every part of the work from the stored configuration, replacing what was
     * scheduled before.
     */
    private void scheduleWork() {
        scheduleSurveyAlarms();

        long updateInterval = configurationManager.getUpdateInterval();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + updateInterval, updateInterval,
                getServicePendingIntent(ActionUpdate, 0));
    }

/*-------------------------------------Survey Alarms----------------------------------------------*/

    /**
     * Each alarm posts its survey's notification at its from hour every day, and withdraws it at
     * its to hour.
     */
    private synchronized void scheduleSurveyAlarms() {
        for (int i = 0; i < scheduledAlarmCount; i++) {
            alarmManager.cancel(getServicePendingIntent(ActionSurveyAlarmStart, i));
            alarmManager.cancel(getServicePendingIntent(ActionSurveyAlarmEnd, i));
        }

        Alarm[] alarms = dataManager.getAlarms();
        for (int i = 0; i < alarms.length; i++) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getNextTimeAtHour(alarms[i].getFrom()),
                    AlarmManager.INTERVAL_DAY, getServicePendingIntent(ActionSurveyAlarmStart, i));
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getNextTimeAtHour(alarms[i].getTo()),
                    AlarmManager.INTERVAL_DAY, getServicePendingIntent(ActionSurveyAlarmEnd, i));
        }
        scheduledAlarmCount = alarms.length;
    }

    private void onSurveyAlarm(int alarmIndex) {
        Alarm[] alarms = dataManager.getAlarms();
        // An alarm left from an earlier configuration is cancelled instead of posted.
        if (alarmIndex < 0 || alarmIndex >= alarms.length) {
            alarmManager.cancel(getServicePendingIntent(ActionSurveyAlarmStart, alarmIndex));
            return;
        }
        postSurveyNotification(alarmIndex, alarms[alarmIndex].getSurvey(), "Alarm");
    }

    /**
     * Posts a notification that opens the survey, and records it with the details that the survey
     * run will carry: what triggered it, and when.
     */
    private void postSurveyNotification(int notificationID, int surveyID, String trigger) {
        String details = trigger + ";" + System.currentTimeMillis();
        Intent surveyIntent = new Intent(this, SurveyInstructionsActivity.class)
                .putExtra("SurveyToTrigger", surveyID)
                .putExtra("SurveyTriggerDetails", details)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(this, NotificationChannelID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.notification_survey_title))
                .setContentText(getString(R.string.notification_survey_content))
                .setContentIntent(PendingIntent.getActivity(this, notificationID, surveyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        notificationManager.notify(notificationID, notification);
        dataManager.addNotification(details);
    }

/*----------------------------------------Utilities-----------------------------------------------*/

    private PendingIntent getServicePendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, BackgroundManager.class).setAction(action)
                .putExtra(ExtraAlarmIndex, requestCode);
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the next time, from now on, at the start of the given hour of the day; hour 24 is
     * the following midnight.
     */
    private static long getNextTimeAtHour(int hour) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
