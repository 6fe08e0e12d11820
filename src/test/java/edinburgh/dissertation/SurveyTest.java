/*
 * Drives SurveyActivity question by question, reading the prompt, the widgets built inside the
 * question container and the submit item of the options menu. Each step answers the current
 * question type and submits, which needs submit to be enabled; the stored Responses rows are
 * checked afterwards. The other tests cover the Other answer being offered back as a custom
 * option, branching on a chosen option, answers being deleted on leaving, and a text answer stored
 * under a length limit of 0.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import edinburgh.dissertation.customviews.LabeledBarView;
import edinburgh.dissertation.customviews.LabeledGridView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SurveyTest extends AppTestCase {

    /**
     * Both are replaced by each startSurvey. Widgets are searched for inside controls again after
     * every submit, because the container's contents change with each question.
     */
    private SurveyActivity activity;
    private View controls;

    @Before
    public void registerParticipant() throws Exception {
        register(NoServer);
    }

    /**
     * Opens survey 1 as user initiated. Setup takes the activity through create, start and resume,
     * so its options menu exists for submit.
     */
    private void startSurvey() {
        Intent intent = new Intent(app, SurveyActivity.class).putExtra("SurveyToTrigger", 1)
                .putExtra("SurveyTriggerDetails", "User Initiated;");
        ActivityController<SurveyActivity> controller =
                Robolectric.buildActivity(SurveyActivity.class, intent).setup();
        activity = controller.get();
        controls = activity.findViewById(R.id.linearlayout_question_controls);
    }

    private MenuItem submit() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_submit);
    }

    private String prompt() {
        return ((TextView) activity.findViewById(R.id.textview_question_prompt)).getText().toString();
    }

    /** Submits the current answer, which needs submit enabled first. */
    private void clickSubmit() {
        assertTrue(submit().isEnabled());
        assertTrue(activity.onOptionsItemSelected(submit()));
    }

    @Test
    public void surveyShowsEachQuestionTypeStoresAnswersAndCompletes() {
        startSurvey();
        TextView prompt = activity.findViewById(R.id.textview_question_prompt);
        assertEquals("How are you?", prompt());
        assertSame(FontManager.getInstance(app).getTypeFace(FontManager.DeterminedTypeface.QuestionPrompt),
                prompt.getTypeface());
        ImageView visual = activity.findViewById(R.id.imageview_question_response_visual);
        assertEquals(View.VISIBLE, visual.getVisibility());
        assertNotNull(visual.getDrawable());
        // Radio: Good, Bad with its image, and Other with its text field.
        List<RadioButton> radios = views(controls, RadioButton.class);
        assertEquals(3, radios.size());
        assertEquals(1, views(controls, ImageView.class).size());
        assertFalse(submit().isEnabled());
        // Choosing Other, the third radio, and typing text stores the typed text, Tired, as the
        // answer.
        radios.get(2).performClick();
        views(controls, EditText.class).get(0).setText("Tired");
        clickSubmit();

        // Without a branching option, the radio question goes on to its next question.
        assertEquals("What did you do?", prompt());
        List<CheckBox> checkBoxes = views(controls, CheckBox.class);
        assertEquals(2, checkBoxes.size());
        assertFalse(submit().isEnabled());
        // The second checkbox is the one stored as Sport.
        checkBoxes.get(1).performClick();
        clickSubmit();

        assertEquals("Anything else?", prompt());
        views(controls, EditText.class).get(0).setText("A good day");
        clickSubmit();

        assertEquals("Mood", prompt());
        assertFalse(submit().isEnabled());
        // Calling the grid callback directly picks a cell; until then submit stays disabled.
        views(controls, LabeledGridView.class).get(0).onGridPositionChanged(2, 1);
        clickSubmit();

        assertEquals("When did you wake?", prompt());
        assertEquals(1, views(controls, TimePicker.class).size());
        // Submitted with the picker's starting time, since submit is already enabled.
        clickSubmit();

        assertEquals("How long did you sleep?", prompt());
        List<NumberPicker> pickers = views(controls, NumberPicker.class);
        assertEquals(2, pickers.size());
        assertFalse(submit().isEnabled());
        // The listener is called directly because NumberPicker.setValue does not notify it. Moving
        // the first picker from 0 to 7 is stored as 7 Hours.
        shadowOf(pickers.get(0)).getOnValueChangeListener().onValueChange(pickers.get(0), 0, 7);
        clickSubmit();

        assertEquals("Rate your day", prompt());
        assertEquals(1, views(controls, LabeledBarView.class).size());
        clickSubmit();

        // The alias stands for "Anything else?", and its own next question ends the survey.
        assertEquals("Anything else?", prompt());
        views(controls, EditText.class).get(0).setText("No");
        clickSubmit();

        assertEquals(SurveyCompleteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("0", query("SELECT COUNT(*) FROM Responses WHERE finished = 0"));
        assertEquals("Tired", query("SELECT responsetext FROM Responses WHERE questionprompt = ?",
                "How are you?"));
        assertEquals("Sport", query("SELECT responsetext FROM Responses WHERE questionprompt = ?",
                "What did you do?"));
        assertEquals("7 Hours", query("SELECT responsetext FROM Responses WHERE questionprompt = ?",
                "How long did you sleep?"));
        assertEquals("Low:High:2", query("SELECT responsetext FROM Responses WHERE questionprompt = ?"
                + " ORDER BY rowid", "Mood"));
        // Anything else? was answered twice: once directly and once through the alias.
        assertEquals("2", query("SELECT COUNT(*) FROM Responses WHERE questionprompt = ?",
                "Anything else?"));
    }

    @Test
    public void otherAnswerIsOfferedOnceNextTimeOptionsBranchAndLeavingDeletesAnswers() {
        startSurvey();
        views(controls, RadioButton.class).get(2).performClick();
        views(controls, EditText.class).get(0).setText("Tired");
        clickSubmit();
        // Back asks for confirmation. Accepting deletes the answers given so far and finishes the
        // activity.
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Runs the work the dialog click left on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("0", query("SELECT COUNT(*) FROM Responses"));

        startSurvey();
        List<RadioButton> radios = views(controls, RadioButton.class);
        // The earlier Other text now appears as its own option, Tired, placed before Other and
        // drawn in blue.
        assertEquals(4, radios.size());
        assertEquals("Tired", radios.get(2).getText().toString());
        assertEquals(Color.BLUE, radios.get(2).getCurrentTextColor());
        radios.get(0).performClick();
        clickSubmit();
        // "Good" branches past the checkbox question.
        assertEquals("Anything else?", prompt());

        // The same "Other" answer again adds no second custom option.
        startSurvey();
        // Other has moved to the fourth radio. Giving the same text again still leaves one custom
        // option.
        views(controls, RadioButton.class).get(3).performClick();
        views(controls, EditText.class).get(0).setText("Tired");
        clickSubmit();
        assertEquals("1", query("SELECT COUNT(*) FROM Options WHERE iscustom = 1"));
    }

    @Test
    public void textQuestionWithARejectedLengthKeepsItsAnswer() throws Exception {
        // Sets a maximum response length of 0 on the Evening text question; the Quiet answer is
        // still stored.
        assertTrue(applyConfiguration(study(NoServer).replace("text=\"How was your evening?\"",
                "text=\"How was your evening?\" maxresponselength=\"0\"")));
        answerEveningSurvey(new Intent().putExtra("SurveyToTrigger", 2)
                .putExtra("SurveyTriggerDetails", "User Initiated;"));
        assertEquals("Quiet", query("SELECT responsetext FROM Responses WHERE questionprompt = ?",
                "How was your evening?"));
    }
}
