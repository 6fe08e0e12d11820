/*
 * Lists each survey that has a name as a checkable row, one row per survey. Surveys already taken
 * are shown checked and disabled. Tapping an enabled row opens the instructions screen with that
 * survey's ID and a trigger detail that marks it as started by the user. The list is built once in
 * onCreate, so checked states show what was known when the screen was created.
 */
package edinburgh.dissertation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import edinburgh.dissertation.data.DataManager;
import edinburgh.dissertation.data.Survey;

public class SurveyListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_list);

        LinearLayout surveyListLayout = (LinearLayout) findViewById(R.id.survey_list_layout);
        for (final Survey survey : DataManager.getInstance(this).getSurveys()) {
            // Surveys with an empty name get no row.
            if (!survey.getName().isEmpty()) {
                final CheckedTextView checkedTextView = new CheckedTextView(this);
                checkedTextView.setText(survey.getName());
                // Whether a survey has been taken is looked up by its name, not by its ID.
                checkedTextView.setChecked(DataManager.getInstance(this).hasSurveyBeenTaken(survey.getName()));
                checkedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The instructions screen passes this same intent on to SurveyActivity, so
                        // these two extras reach the survey itself.
                        Intent intent = new Intent(checkedTextView.getContext(), SurveyInstructionsActivity.class)
                                    .putExtra("SurveyToTrigger", survey.getID())
                                    .putExtra("SurveyTriggerDetails", "User Initiated;");
                            SurveyListActivity.this.startActivity(intent);
                    }
                });
                // Disabled rows do not get clicks, so a survey that has been taken cannot be
                // started again from this list.
                if (checkedTextView.isChecked()) {
                    checkedTextView.setEnabled(false);
                }
                surveyListLayout.addView(checkedTextView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
