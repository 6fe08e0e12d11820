/*
 * Checks what happens when a second study configuration is applied over the one from applyStudy: a
 * valid one replaces surveys, alarms and about text, a broken one is rejected and leaves every
 * earlier value in place while logging an error, and an update keeps the stored check and log
 * times. Each test edits the NoServer study XML as a string, applies it, then reads the result
 * back through DataManager and ConfigurationManager.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import edinburgh.dissertation.data.ConfigurationManager;
import edinburgh.dissertation.data.DataManager;
import edinburgh.dissertation.data.Survey;

import org.junit.Before;
import org.junit.Test;

public class ConfigurationUpdateTest extends AppTestCase {

    private DataManager dataManager;

    @Before
    public void applyStudy() throws Exception {
        assertTrue(applyConfiguration(study(NoServer)));
        dataManager = DataManager.getInstance(app);
    }

    /**
     * Joins survey names with single spaces in the order getSurveys returns them, e.g. "Daily
     * Evening"; trim drops the trailing space.
     */
    private String surveyNames() {
        StringBuilder names = new StringBuilder();
        for (Survey survey : dataManager.getSurveys()) {
            names.append(survey.getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void changedConfigurationReplacesTheFirst() throws Exception {
        // Renames the Evening survey, moves the alarm start from 9 to 10 and removes the about
        // text, which then reads back as an empty string rather than the old text.
        assertTrue(applyConfiguration(study(NoServer).replace("Evening", "Night")
                .replace("<Alarm from=\"9\"", "<Alarm from=\"10\"")
                .replace("<About>About this study</About>", "")));
        assertEquals("Daily Night", surveyNames());
        assertEquals(1, dataManager.getAlarms().length);
        assertEquals(10, dataManager.getAlarms()[0].getFrom());
        assertEquals("", ConfigurationManager.getInstance(app).getAboutText());
    }

    @Test
    public void brokenConfigurationKeepsTheEarlierOneAndLogsTheError() throws Exception {
        // Two rejected inputs: an alarm whose start, 12, is after its end, 10, and XML missing its
        // closing Configuration tag.
        String[] broken = {
                study(NoServer).replace("Evening", "Night")
                        .replace("<Alarm from=\"9\" to=\"11\"", "<Alarm from=\"12\" to=\"10\""),
                study(NoServer).replace("Evening", "Night").replace("</Configuration>", "")};
        for (String xml : broken) {
            // After each rejected apply, survey names, goal count, alarm start, question ownership
            // and about text must all still match the first study.
            assertFalse(applyConfiguration(xml));
            assertEquals("Daily Evening", surveyNames());
            assertEquals(2, dataManager.getGoals().length);
            assertEquals(9, dataManager.getAlarms()[0].getFrom());
            assertEquals(1, dataManager.getQuestion(1, 1).getSurveyID());
            assertEquals("About this study", ConfigurationManager.getInstance(app).getAboutText());
        }
        // Each failure leaves its own row in the Errors table, one for the invalid alarm and one
        // for the unknown error.
        assertNotNull(query("SELECT message FROM Errors WHERE message LIKE 'An invalid alarm%'"));
        assertNotNull(query("SELECT message FROM Errors WHERE message LIKE 'An unknown error%'"));
    }

    @Test
    public void updateKeepsTheCheckTimeAndLogTimesAndSkipsAnUnreadableColor() throws Exception {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(app);
        assertTrue(configurationManager.getConfigurationLastUpdateCheckTime() > 0);
        // Both applied configurations carry an AppMonitor element, so the second apply is an
        // update of a monitored study.
        String monitored = study(NoServer).replace("</Configuration>", "<AppMonitor /></Configuration>");
        assertTrue(applyConfiguration(monitored));
        // One second in the past, so it differs from any time the update could take from the
        // current clock.
        long logged = System.currentTimeMillis() - 1000;
        configurationManager.setLastApplicationUsageLogTimeMillis(logged);
        configurationManager.setLastCallLogTimeMillis(logged);
        configurationManager.setLastSmsMmsLogTimeMillis(logged);

        // "#12345" has five hex digits and cannot be read as a color; the update still succeeds
        // and the main menu button text color falls back to black.
        assertTrue(applyConfiguration(monitored.replace("#FF0000", "#12345")));
        assertTrue(configurationManager.getConfigurationLastUpdateCheckTime() > 0);
        assertEquals(logged, configurationManager.getLastApplicationUsageLogTimeMillis());
        assertEquals(logged, configurationManager.getLastCallLogTimeMillis());
        assertEquals(logged, configurationManager.getLastSmsMmsLogTimeMillis());
        assertEquals(Color.BLACK, configurationManager.getMainMenuButtonTextColor());
    }
}
