/*
 * Robolectric tests that start BackgroundManager with one sensing element spliced into the study
 * configuration, feed it simulated input and check the notifications it posts and the rows it
 * stores. Every test calls startService first, which sets the shared service controller; fire then
 * hands an alarm's intent to that same service, and moveTo drives location fixes through the main
 * looper. Each sensor test also switches off its source and expects the matching request
 * notification, and the last test checks that nothing runs without an element.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import edinburgh.dissertation.data.ConfigurationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

public class SensingTest extends AppTestCase {

    /**
     * Sensing elements appended to the study configuration. The moves in the first test are
     * measured against the Location threshold of 100, and its interval of 60000 matches the
     * one-minute step of moveTo. With a Bluetooth threshold of 2, a scan must find two devices
     * before a survey is posted.
     */
    private static final String Location = "<Location interval=\"60000\" gps=\"true\""
            + " triggerthreshold=\"100\" triggersurvey=\"2\" triggertimeout=\"3600000\" />",
            Bluetooth = "<Bluetooth interval=\"60000\" triggerthreshold=\"2\" triggersurvey=\"2\""
            + " triggertimeout=\"3600000\" />",
            ActivityRecognition = "<ActivityRecognition interval=\"60000\" />";

    /**
     * Plays the device's call log and SMS/MMS providers: rows dated in the queried period.
     */
    public static class MessagesProvider extends ContentProvider {
        /**
         * One array per row, each in the order given by columns; columns must be set before the
         * first query, or Arrays.asList fails on null.
         */
        final List<Object[]> rows = new ArrayList<>();
        String[] columns;

        /**
         * Treats the two selection arguments as an exclusive lower and an inclusive upper bound on
         * the date column, and copies matching rows in projection order; selection and sort order
         * are ignored. Bounds and dates are compared as raw numbers, so the MMS row, stored in
         * seconds, only matches bounds given in that unit. A projection column absent from columns
         * makes indexOf return -1 and the copy throw.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any URI ending in /addr answers with one fixed number, whatever message it names;
            // this is the second contact the app usage test expects.
            if (uri.getPath().endsWith("/addr")) {
                cursor.addRow(new Object[]{"+44 7700 900002"});
                return cursor;
            }
            int date = java.util.Arrays.asList(columns).indexOf("date");
            for (Object[] row : rows) {
                long time = (Long) row[date];
                if (time > Long.parseLong(args[0]) && time <= Long.parseLong(args[1])) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row[java.util.Arrays.asList(columns).indexOf(projection[i])];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Set by startService and reused by fire, so each test starts the service before firing an
     * alarm.
     */
    private ServiceController<BackgroundManager> service;
    private AlarmManager alarmManager;

    /**
     * Grants the runtime permissions for location, call log and SMS before each test. Usage access
     * goes through app ops instead, and tests set that to ignored where they need it refused.
     */
    @Before
    public void grantSensing() {
        alarmManager = app.getSystemService(AlarmManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
    }

    /**
     * Registers without a server, inserts the fragment just before the closing Configuration tag
     * and applies it, then creates the service with FirstStart set and start id 1. An empty
     * fragment leaves a configuration with no sensing element.
     */
    private void startService(String sensing) throws Exception {
        register(NoServer);
        assertTrue(applyConfiguration(study(NoServer).replace("</Configuration>",
                sensing + "</Configuration>")));
        service = Robolectric.buildService(BackgroundManager.class,
                new Intent(app, BackgroundManager.class).putExtra("FirstStart", true)).create()
                .startCommand(0, 1);
    }

    /**
     * Titles of every notification posted so far, so counts are cumulative over a test.
     */
    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            titles.add(shadowOf(notification).getContentTitle().toString());
        }
        return titles;
    }

    /**
     * Matches scheduled alarms by the action of the intent inside their PendingIntent and returns
     * the first match, or null when no alarm has that action.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Firing through the shadow only records the service start its PendingIntent makes. The
     * service acts on it only when that intent is handed to the running service with start id 2.
     */
    private void fire(String action) {
        shadowOf(alarmManager).fireAlarm(alarm(action));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /** A location update at the latitude, an update interval after the last one. */
    private void moveTo(double latitude) {
        // Advancing the main looper's clock by one minute puts each fix one configured interval
        // after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        android.location.Location location =
                new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Longitude is fixed, so the distance between fixes depends on latitude alone. At about
        // 111 km per degree, 0.0005 is roughly 56 m and 0.005 roughly 556 m.
        location.setLongitude(-3.19);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void movingBeyondTheThresholdPostsOneSurveyPerTimeoutAndProviderOffAsksForGps()
            throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Enabled before the service starts, so that switching it off at the end is a change the
        // service sees.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startService(Location);
        String survey = app.getString(R.string.notification_survey_title);

        // These two fixes are about 56 m apart, under the threshold of 100, so no survey yet.
        moveTo(55.950);
        moveTo(55.9505);
        assertFalse(notificationTitles().contains(survey));

        // About 550 m on, then as far again within the timeout.
        moveTo(55.955);
        moveTo(55.960);
        // The second far move falls inside the trigger timeout, so only one survey is posted and
        // one Location row is stored.
        assertEquals(1, notificationTitles().size());
        assertEquals(survey, notificationTitles().get(0));
        assertEquals("1", query("SELECT COUNT(*) FROM Notifications WHERE details LIKE 'Location;%'"));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notificationTitles().contains(app.getString(R.string.notification_request_gps_title)));
    }

    @Test
    public void bluetoothScanAmongEnoughDevicesPostsSurveyAndAdapterOffAsksForBluetooth()
            throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        startService(Bluetooth);
        // One scan per array: the first finds a single device, the second finds two, which meets
        // the threshold of 2. Because notification counts are cumulative, devices.length - 1 gives
        // 0 after the first scan and 1 after the second.
        String[][] scans = {{"00:11:22:33:44:01"}, {"00:11:22:33:44:01", "00:11:22:33:44:02"}};
        for (String[] devices : scans) {
            fire("edinburgh.dissertation.action.BLUETOOTH_SCAN");
            for (String device : devices) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(device)));
            }
            // Each scan is closed with the discovery-finished broadcast after its devices are
            // reported.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
            // One device is below the threshold of two.
            assertEquals(devices.length - 1, notificationTitles().size());
        }
        assertEquals("1", query("SELECT COUNT(*) FROM Notifications WHERE details LIKE 'Bluetooth;%'"));

        // With the adapter off, the next scan alarm posts the request for Bluetooth.
        shadowOf(adapter).setEnabled(false);
        fire("edinburgh.dissertation.action.BLUETOOTH_SCAN");
        assertTrue(notificationTitles().contains(
                app.getString(R.string.notification_request_bluetooth_title)));
    }

    @Test
    public void appUsageCallsAndMessagesAreLoggedOnceAndNoUsageAccessAsksForIt() throws Exception {
        // All seeded data falls between now - 2000 and now - 1000 in milliseconds; only the MMS
        // date is in seconds, (now - 1000) / 1000.
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                        .setPackageName("org.example.maps").setFirstTimeStamp(now - 2000)
                        .setLastTimeStamp(now - 1000).setTotalTimeInForeground(30000).build());
        MessagesProvider calls = Robolectric.setupContentProvider(MessagesProvider.class, "call_log");
        calls.columns = new String[]{"number", "date", "duration", "type"};
        calls.rows.add(new Object[]{"+44 7700 900001", now - 1500, 65L, "1"});
        MessagesProvider sms = Robolectric.setupContentProvider(MessagesProvider.class, "sms");
        sms.columns = new String[]{"address", "date", "type"};
        sms.rows.add(new Object[]{"+44 7700 900001", now - 1200, "2"});
        MessagesProvider mms = Robolectric.setupContentProvider(MessagesProvider.class, "mms");
        mms.columns = new String[]{"_id", "date", "msg_box"};
        mms.rows.add(new Object[]{"5", (now - 1000) / 1000, "1"});
        startService("<AppMonitor />");

        // Two update beats run over the same data; the counts of one below show that the second
        // beat logs nothing again.
        for (int beat = 0; beat < 2; beat++) {
            // Read before firing, so the wait ends only once this beat has logged, not on an
            // earlier value.
            long logged = ConfigurationManager.getInstance(app).getLastSmsMmsLogTimeMillis();
            fire("edinburgh.dissertation.action.UPDATE");
            waitFor(() -> ConfigurationManager.getInstance(app).getLastSmsMmsLogTimeMillis() > logged);
        }
        assertEquals("org.example.maps", query("SELECT applabel FROM UsageStats"));
        assertEquals("1", query("SELECT COUNT(*) FROM UsageStats"));
        assertEquals("65", query("SELECT duration FROM Calls"));
        assertEquals("1", query("SELECT COUNT(*) FROM Calls"));
        assertEquals("sms:2 mms:1", query("SELECT group_concat(type, ' ') FROM SmsMms"));
        // The two contacts are the number shared by the call and the SMS, and the number the
        // provider's /addr lookup returns for the MMS.
        assertEquals("2", query("SELECT COUNT(DISTINCT remoteid) FROM Contacts"));
        assertNotNull(query("SELECT remoteid FROM Contacts WHERE localid = ?", "+44 7700 900002"));

        // Withdrawing usage access makes the next beat post the request for it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        long logged = ConfigurationManager.getInstance(app).getLastSmsMmsLogTimeMillis();
        fire("edinburgh.dissertation.action.UPDATE");
        waitFor(() -> ConfigurationManager.getInstance(app).getLastSmsMmsLogTimeMillis() > logged);
        assertTrue(notificationTitles().contains(
                app.getString(R.string.notification_request_usage_stats_title)));
    }

    @Test
    public void detectedActivityIsLoggedAndClientFailurePostsTheError() throws Exception {
        // A package with a default ApplicationInfo, whose enabled field starts true, makes
        // isGooglePlayServicesAvailable report SUCCESS, so the service connects its client.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        startService(ActivityRecognition);
        shadowOf(Looper.getMainLooper()).idle();

        // Delivered as Play Services does: the registered PendingIntent, sent with the result.
        PendingIntent registered = PendingIntent.getService(app, 0,
                new Intent(app, BackgroundManager.class)
                        .setAction("edinburgh.dissertation.action.ACTIVITY_RECOGNIZED"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        registered.send(app, 0, new Intent().putExtra(ActivityRecognitionResult.class.getName(),
                new ActivityRecognitionResult(new DetectedActivity(7, 80), 1767225600000L)));
        // As with fire, the send only records a service start; the service handles the result when
        // it receives that intent.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("1767225600000 7 80", query("SELECT date || ' ' || type || ' ' || confidence"
                + " FROM Activities"));
        assertEquals(0, notificationTitles().size());

        // Play Services goes away while a new configuration connects the client again.
        assertTrue(applyConfiguration(study(NoServer).replace("Evening", "Night")
                .replace("</Configuration>", ActivityRecognition + "</Configuration>")));
        // Posting queues the removal behind the main-looper work the new configuration already
        // queued, and the idle runs both in order.
        new Handler(Looper.getMainLooper()).post(() ->
                shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.notification_google_client_api_error_title),
                notificationTitles().get(0));
    }

    @Test
    public void noSensingRunsWithoutItsElement() throws Exception {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        startService("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationUpdateListeners().size());
        assertEquals(null, alarm("edinburgh.dissertation.action.BLUETOOTH_SCAN"));

        // The 5 ms sleep lets the clock move on, so the check time this beat writes is strictly
        // greater than the one read here.
        long checked = ConfigurationManager.getInstance(app).getConfigurationLastUpdateCheckTime();
        Thread.sleep(5);
        fire("edinburgh.dissertation.action.UPDATE");
        waitFor(() -> ConfigurationManager.getInstance(app).getConfigurationLastUpdateCheckTime()
                > checked);
        // Without an AppMonitor element, refused usage access posts no request and no usage is
        // logged.
        assertEquals(0, notificationTitles().size());
        assertEquals("0", query("SELECT COUNT(*) FROM UsageStats"));
    }
}
