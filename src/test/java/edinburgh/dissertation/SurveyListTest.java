/*
 * Checks that the survey list shows both study surveys as checked text views, in order. A survey
 * already answered is checked and disabled, and clicking an untaken one opens its instructions.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckedTextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SurveyListTest extends AppTestCase {

    @Test
    public void listShowsEverySurveyWithTakenOnesCheckedAndDisabled() throws Exception {
        register(NoServer);
        // Answering survey 2 makes the Evening entry the taken one.
        answerEveningSurvey(new Intent().putExtra("SurveyToTrigger", 2));

        SurveyListActivity list = Robolectric.buildActivity(SurveyListActivity.class).setup().get();
        List<CheckedTextView> surveys =
                views(list.findViewById(R.id.survey_list_layout), CheckedTextView.class);
        assertEquals(2, surveys.size());
        assertEquals("Daily", surveys.get(0).getText().toString());
        assertFalse(surveys.get(0).isChecked());
        assertTrue(surveys.get(0).isEnabled());
        assertEquals("Evening", surveys.get(1).getText().toString());
        assertTrue(surveys.get(1).isChecked());
        assertFalse(surveys.get(1).isEnabled());

        // Clicking Daily passes 1, the same numbering that picked Evening with 2.
        surveys.get(0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SurveyInstructionsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("SurveyToTrigger", -1));
    }
}
