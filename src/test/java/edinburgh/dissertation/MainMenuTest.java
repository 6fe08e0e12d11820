/*
 * Tests the main menu: the take-survey button leading through the instructions screen to the
 * survey, the About button hidden when the study has neither about nor terms text, and the
 * update-check dialog closing when the menu is left while the check is still running.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import edinburgh.dissertation.data.ConfigurationManager;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainMenuTest extends AppTestCase {

    @Test
    public void takeSurveyOpensMainSurveyAfterItsInstructions() throws Exception {
        register(NoServer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The NoServer study has about text, so the About button is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_about_layout).getVisibility());
        main.findViewById(R.id.button_take_survey).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SurveyInstructionsActivity.class.getName(), intent.getComponent().getClassName());
        // Take survey opens the instructions screen for survey 1.
        assertEquals(1, intent.getIntExtra("SurveyToTrigger", -1));

        SurveyInstructionsActivity instructions =
                Robolectric.buildActivity(SurveyInstructionsActivity.class, intent).setup().get();
        assertEquals("Answer each question honestly.", ((TextView) instructions
                .findViewById(R.id.survey_instructions_textview)).getText().toString());
        // The instructions screen starts nothing until its start button is pressed.
        assertNull(shadowOf(instructions).getNextStartedActivity());
        instructions.findViewById(R.id.survey_instructions_start_survey_button).performClick();
        Intent survey = shadowOf(instructions).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(1, survey.getIntExtra("SurveyToTrigger", -1));
        // Starting from the menu marks the run as user initiated, with no notification behind it.
        assertEquals("User Initiated;", survey.getStringExtra("SurveyTriggerDetails"));

        // The Evening survey has no instructions, so it starts at once.
        instructions = Robolectric.buildActivity(SurveyInstructionsActivity.class,
                new Intent(intent).putExtra("SurveyToTrigger", 2)).setup().get();
        assertEquals(SurveyActivity.class.getName(),
                shadowOf(instructions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutIsHiddenWithoutAboutOrTermsText() throws Exception {
        // The study is applied without about and terms text and the user is registered directly,
        // not through register.
        applyConfiguration(study(NoServer).replace("<About>About this study</About>", "")
                .replace("<TermsText>Terms of this study</TermsText>", ""));
        ConfigurationManager.getInstance(app).registerUser("participant");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.button_about_layout).getVisibility());
    }

    @Test
    public void leavingTheMenuDuringAnUpdateCheckClosesItsDialog() throws Exception {
        register(NoServer);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The check waits for this lock, so it is still running when the menu is left.
        synchronized (ConfigurationManager.getInstance(app)) {
            // The click starts the check and shows its dialog, while the held lock keeps the check
            // from finishing.
            main.get().findViewById(R.id.button_check_updates).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Destroying the activity while the check is blocked must close the dialog it owns.
            main.pause().stop().destroy();
            assertFalse(dialog.isShowing());
        }
        // Once the lock is released the check finishes on AsyncTask's pool; waiting for the pool
        // to be idle keeps it from running into the next test.
        ThreadPoolExecutor updates = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> updates.getActiveCount() == 0 && updates.getQueue().isEmpty());
    }
}
