/*
 * Tests the progress figures shown on the progress and survey-complete screens and the goal
 * progress computed by DataManager. Notifications and answered surveys are added through
 * DataManager, then the screens are built and their counter views' tags read as progress
 * fractions; the last test adds goals for each reset interval and finished runs either side of
 * each period start, and checks that each goal counts only runs since its period began.
 */
package edinburgh.dissertation;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import edinburgh.dissertation.customviews.GoalView;
import edinburgh.dissertation.data.DataManager;
import edinburgh.dissertation.data.Goal;
import edinburgh.dissertation.data.Question;
import edinburgh.dissertation.data.ResponseValuePair;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ProgressTest extends AppTestCase {

    @Before
    public void registerSounds() {
        // Robolectric's media player fails to prepare a source with no registered info, so both
        // sounds get a 500 ms duration before any screen plays them.
        for (int sound : new int[]{R.raw.audience_applause, R.raw.one_person_cheering}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "android.resource://edinburgh.dissertation/" + sound),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    @Test
    public void progressShowsGoalCountsAndFinishedNotifiedSurveys() throws Exception {
        register(NoServer);
        DataManager dataManager = DataManager.getInstance(app);
        // Two notifications are counted, and only the first is answered from its alarm.
        dataManager.addNotification("Alarm;1");
        dataManager.addNotification("Alarm;2");
        answerEveningSurvey(new Intent().putExtra("SurveyToTrigger", 2)
                .putExtra("SurveyTriggerDetails", "Alarm;1"));
        // A survey that the user started counts for goals, not for notifications.
        answerEveningSurvey(new Intent().putExtra("SurveyToTrigger", 2)
                .putExtra("SurveyTriggerDetails", "User Initiated;"));

        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        // Overall progress is notified surveys finished over notifications: 1 of 2 gives 0.5, and
        // the user-initiated run is not counted.
        assertEquals(0.5f, progress.findViewById(R.id.progress_overall_counter).getTag());
        LinearLayout goals = progress.findViewById(R.id.progress_goals_list);
        assertEquals(2, goals.getChildCount());
        assertEquals(0f, goals.getChildAt(0).getTag());
        // The goal rows in order: one at 0 and one at 0.5 after both Evening runs.
        assertEquals(0.5f, goals.getChildAt(1).getTag());

        // The completion screen for survey 2 shows the same overall value but only the goal that
        // includes survey 2.
        SurveyCompleteActivity complete = Robolectric.buildActivity(SurveyCompleteActivity.class,
                new Intent().putExtra(SurveyCompleteActivity.SurveyID, 2)).setup().get();
        assertEquals(0.5f, complete.findViewById(R.id.survey_complete_overall_counter).getTag());
        goals = complete.findViewById(R.id.survey_complete_goals_list);
        assertEquals(1, goals.getChildCount());
        assertEquals(0.5f, goals.getChildAt(0).getTag());
    }

    @Test
    public void beforeAnyNotificationProgressIsZeroAndEachCounterIsASquareBesideItsGoal()
            throws Exception {
        register(NoServer);
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        // With no notifications at all the overall counter reads 0.
        assertEquals(0f, progress.findViewById(R.id.progress_overall_counter).getTag());
        GoalView goal = (GoalView) ((LinearLayout) progress.findViewById(R.id.progress_goals_list))
                .getChildAt(0);
        View text = goal.getChildAt(0);
        View counter = goal.getChildAt(1);
        // The counter is square, as tall as its goal row, and starts where the text ends.
        assertEquals(counter.getWidth(), counter.getHeight());
        assertEquals(goal.getHeight(), counter.getHeight());
        assertEquals(text.getRight(), counter.getLeft());

        SurveyCompleteActivity complete = Robolectric.buildActivity(SurveyCompleteActivity.class,
                new Intent().putExtra(SurveyCompleteActivity.SurveyID, 2)).setup().get();
        assertEquals(0f, complete.findViewById(R.id.survey_complete_overall_counter).getTag());
    }

    @Test
    public void goalsCountFinishedRunsOfTheCurrentResetPeriod() throws Exception {
        // A goal's position in this list is also its index into periodStarts; "none" has no period
        // start.
        List<String> intervals = Arrays.asList("daily", "weekly", "monthly", "yearly", "none");
        StringBuilder goals = new StringBuilder();
        for (String interval : intervals) {
            // Each goal gets id 10 plus its index, is named after its interval, needs one run and
            // includes survey 2; e.g. "weekly" becomes id 11.
            goals.append(String.format("<Goal id=\"%d\" name=\"%s\" count=\"1\" resetinterval=\"%s\">"
                    + "<Include id=\"2\" /></Goal>", 10 + intervals.indexOf(interval), interval,
                    interval));
        }
        // Inserted before the closing Study tag, the five join the study's two goals, making
        // seven.
        applyConfiguration(study(NoServer).replace("</Study>", goals + "</Study>"));

        // A finished run at the start of each period, and one just before it.
        LocalDate today = LocalDate.now();
        // Start of today, of the week under the default locale's first day, of the month and of
        // the year, in the same order as intervals.
        LocalDate[] periodStarts = {today, today.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1),
                today.withDayOfMonth(1), today.withDayOfYear(1)};
        // A set, because periods can start on the same day, e.g. on the first of a month the daily
        // and monthly starts coincide and the run is added once.
        TreeSet<Long> runs = new TreeSet<>();
        for (LocalDate periodStart : periodStarts) {
            // Each run sits at local midnight, and its partner one millisecond earlier falls in
            // the previous period.
            long start = periodStart.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            runs.add(start);
            runs.add(start - 1);
        }
        DataManager dataManager = DataManager.getInstance(app);
        Question question = dataManager.getQuestion(2, 1);
        question.setResponseValuePair(new ResponseValuePair("Quiet"));
        for (long run : runs) {
            // Each run is a survey 2 answer of "Quiet" marked complete at the same time.
            dataManager.addResponse(new Intent(), run, question);
            dataManager.markSurveyComplete(run);
        }
        // An unfinished run counts for none.
        dataManager.addResponse(new Intent(), System.currentTimeMillis(), question);

        Goal[] studyGoals = dataManager.getGoals();
        assertEquals(7, studyGoals.length);
        // Skips the study's own two goals; the rest follow the order they were appended.
        for (Goal goal : Arrays.copyOfRange(studyGoals, 2, 7)) {
            int period = intervals.indexOf(goal.getName());
            // "none" counts every run since 0; the others count runs at or after their period
            // start, so "daily" counts only today's midnight run.
            long since = period == 4 ? 0 : periodStarts[period]
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            assertEquals(goal.getName(), runs.tailSet(since).size(), goal.getProgress());
        }
    }
}
