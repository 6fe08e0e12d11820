/*
 * Drives the app as a user would and prints each screen to standard output: print walks a view
 * tree and writes one line per visible view with text, start builds the activity an intent names
 * and prints it, and launch chains these from the launcher intent through registration when a
 * study URL is given.
 */
package edinburgh.dissertation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric from the manifest's launcher activity and prints what its screen
 * shows. With -Dstudy.url (and -Dstudy.user) it registers with that configuration and prints the
 * screen or dialog that follows. Run by the README's start command, not by the tests.
 */
public class Launcher extends AppTestCase {

    private static void print(String title, View root) {
        System.out.println("== " + title);
        for (View view : views(root, View.class)) {
            // An empty EditText shows its hint in brackets, any other TextView (buttons included)
            // its text, an ImageButton its content description in parentheses, and other views
            // nothing; EditText is tested first because it is also a TextView.
            String text = view instanceof EditText && ((EditText) view).getText().length() == 0
                    ? "[" + ((EditText) view).getHint() + "]"
                    : view instanceof TextView ? ((TextView) view).getText().toString()
                    : view instanceof ImageButton ? "(" + view.getContentDescription() + ")" : "";
            // Only shown views with text are printed, and disabled ones are marked.
            if (view.isShown() && !text.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text
                        + (view.isEnabled() ? "" : " (disabled)"));
            }
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly, since the class is loaded by that name;
        // asSubclass throws if it is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent()
                .getClassName()).asSubclass(Activity.class), intent).setup().get();
        print(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        return activity;
    }

    @Test
    public void launch() throws Exception {
        Activity activity = start(app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()));

        String url = System.getProperty("study.url");
        if (url != null) {
            ((EditText) activity.findViewById(R.id.edittext_username))
                    .setText(System.getProperty("study.user", "participant"));
            ((EditText) activity.findViewById(R.id.edittext_configuration_url)).setText(url);
            activity.findViewById(R.id.button_register).performClick();
            // Waits until registration either starts an activity or replaces the progress dialog
            // with another dialog, such as terms or an error.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                    || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            // getNextStartedActivity consumes the intent that was only peeked at while waiting.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                start(next);
            } else {
                // With no activity started, the dialog that ended the wait is printed instead.
                Dialog dialog = ShadowDialog.getLatestDialog();
                print("Dialog", dialog.getWindow().getDecorView());
            }
        }
    }
}
