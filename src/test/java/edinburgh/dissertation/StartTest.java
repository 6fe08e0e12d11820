/*
 * Checks what the launcher does before and after registration. The launch intent opens
 * RegistrationActivity. With no user, it shows the username field, keeps the register button
 * disabled and starts nothing. Once a user is registered, a newly built activity for the same
 * intent starts BackgroundManager and MainActivity.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import edinburgh.dissertation.data.ConfigurationManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensRegistrationAndSendsRegisteredUserHome() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        RegistrationActivity registration =
                Robolectric.buildActivity(RegistrationActivity.class, launch).setup().get();
        assertFalse(((Button) registration.findViewById(R.id.button_register)).isEnabled());
        assertTrue(registration.findViewById(R.id.edittext_username).isShown());
        assertEquals(null, shadowOf(registration).getNextStartedActivity());

        // Registers straight through ConfigurationManager, not through the form.
        ConfigurationManager.getInstance(app).registerUser("participant");
        registration = Robolectric.buildActivity(RegistrationActivity.class, launch).setup().get();
        assertEquals(BackgroundManager.class.getName(),
                shadowOf(registration).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
    }
}
