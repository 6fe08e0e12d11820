/*
 * Sets up each Robolectric test with new app singletons and a local HTTP server, and gives tests
 * helpers to apply a study, register, answer a survey and check the results. Before each test,
 * reflection clears the static instance of ConfigurationManager, DataManager and FontManager,
 * closing DataManager's database helper first. The server then starts on a free loopback port and
 * serves byte arrays from a path-keyed map, each with a Last-Modified header. serve stamps every
 * file newer than anything served before it. The helpers that build URLs or apply the study need
 * startStudy to have run, because they read the server's port.
 */
package edinburgh.dissertation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import edinburgh.dissertation.data.ConfigurationManager;
import edinburgh.dissertation.data.DataManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: fresh singletons for each test, and a local HTTP server on 127.0.0.1
 * that serves the study's configuration, an image and a font, each with its own last-modified
 * time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** A server whose port is closed, so that uploads fail at once. */
    static final String NoServer = "127.0.0.1:9/none";
    /** The MariaDB database that .ci/run sets up from src/main/sql/server-schema.sql. */
    static final String TestServer = "127.0.0.1:3306/survey";

    /**
     * Written by the test thread and read by the server's handler, which runs on the server's
     * threads, so both maps are concurrent.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> modified = new ConcurrentHashMap<>();
    /**
     * A starting clock in milliseconds. Each serve adds a minute, so the image gets this value
     * plus 60000, the font plus 120000, and the first study.xml plus 180000.
     */
    private long lastModified = 1767225600000L;
    private HttpServer server;
    Application app;
    /** The participant's username, new for each test, so that server rows can be told apart. */
    final String username = "participant-" + UUID.randomUUID();

    @Before
    public void startStudy() throws Exception {
        for (Class<?> singleton : new Class<?>[]{ConfigurationManager.class, DataManager.class,
                FontManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // On the first test the field is null, and instanceof is false for null, so no close
            // is attempted.
            if (instance.get(null) instanceof DataManager) {
                // The last test's database is closed before its manager is dropped.
                Field helper = DataManager.class.getDeclaredField("databaseOpenHelper");
                helper.setAccessible(true);
                ((SQLiteOpenHelper) helper.get(instance.get(null))).close();
            }
            // Clears the static field so the previous test's object is no longer held there.
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();

        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A new formatter for each request, since SimpleDateFormat is not thread-safe. The
                // pattern gives the HTTP date form, in GMT.
                SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
                        Locale.US);
                httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                exchange.getResponseHeaders().add("Last-Modified",
                        httpDate.format(new Date(modified.get(path))));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Ends the exchange on both the 404 and the 200 path.
            exchange.close();
        });
        server.start();
        // These paths resolve against the working directory, so the tests must run from the module
        // root.
        serve("/image.png", Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png")));
        serve("/font.otf", Files.readAllBytes(Paths.get("src/main/assets/Kenzo_Regular.otf")));
    }

    @After
    public void stopStudy() {
        server.stop(0);
    }

    /** Serves the bytes at the path, newer than anything served before. */
    void serve(String path, byte[] body) {
        lastModified += 60000;
        files.put(path, body);
        modified.put(path, lastModified);
    }

    String url(String path) {
        // url("") yields the base address with no trailing slash, and study uses it to fill in
        // BASE_URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The test study's configuration, with its database server and this server's URLs. */
    String study(String databaseServer) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("study.xml")) {
            // replace changes every occurrence of each placeholder, BASE_URL first and then
            // SERVER.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("BASE_URL", url("")).replace("SERVER", databaseServer);
        }
    }

    /** Serves the configuration at /study.xml and applies it as an update would. */
    boolean applyConfiguration(String xml) {
        serve("/study.xml", xml.getBytes(StandardCharsets.UTF_8));
        // Because serve has just stamped the XML as the newest file, its Last-Modified time is
        // always later than that of any earlier served version.
        return ConfigurationManager.getInstance(app).checkForUpdates(url("/study.xml"));
    }

    /** Applies the test study and registers the participant, as RegistrationActivity does. */
    void register(String databaseServer) throws IOException {
        if (!applyConfiguration(study(databaseServer))) {
            fail("the study's configuration was not applied");
        }
        ConfigurationManager.getInstance(app).registerUser(username);
    }

    /** Takes the one-question Evening survey to its end, as the given intent starts it. */
    SurveyActivity answerEveningSurvey(Intent intent) {
        // The intent is copied so that setClass does not change the caller's intent.
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class,
                new Intent(intent).setClass(app, SurveyActivity.class)).setup().get();
        // The survey has one question, so the first EditText under the question controls is its
        // answer field.
        views(survey.findViewById(R.id.linearlayout_question_controls), EditText.class).get(0)
                .setText("Quiet");
        // Submits through the options menu item, as a user tap would.
        survey.onOptionsItemSelected(shadowOf(survey).getOptionsMenu().findItem(R.id.menu_submit));
        return survey;
    }

    /** Runs the main looper until the condition holds, as background work posts back to it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The wait gives up after 20 seconds and fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // idle runs whatever background work has posted to the main looper, and the sleep
            // gives those background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Every view of the type in the tree under root, in layout order. */
    static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is checked before its children, so a depth-first walk returns the
        // matches in layout order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Runs a query on the test database server and returns the first column of the first row. */
    static String serverQuery(String sql, String... args) throws Exception {
        // Loads the MariaDB JDBC driver so that DriverManager can find it for the jdbc:mariadb
        // URL.
        Class.forName("org.mariadb.jdbc.Driver");
        try (Connection connection = DriverManager.getConnection(
                "jdbc:mariadb://" + TestServer, "survey", "survey");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based, so args[0] binds the first question mark.
                statement.setString(i + 1, args[i]);
            }
            ResultSet result = statement.executeQuery();
            // Returns null when the query gives no rows.
            return result.next() ? result.getString(1) : null;
        }
    }

    /** Runs a query on the app's database and returns the first column of the first row. */
    String query(String sql, String... args) {
        // Opens the app's dataStore file read-only. Try-with-resources closes both the cursor and
        // the database, even when the query throws.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                app.getDatabasePath("dataStore").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
