/*
 * Drives registration end to end against the local test server: the form is filled and submitted,
 * then the test waits for the dialog that follows. A served study leads to the terms dialog, and
 * accepting it applies the configuration, downloads its assets and opens the main menu; a path
 * that is not served leads to the download-failed dialog with the user left unregistered.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import edinburgh.dissertation.data.CheckboxQuestion;
import edinburgh.dissertation.data.ConfigurationManager;
import edinburgh.dissertation.data.DataManager;
import edinburgh.dissertation.data.GridQuestion;
import edinburgh.dissertation.data.RadioQuestion;
import edinburgh.dissertation.data.SliderQuestion;
import edinburgh.dissertation.data.TextQuestion;
import edinburgh.dissertation.data.TimeQuestion;
import edinburgh.dissertation.data.TimespanQuestion;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RegistrationTest extends AppTestCase {

    /**
     * Fills username and configuration URL and clicks register; performClick returns true only if
     * a click listener ran.
     */
    private RegistrationActivity submit(String configurationUrl) {
        RegistrationActivity activity =
                Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_username)).setText("participant");
        ((EditText) activity.findViewById(R.id.edittext_configuration_url)).setText(configurationUrl);
        assertTrue(activity.findViewById(R.id.button_register).performClick());
        return activity;
    }

    private static AlertDialog waitForAlert() throws Exception {
        // ProgressDialog is itself an AlertDialog, so it is excluded to wait past the progress
        // dialog to the next alert that is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void registrationAppliesConfigurationAfterTermsAndOpensMainMenu() throws Exception {
        serve("/study.xml", study(NoServer).getBytes());
        RegistrationActivity activity = submit(url("/study.xml"));

        AlertDialog terms = waitForAlert();
        List<CheckBox> checkBoxes = views(terms.getWindow().getDecorView(), CheckBox.class);
        // The terms dialog has two checkboxes, and its accept button is enabled only once both are
        // ticked.
        assertEquals(2, checkBoxes.size());
        checkBoxes.get(0).performClick();
        assertFalse(terms.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        checkBoxes.get(1).performClick();
        assertTrue(terms.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        terms.getButton(Dialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(app);
        assertTrue(configurationManager.isUserRegistered());
        assertTrue(configurationManager.getUserAcceptedTerms());
        assertEquals("About this study", configurationManager.getAboutText());

        DataManager dataManager = DataManager.getInstance(app);
        assertEquals(2, dataManager.getSurveys().length);
        // The expected class of each of survey 1's eight questions, in question order from 1.
        Class<?>[] types = {RadioQuestion.class, CheckboxQuestion.class, TextQuestion.class,
                GridQuestion.class, TimeQuestion.class, TimespanQuestion.class,
                SliderQuestion.class, TextQuestion.class};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], dataManager.getQuestion(1, i + 1).getClass());
        }
        assertEquals("Daily goal", dataManager.getGoals(1)[0].getName());
        assertEquals("Evening goal", dataManager.getGoals(2)[0].getName());
        assertEquals(2, dataManager.getGoals().length);
        assertEquals(1, dataManager.getAlarms().length);
        // The study's image and font were downloaded during registration; the stored font file
        // must be non-empty.
        assertNotNull(dataManager.getVisual(url("/image.png")));
        assertTrue(new File(dataManager.getTypefacePath(url("/font.otf"))).length() > 0);
    }

    @Test
    public void configurationThatCannotBeDownloadedShowsDownloadFailedDialog() throws Exception {
        // The path is never served, so the download fails.
        RegistrationActivity activity = submit(url("/missing.xml"));
        AlertDialog alert = waitForAlert();
        assertEquals(activity.getString(R.string.dialog_configuration_download_failed_title),
                shadowOf(alert).getTitle().toString());
        assertFalse(ConfigurationManager.getInstance(app).isUserRegistered());
    }
}
