/*
 * Covers exporting the app database after one answered survey: one test calls exportData directly
 * and opens the file it writes in the external files directory as a SQLite database, and the other
 * goes through the export button on the About screen with a wrong password and checks that nothing
 * is written.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import edinburgh.dissertation.data.DataManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ExportTest extends AppTestCase {

    @Before
    public void answerASurvey() throws Exception {
        register(NoServer);
        // Answers survey 2, the Evening survey; its answer "Quiet" is what the exported copy must
        // contain.
        answerEveningSurvey(new Intent().putExtra("SurveyToTrigger", 2));
    }

    private File[] exports() {
        // listFiles returns null when the directory cannot be listed, which is treated as no
        // exports.
        File[] files = app.getExternalFilesDir(null).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void exportWritesACopyOfTheDatabaseWithTheAnswers() {
        DataManager.getInstance(app).exportData();
        File[] exports = exports();
        assertEquals(1, exports.length);
        // Opens the export read-only; the first Responses row holds the answer given in
        // answerASurvey.
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(exports[0].getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = copy.rawQuery("SELECT responsetext FROM Responses", null)) {
            cursor.moveToFirst();
            assertEquals("Quiet", cursor.getString(0));
        }
    }

    @Test
    public void wrongPasswordShowsInvalidPasswordAndExportsNothing() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.export_data_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Types a wrong value into the first text field of the password dialog before confirming.
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("not the password");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast only appears once the main looper has run the work posted by the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid password!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, exports().length);
    }
}
