package edinburgh.dissertation;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import edinburgh.dissertation.data.Alarm;
import edinburgh.dissertation.data.ConfigurationManager;
import edinburgh.dissertation.data.DataManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Service that does the app's background work from the stored configuration: it posts survey
 * notifications at the alarms' hours and when the participant moves or is among enough Bluetooth
 * devices, logs app usage, calls, messages and detected activities, and checks for configuration
 * updates and uploads the data every update interval. It wakes through AlarmManager PendingIntents
 * sent back to itself, and a new configuration reschedules it.
 */
public class BackgroundManager extends Service
        implements ConfigurationManager.OnConfigurationUpdatedListener, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

/*----------------------------------------Constants-----------------------------------------------*/

    private final static String
            ActionSurveyAlarmStart = "edinburgh.dissertation.action.SURVEY_ALARM_START",
            ActionSurveyAlarmEnd = "edinburgh.dissertation.action.SURVEY_ALARM_END",
            ActionUpdate = "edinburgh.dissertation.action.UPDATE",
            ActionBluetoothScan = "edinburgh.dissertation.action.BLUETOOTH_SCAN",
            ActionActivityRecognized = "edinburgh.dissertation.action.ACTIVITY_RECOGNIZED",
            ExtraAlarmIndex = "AlarmIndex", NotificationChannelID = "Surveys";

    /**
     * Notification ids of the surveys that sensing triggers; alarms use their index.
     */
    private final static int LocationSurveyNotificationID = -1, BluetoothSurveyNotificationID = -2;

/*-----------------------------------------Fields-------------------------------------------------*/

    private ConfigurationManager configurationManager;
    private DataManager dataManager;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    /**
     * How many alarms were last scheduled, so that a new configuration can cancel them all.
     */
    private int scheduledAlarmCount = 0;
    private LocationManager locationManager;
    private Location lastLocation;
    private long lastLocationTriggerTime, lastBluetoothTriggerTime;
    /**
     * The addresses of the Bluetooth devices found by the current scan.
     */
    private final Set<String> foundBluetoothDevices = new HashSet<>();
    private GoogleApiClient activityRecognitionClient;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                foundBluetoothDevices.add(device.getAddress());
            }
            else if (configurationManager.getBluetoothScanEnabled()
                    && foundBluetoothDevices.size() >= configurationManager.getBluetoothScanTriggerThreshold()
                    && isPastTimeout(lastBluetoothTriggerTime,
                            configurationManager.getBluetoothScanTriggerTimeout())) {
                // The scan has finished among enough devices.
                lastBluetoothTriggerTime = System.currentTimeMillis();
                postSurveyNotification(BluetoothSurveyNotificationID,
                        configurationManager.getBluetoothScanTriggerSurvey(), "Bluetooth");
            }
        }
    };

/*-----------------------------------------Methods------------------------------------------------*/

    @Override
    public void onCreate() {
        super.onCreate();
        configurationManager = ConfigurationManager.getInstance(this);
        dataManager = DataManager.getInstance(this);
        alarmManager = getSystemService(AlarmManager.class);
        notificationManager = getSystemService(NotificationManager.class);
        locationManager = getSystemService(LocationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(
                NotificationChannelID, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT));
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Discovery results are system broadcasts.
        registerReceiver(bluetoothReceiver, bluetoothFilter, RECEIVER_EXPORTED);
        configurationManager.addOnConfigurationUpdatedListener(this);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(bluetoothReceiver);
        locationManager.removeUpdates(this);
        super.onDestroy();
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
                        if (configurationManager.getApplicationUsageLoggingEnabled()) {
                            logApplicationUsage();
                        }
                        configurationManager.checkForUpdates();
                        dataManager.uploadData();
                    }
                });
                break;
            case ActionBluetoothScan:
                startBluetoothScan();
                break;
            case ActionActivityRecognized:
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity activity = result.getMostProbableActivity();
                    dataManager.addActivity(result.getTime(), activity.getType(),
                            activity.getConfidence());
                }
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

    /**
     * Called on the thread that applied the configuration; the work is scheduled on the main
     * thread, like every other start.
     */
    @Override
    public void onConfigurationUpdated() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scheduleWork();
            }
        });
    }

    /**
     * Schedules every part of the work from the stored configuration, replacing what was
     * scheduled before.
     */
    private void scheduleWork() {
        scheduleSurveyAlarms();

        scheduleRepeating(ActionUpdate, true, configurationManager.getUpdateInterval());
        scheduleLocationUpdates();
        scheduleRepeating(ActionBluetoothScan, configurationManager.getBluetoothScanEnabled(),
                configurationManager.getBluetoothScanInterval());
        scheduleActivityRecognition();
    }

    /**
     * Sends the action every interval from now on while it is enabled, and cancels it otherwise.
     */
    private void scheduleRepeating(String action, boolean enabled, long interval) {
        if (enabled) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + interval, interval,
                    getServicePendingIntent(action, 0));
        }
        else {
            alarmManager.cancel(getServicePendingIntent(action, 0));
        }
    }

/*-------------------------------------Survey Alarms----------------------------------------------*/

    /**
     * Each alarm posts its survey's notification at its from hour every day, and withdraws it at
     * its to hour.
     */
    private void scheduleSurveyAlarms() {
        for (int i = 0; i < scheduledAlarmCount; i++) {
            cancelSurveyAlarm(i);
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
        // An alarm left from an earlier configuration is cancelled, with its withdrawal, instead of
        // posted.
        if (alarmIndex < 0 || alarmIndex >= alarms.length) {
            cancelSurveyAlarm(alarmIndex);
            return;
        }
        postSurveyNotification(alarmIndex, alarms[alarmIndex].getSurvey(), "Alarm");
    }

    private void cancelSurveyAlarm(int alarmIndex) {
        alarmManager.cancel(getServicePendingIntent(ActionSurveyAlarmStart, alarmIndex));
        alarmManager.cancel(getServicePendingIntent(ActionSurveyAlarmEnd, alarmIndex));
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

/*----------------------------------------Location------------------------------------------------*/

    private void scheduleLocationUpdates() {
        locationManager.removeUpdates(this);
        if (!configurationManager.getLocationUpdateEnabled()) {
            return;
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            postRequestNotification(R.string.notification_request_location_title,
                    R.string.notification_request_location_content,
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
            return;
        }

        String provider = configurationManager.getLocationUpdateGPSEnabled()
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            onProviderDisabled(provider);
        }
        // Requested even while the provider is off, so updates start once it is turned on.
        locationManager.requestLocationUpdates(provider,
                configurationManager.getLocationUpdateInterval(), 0, this);
    }

    /**
     * A move beyond the threshold from the last place posts the trigger survey, at most once per
     * timeout.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (lastLocation != null
                && lastLocation.distanceTo(location) > configurationManager.getLocationUpdateTriggerThreshold()
                && isPastTimeout(lastLocationTriggerTime,
                        configurationManager.getLocationUpdateTriggerTimeout())) {
            lastLocationTriggerTime = System.currentTimeMillis();
            postSurveyNotification(LocationSurveyNotificationID,
                    configurationManager.getLocationUpdateTriggerSurvey(), "Location");
        }
        lastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
        postRequestNotification(R.string.notification_request_gps_title,
                R.string.notification_request_gps_content,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

/*----------------------------------------Bluetooth-----------------------------------------------*/

    /**
     * Starts a discovery, whose results bluetoothReceiver counts.
     */
    private void startBluetoothScan() {
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            postRequestNotification(R.string.notification_request_bluetooth_title,
                    R.string.notification_request_bluetooth_content,
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        foundBluetoothDevices.clear();
        adapter.startDiscovery();
    }

/*---------------------------------------App Usage------------------------------------------------*/

    /**
     * Logs the foreground times of applications, the calls, and the text and picture messages
     * since the last log times, then moves those times on.
     */
    private void logApplicationUsage() {
        long now = System.currentTimeMillis();
        if (getSystemService(AppOpsManager.class).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            postRequestNotification(R.string.notification_request_usage_stats_title,
                    R.string.notification_request_usage_stats_content,
                    new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
        else {
            long since = configurationManager.getLastApplicationUsageLogTimeMillis();
            for (UsageStats usageStats : getSystemService(UsageStatsManager.class)
                    .queryAndAggregateUsageStats(since, now).values()) {
                if (usageStats.getTotalTimeInForeground() > 0) {
                    dataManager.addUsageStat(since, now, getAppLabel(usageStats.getPackageName()),
                            usageStats.getTotalTimeInForeground());
                }
            }
            configurationManager.setLastApplicationUsageLogTimeMillis(now);
        }

        // Calls and messages are read only with the participant's permission.
        if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            logCalls(now);
        }
        if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            logMessages(now);
        }
    }

    private void logCalls(long now) {
        String[] period = {Long.toString(configurationManager.getLastCallLogTimeMillis()),
                Long.toString(now)};
        try (Cursor calls = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                        CallLog.Calls.TYPE},
                CallLog.Calls.DATE + " > ? AND " + CallLog.Calls.DATE + " <= ?", period,
                CallLog.Calls.DATE)) {
            while (calls != null && calls.moveToNext()) {
                dataManager.addCall(calls.getString(0), calls.getLong(1), calls.getLong(2),
                        calls.getString(3));
            }
        }
        configurationManager.setLastCallLogTimeMillis(now);
    }

    private void logMessages(long now) {
        long since = configurationManager.getLastSmsMmsLogTimeMillis();
        String[] period = {Long.toString(since), Long.toString(now)};
        try (Cursor messages = getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.TYPE},
                Telephony.Sms.DATE + " > ? AND " + Telephony.Sms.DATE + " <= ?", period,
                Telephony.Sms.DATE)) {
            while (messages != null && messages.moveToNext()) {
                dataManager.addSmsMms(messages.getString(0), messages.getLong(1),
                        "sms:" + messages.getString(2));
            }
        }
        // MMS dates are in seconds.
        String[] periodSeconds = {Long.toString(since / 1000), Long.toString(now / 1000)};
        try (Cursor messages = getContentResolver().query(Telephony.Mms.CONTENT_URI,
                new String[]{Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX},
                Telephony.Mms.DATE + " > ? AND " + Telephony.Mms.DATE + " <= ?", periodSeconds,
                Telephony.Mms.DATE)) {
            while (messages != null && messages.moveToNext()) {
                dataManager.addSmsMms(getMmsAddress(messages.getString(0)),
                        messages.getLong(1) * 1000, "mms:" + messages.getString(2));
            }
        }
        configurationManager.setLastSmsMmsLogTimeMillis(now);
    }

    private String getAppLabel(String packageName) {
        try {
            return getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(packageName, 0)).toString();
        }
        catch (PackageManager.NameNotFoundException exception) {
            return packageName;
        }
    }

    /**
     * Returns the first address of the picture message: the sender's, or the first recipient's.
     */
    private String getMmsAddress(String messageID) {
        try (Cursor addresses = getContentResolver().query(
                Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, messageID + "/addr"),
                new String[]{Telephony.Mms.Addr.ADDRESS}, null, null, null)) {
            return addresses != null && addresses.moveToFirst() ? addresses.getString(0) : "";
        }
    }

/*----------------------------------Activity Recognition------------------------------------------*/

    private void scheduleActivityRecognition() {
        if (activityRecognitionClient != null) {
            if (activityRecognitionClient.isConnected()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                        activityRecognitionClient,
                        getServicePendingIntent(ActionActivityRecognized, 0));
            }
            activityRecognitionClient.disconnect();
            activityRecognitionClient = null;
        }
        if (!configurationManager.getActivityRecognitionEnabled()) {
            return;
        }

        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (availability == ConnectionResult.SERVICE_MISSING
                || availability == ConnectionResult.SERVICE_DISABLED) {
            postRequestNotification(
                    R.string.notification_google_client_api_error_missing_disabled_title,
                    R.string.notification_google_client_api_error_missing_disabled_content, null);
            return;
        }
        activityRecognitionClient = new GoogleApiClient.Builder(this)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        activityRecognitionClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(activityRecognitionClient,
                configurationManager.getActivityRecognitionInterval(),
                getServicePendingIntent(ActionActivityRecognized, 0));
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        dataManager.logException(String.format(
                "Activity recognition could not connect, error %d", result.getErrorCode()));
        postRequestNotification(R.string.notification_google_client_api_error_title,
                R.string.notification_google_client_api_error_content, null);
    }

/*----------------------------------------Utilities-----------------------------------------------*/

    /**
     * Asks the participant to turn something on; tapping opens the given settings, if any. The
     * title names the notification, so each request shows once.
     */
    private void postRequestNotification(int title, int content, Intent settings) {
        Notification.Builder builder = new Notification.Builder(this, NotificationChannelID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(title))
                .setContentText(getString(content))
                .setAutoCancel(true);
        if (settings != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, title,
                    settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(title, builder.build());
    }

    private static boolean isPastTimeout(long lastTriggerTime, long timeout) {
        return System.currentTimeMillis() - lastTriggerTime >= timeout;
    }

    private PendingIntent getServicePendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, BackgroundManager.class).setAction(action)
                .putExtra(ExtraAlarmIndex, requestCode);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (ActionActivityRecognized.equals(action) ? PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_IMMUTABLE));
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
