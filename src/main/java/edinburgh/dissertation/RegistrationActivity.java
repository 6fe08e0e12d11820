/*
 * Runs sign-up for a user who is not yet registered, and sends a registered user straight to the
 * home screen. The username and configuration URL fields share one watcher that enables the
 * register button only while both hold non-blank text. Registration runs on a pool thread: it
 * fetches or reuses the configuration, asks for the terms first if they exist and are not yet
 * accepted, then registers the username. Each outcome goes back to the UI thread, which dismisses
 * the progress dialog and shows the next dialog or screen. Agreeing to the terms records
 * acceptance and starts the whole attempt again.
 */
package edinburgh.dissertation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import edinburgh.dissertation.data.ConfigurationManager;

import java.util.List;

public class RegistrationActivity extends Activity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {
    private EditText username;
    private EditText configurationUrl;
    private Button registerButton;
    private ProgressDialog registrationProgressDialog;
    private AlertDialog termsDialog;
    /**
     * Number of boxes now checked in the terms dialog; it is raised and lowered in
     * onCheckedChanged and compared with termsCheckboxes.
     */
    private int selectedCheckboxes = 0;
    /**
     * Set to the checkbox count only when the terms come with checkboxes; it starts at 0.
     */
    private int termsCheckboxes = 0;
    /**
     * Static and assigned in onCreate; the background task in attemptRegistration reads it from
     * off the main thread.
     */
    private static ConfigurationManager configurationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        configurationManager = ConfigurationManager.getInstance(this);
        // The view fields and the progress dialog are assigned only in the else branch, so a
        // registered user never gets them.
        if (configurationManager.isUserRegistered()) {
            goToHome();
        } else {
            username = (EditText) findViewById(R.id.edittext_username);
            // Both fields share one watcher, so the button state is worked out again after an edit
            // to either field.
            username.addTextChangedListener(textWatcher);
            configurationUrl = (EditText) findViewById(R.id.edittext_configuration_url);
            configurationUrl.addTextChangedListener(textWatcher);
            registerButton = (Button) findViewById(R.id.button_register);
            // Indeterminate and not cancelable: it stays up for the whole background attempt, and
            // each outcome path dismisses it.
            registrationProgressDialog = new ProgressDialog(this);
            registrationProgressDialog.setTitle(R.string.dialog_processing_registration_title);
            registrationProgressDialog.setMessage(getResources().getString(R.string.dialog_processing_registration_message));
            registrationProgressDialog.setIndeterminate(true);
            registrationProgressDialog.setCancelable(false);
        }
    }

    /**
     * Starts BackgroundManager only when no running service has that class name, then opens
     * MainActivity in either case; this activity is not finished.
     */
    private void goToHome() {
        boolean isBackgroundManagerRunning = false;
        // Integer.MAX_VALUE as the limit asks for every running service.
        for(ActivityManager.RunningServiceInfo service :
                ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if(BackgroundManager.class.getName().equals(service.service.getClassName())) {
                isBackgroundManagerRunning = true;
                break;
            }
        }

        if (!isBackgroundManagerRunning) {
            //Start the Background Manager Service
            Intent intent = new Intent(this, BackgroundManager.class).putExtra("FirstStart", true);
            startService(intent);
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == registerButton.getId()) {
            attemptRegistration();
        }
    }

    /**
     * The progress dialog is shown on the UI thread before the task starts; each UI reply from the
     * task is posted with runOnUiThread, because doInBackground runs off the main thread.
     */
    private void attemptRegistration() {
        registrationProgressDialog.show();
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                // Goes on if a fresh configuration was fetched from the URL, or, through
                // short-circuiting only when that fails, if one was stored earlier (last-modified
                // time above 0).
                if (configurationManager.checkForUpdates(params[0]) || configurationManager.getConfigurationLastModifiedTime() > 0) {
                    // Registers when there is no terms text or the user has already accepted it;
                    // otherwise the terms are shown first.
                    if (configurationManager.getTermsText().isEmpty() || configurationManager.getUserAcceptedTerms()) {
                        // params[1] is the username, following the argument order passed to
                        // executeOnExecutor below.
                        if (configurationManager.registerUser(params[1])) {
                            RegistrationActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    finishSuccessfulRegistration();
                                }
                            });
                        } else {
                            RegistrationActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    showRegistrationFailedAlert();
                                }
                            });
                        }
                    } else {
                        RegistrationActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The progress dialog must go before the terms dialog appears;
                                // pressing Agree there calls attemptRegistration again, which
                                // reruns the configuration check too.
                                registrationProgressDialog.dismiss();
                                showTerms();
                            }
                        });
                    }
                } else {
                    // Neither a fresh nor a stored configuration is available.
                    RegistrationActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            showConfigurationDownloadFailedAlert();
                        }
                    });
                }
                // Results reach the UI only through the posted runnables, so the return value is
                // not used.
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, configurationUrl.getText().toString(), username.getText().toString());
    }

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //Not Needed
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //Not Needed
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming treats whitespace-only text as empty: a username of three spaces leaves the
            // button disabled.
            boolean shouldButtonBeEnabled = !RegistrationActivity.this.username.getText().toString().trim().isEmpty()
                    && !RegistrationActivity.this.configurationUrl.getText().toString().trim().isEmpty();
            RegistrationActivity.this.registerButton.setEnabled(shouldButtonBeEnabled);
        }
    };

    /**
     * Turns the HTML terms into text and builds the dialog; if the rendered text is empty no
     * dialog appears at all.
     */
    private void showTerms() {
        Spanned terms = Html.fromHtml(configurationManager.getTermsText());
        List<String> termsCheckboxStrings = configurationManager.getTermsCheckboxes();
        if (terms.length() != 0) {
            // New checkboxes start unchecked, so the count starts over
            selectedCheckboxes = 0;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_terms_title)
                    .setPositiveButton(R.string.dialog_terms_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Acceptance is stored before the retry, so the next pass takes the
                            // register branch at the terms check.
                            configurationManager.setUserAcceptedTerms(true);
                            attemptRegistration();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
            // With checkboxes, the terms text and one box per string go in a scrolling vertical
            // layout; without them, the terms become the plain dialog message.
            if (termsCheckboxStrings != null && termsCheckboxStrings.size() > 0) {
                termsCheckboxes = termsCheckboxStrings.size();

                ScrollView scrollView = new ScrollView(this);
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                // The activity margins are used as padding for the terms text and each checkbox.
                int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                int verticalPadding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

                TextView termsTextView = new TextView(this);
                termsTextView.setText(terms);
                termsTextView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                linearLayout.addView(termsTextView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                for (String checkboxTerm : termsCheckboxStrings) {
                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setText(checkboxTerm);
                    checkBox.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    checkBox.setGravity(Gravity.TOP);
                    // Each box reports to onCheckedChanged, which keeps the count of checked
                    // boxes.
                    checkBox.setOnCheckedChangeListener(this);
                    linearLayout.addView(checkBox, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }

                scrollView.addView(linearLayout, ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);

                alertDialogBuilder.setView(scrollView);
            } else {
                alertDialogBuilder.setMessage(terms);
            }

            termsDialog = alertDialogBuilder.create();
            termsDialog.show();
            // The positive button can only be fetched once the dialog is shown, so this must come
            // after show(); for example 0 of 3 checked disables Agree.
            termsDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(selectedCheckboxes == termsCheckboxes);
        }
    }

    /**
     * Adds 1 for a check and takes 1 away for an uncheck, then enables Agree only when every box
     * is checked: with 2 boxes, checking both gives 2 == 2 and enables it, and unchecking one
     * gives 1 and disables it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedCheckboxes++;
        } else {
            selectedCheckboxes--;
        }
        termsDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(selectedCheckboxes == termsCheckboxes);
    }

    /**
     * Starts BackgroundManager with the FirstStart extra, then goToHome runs its own
     * running-service check before opening MainActivity.
     */
    private void finishSuccessfulRegistration() {
        Intent serviceStartIntent = new Intent(this, BackgroundManager.class);
        serviceStartIntent.putExtra("FirstStart", true);
        startService(serviceStartIntent);
        registrationProgressDialog.dismiss();
        goToHome();
    }

    /**
     * Only OK is offered, and the form stays in place, so the user can change the URL and try
     * again.
     */
    private void showConfigurationDownloadFailedAlert() {
        registrationProgressDialog.dismiss();
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_configuration_download_failed_title)
                .setMessage(R.string.dialog_configuration_download_failed_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alertDialog.show();
    }

    /**
     * Shown when registerUser returns false, after the configuration and terms checks have passed.
     */
    private void showRegistrationFailedAlert() {
        registrationProgressDialog.dismiss();
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_registration_failed_title)
                .setMessage(R.string.dialog_registration_failed_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alertDialog.show();
    }
}
