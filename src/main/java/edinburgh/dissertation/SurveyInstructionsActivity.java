/*
 * Shows a survey's HTML instructions before it starts, or goes straight to the survey if there are
 * none. The incoming intent is pointed at SurveyActivity and kept, so starting the survey passes
 * on the extras it arrived with. Pressing the start button, or having no instructions, launches
 * that intent and closes this screen.
 */
package edinburgh.dissertation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import edinburgh.dissertation.data.DataManager;
import edinburgh.dissertation.data.Survey;

public class SurveyInstructionsActivity extends Activity implements View.OnClickListener {
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_instructions);

        intent = getIntent();
        // Retargeting the received intent keeps its extras, so SurveyActivity gets the same survey
        // details; the survey lookup below reads that intent.
        intent.setClass(this, SurveyActivity.class);
        Survey survey = DataManager.getInstance(this).getSurvey(intent);
        // Stays empty when no survey is found, so a missing survey is handled like blank
        // instructions and the survey starts at once.
        String instructions = "";
        if (survey != null) {
            instructions = survey.getInstructions().trim();
        }

        if (!instructions.isEmpty()) {
            TextView instructionsTextView = (TextView) findViewById(R.id.survey_instructions_textview);
            instructionsTextView.setText(Html.fromHtml(instructions));
        } else {
            startSurvey();
        }
    }

    private void startSurvey() {
        startActivity(intent);
        // Finishing removes this screen, so going back from the survey does not return here.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.survey_instructions_start_survey_button:
                startSurvey();
                break;
        }
    }
}
