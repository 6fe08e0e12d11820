/*
 * Checks uploading against the test server. Answers stay local after a survey, reach the server
 * once when a configuration is applied, and are not duplicated by a later uploadData. With a wrong
 * server password nothing is sent, the rows stay marked not uploaded and no error row is marked
 * uploaded.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import edinburgh.dissertation.data.DataManager;

import org.junit.Test;

public class UploadTest extends AppTestCase {

    /**
     * Counts this participant's finished Quiet answers to the Evening survey on the server,
     * matched through the registration's useridentifier.
     */
    private static final String UploadedAnswers = "SELECT COUNT(*) FROM Responses r JOIN"
            + " Registrations g ON r.useridentifier = g.useridentifier WHERE g.username = ?"
            + " AND r.responsetext = 'Quiet' AND r.surveyname = 'Evening' AND r.finished = 1";

    @Test
    public void answersAndRegistrationReachTheServerOnceAfterAConfigurationIsApplied()
            throws Exception {
        register(TestServer);
        answerEveningSurvey(new Intent().putExtra("SurveyToTrigger", 2));
        assertEquals("0", serverQuery(UploadedAnswers, username));

        // Renaming Daily gives a different configuration to apply, and applying it is what sends
        // the answers here.
        applyConfiguration(study(TestServer).replace("Daily", "Morning"));
        assertEquals("1", serverQuery(UploadedAnswers, username));
        assertEquals("0", query("SELECT COUNT(*) FROM Responses WHERE uploaded = 0"));

        DataManager.getInstance(app).uploadData();
        assertEquals("1", serverQuery(UploadedAnswers, username));
        assertEquals("1", serverQuery("SELECT COUNT(*) FROM Registrations WHERE username = ?",
                username));
    }

    @Test
    public void refusedUploadLeavesTheRowsForTheNextTry() throws Exception {
        register(TestServer);
        applyConfiguration(study(TestServer).replace("serverpassword=\"survey\"",
                "serverpassword=\"wrong\""));
        answerEveningSurvey(new Intent().putExtra("SurveyToTrigger", 2));

        DataManager.getInstance(app).uploadData();
        // The refused upload leaves the answer marked not uploaded, so the next try sends it
        // again.
        assertEquals("1", query("SELECT COUNT(*) FROM Responses WHERE uploaded = 0"));
        assertEquals("0", query("SELECT COUNT(*) FROM Errors WHERE uploaded = 1"));
        assertEquals("0", serverQuery("SELECT COUNT(*) FROM Registrations WHERE username = ?",
                username));
    }
}
