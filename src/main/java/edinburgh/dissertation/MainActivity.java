/*
 * Builds the main menu. Five menu labels get the typeface, size and colour chosen for main menu
 * buttons, and each button click opens a screen or starts an update check. When the activity is
 * created, and whenever the user asks, the configuration is refreshed on a background thread
 * behind a progress dialog that cannot be cancelled. When the refresh finishes, the dialog closes
 * and the About button's visibility is worked out again, because the about and terms text may have
 * changed. The dialog and the configuration manager are kept in fields so that the background task
 * and onDestroy can reach them.
 */
package edinburgh.dissertation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import edinburgh.dissertation.data.ConfigurationManager;

/**
 * Main Activity
 * Provides links to other Activity Page
 * Define Button Handlers
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the most recently shown update dialog. Each check replaces it, and onDestroy dismisses
     * whichever one is current.
     */
    private ProgressDialog updateProgressDialog;
    private ConfigurationManager configurationManager;

    /**
     * onCreate
     *
     * @param savedInstanceState The Saved Instance State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Typeface typeface;
        float textSize;
        int textColor;
        // FontManager is a shared instance, so repeated lookups reuse the same cached typeface.
        typeface = FontManager.getInstance(this).getTypeFace(
                FontManager.DeterminedTypeface.MainMenuButton);
        textSize = FontManager.getInstance(this).getTextSize(
                FontManager.DeterminedTypeface.MainMenuButton);
        textColor = FontManager.getInstance(this).getTextColor(
                FontManager.DeterminedTypeface.MainMenuButton);

        ((TextView) findViewById(R.id.textview_take_survey)).setTypeface(typeface);
        ((TextView) findViewById(R.id.textview_extra_questionnaires)).setTypeface(typeface);
        ((TextView) findViewById(R.id.textview_view_progress)).setTypeface(typeface);
        ((TextView) findViewById(R.id.textview_check_updates)).setTypeface(typeface);
        ((TextView) findViewById(R.id.textview_about)).setTypeface(typeface);

        ((TextView) findViewById(R.id.textview_take_survey)).setTextSize(textSize);
        ((TextView) findViewById(R.id.textview_extra_questionnaires)).setTextSize(textSize);
        ((TextView) findViewById(R.id.textview_view_progress)).setTextSize(textSize);
        ((TextView) findViewById(R.id.textview_check_updates)).setTextSize(textSize);
        ((TextView) findViewById(R.id.textview_about)).setTextSize(textSize);

        ((TextView) findViewById(R.id.textview_take_survey)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textview_extra_questionnaires)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textview_view_progress)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textview_check_updates)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textview_about)).setTextColor(textColor);

        // Assigned before setAboutButtonVisibility and checkForUpdates, both of which read this
        // field.
        configurationManager = ConfigurationManager.getInstance(this);

        setAboutButtonVisibility();

        // Update if required
        if (configurationManager.getConfigurationLastUpdateCheckTime() +
                configurationManager.getUpdateInterval() < System.currentTimeMillis()) {
            // Runs when the last check time plus the interval is already past. For example, a last
            // check at 1,000 ms with a 500 ms interval becomes due at any time after 1,500 ms.
            checkForUpdates();
        }
    }

    /**
     * checkForUpdates
     * Check for Updates in the background while showing a progress dialog
     */
    private void checkForUpdates() {
        updateProgressDialog = new ProgressDialog(this);
        updateProgressDialog.setTitle(R.string.dialog_checking_update_title);
        updateProgressDialog.setMessage(getResources().getString(R.string.dialog_checking_update_message));
        updateProgressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so the user stays on it until the background check
        // finishes.
        updateProgressDialog.setCancelable(false);
        updateProgressDialog.show();

        AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // This runs on a pool thread, while the dialog and views may only be touched from
                // the UI thread, hence the runOnUiThread below.
                configurationManager.checkForUpdates();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressDialog.dismiss();
                        // Run again because the update may have changed the about or terms text.
                        setAboutButtonVisibility();
                    }
                });
                return null;
            }
        };
        // The thread pool executor lets this check run alongside other async tasks instead of
        // waiting in the serial queue.
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * setAboutButtonVisibility
     * Set the visibility of the About button
     * Based on whether there is something to show
     */
    private void setAboutButtonVisibility() {
        // The button is hidden only when both texts are empty after trimming. Either one with
        // content keeps it visible.
        findViewById(R.id.button_about_layout).setVisibility(
                configurationManager.getAboutText().trim().isEmpty()
                        && configurationManager.getTermsText().trim().isEmpty() ?
                        View.GONE : View.VISIBLE);
    }

    /**
     * onClick
     *
     * @param v The View
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_take_survey:
                // The extras name the main survey from the configuration and record that the user
                // started it.
                Intent surveyIntent = new Intent(this, SurveyInstructionsActivity.class)
                        .putExtra("SurveyToTrigger", configurationManager.getMainSurvey())
                        .putExtra("SurveyTriggerDetails", "User Initiated;");
                startActivity(surveyIntent);
                break;
            case R.id.button_extra_questionnaires:
                Intent surveyListIntent = new Intent(this, SurveyListActivity.class);
                startActivity(surveyListIntent);
                break;
            case R.id.button_view_progress:
                Intent progressIntent = new Intent(this, ProgressActivity.class);
                startActivity(progressIntent);
                break;
            case R.id.button_check_updates:
                checkForUpdates();
                break;
            case R.id.button_about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
        }
    }

    /**
     * onDestroy
     * Close the progress dialog of an update check that is still running, so that its window
     * does not outlive this activity
     */
    @Override
    protected void onDestroy() {
        if (updateProgressDialog != null) {
            updateProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
