/*
 * Shows configurable about and terms text, each rendered from HTML, and hides either section when
 * it renders to nothing. Configured terms statements are added to the terms section as ticked,
 * read-only checkboxes. A password prompt guards the data export. The entered text is MD5-hashed,
 * hex-encoded and compared with a fixed digest, and only a match asks the data manager to export.
 */
package edinburgh.dissertation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import edinburgh.dissertation.data.ConfigurationManager;
import edinburgh.dissertation.data.DataManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * About Activity
 * Displays about and terms information
 * Define Button Handlers
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    /**
     * onCreate
     *
     * @param savedInstanceState The Saved Instance State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ConfigurationManager configurationManager = ConfigurationManager.getInstance(this);
        // Trimming before parsing means text that is only whitespace renders to length zero, so
        // the section is hidden rather than shown blank.
        Spanned formattedText = Html.fromHtml(configurationManager.getAboutText().trim());
        if (formattedText.length() == 0) {
            findViewById(R.id.about_area_about).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.about_body_about)).setText(formattedText);
        }

        // The same variable is reused for the terms text, because the about text has already been
        // handed to its view by this point.
        formattedText = Html.fromHtml(configurationManager.getTermsText().trim());
        if (formattedText.length() == 0) {
            findViewById(R.id.about_area_terms).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.about_body_terms)).setText(formattedText);
        }

        // Define Terms Checkboxes
        List<String> checkboxes = configurationManager.getTermsCheckboxes();
        // The checkboxes are added to the terms area after its body text, so if that area was
        // hidden above, they are added but never seen.
        if (checkboxes != null && checkboxes.size() > 0) {
            LinearLayout termsArea = (LinearLayout) findViewById(R.id.about_area_terms);
            for (String checkboxContent : checkboxes) {
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(checkboxContent);
                checkBox.setGravity(Gravity.TOP);
                // Each checkbox is ticked and disabled, so it reads as an accepted statement that
                // the user cannot change.
                checkBox.setChecked(true);
                checkBox.setEnabled(false);

                termsArea.addView(checkBox, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * onClick
     *
     * @param v The View
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.export_data_button:
                final EditText editText = new EditText(this);
                // The password variation masks the typed characters.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Inside the dialog listener, this refers to the listener, so the activity is
                // captured here for the toast and the data manager.
                final Context c = this;
                new AlertDialog.Builder(this)
                        .setTitle("Password Required")
                        .setView(editText)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    MessageDigest m = MessageDigest.getInstance("MD5");
                                    // getBytes with no argument uses the platform default charset,
                                    // so the digest of a non-ASCII password depends on that
                                    // charset.
                                    byte[] passwordDigest = m.digest(editText.getText().toString().getBytes());
                                    StringBuilder sb = new StringBuilder();
                                    for (byte b : passwordDigest) {
                                        // The mask turns the signed byte into 0 to 255, and
                                        // toHexString adds no leading zero. So 0x0A appends "a"
                                        // and 0xAB appends "ab", and the compared digest has to be
                                        // written in this same unpadded form to match.
                                        String s = Integer.toHexString(0xFF & b);
                                        sb.append(s);
                                    }
                                    // Only an exact match starts the export. Any other input,
                                    // including empty input, only shows a toast.
                                    if (sb.toString().equals("429e51c8f362c79bb9d8e3a34e8907c")) {
                                        DataManager.getInstance(c).exportData();
                                    } else {
                                        Toast.makeText(c, "Invalid password!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (NoSuchAlgorithmException ignored) {
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
        }
    }
}
