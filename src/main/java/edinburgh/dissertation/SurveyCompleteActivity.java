/*
 * Plays an animated progress summary after a survey. For a valid survey ID it stores a target
 * ratio in the tag of each counter view: overall notifications completed, then the progress of
 * each goal of that question set. One animator runs from 0 to the highest of these ratios, and
 * each view shows the smaller of the animated value and its own target, so every counter stops at
 * its own level. The animation lasts as long as the first sound clip, and when that clip ends the
 * second clip plays. Without an ID the goal area is hidden.
 */
package edinburgh.dissertation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import edinburgh.dissertation.customviews.GoalView;
import edinburgh.dissertation.customviews.ProgressCounterView;
import edinburgh.dissertation.data.DataManager;
import edinburgh.dissertation.data.Goal;

public class SurveyCompleteActivity extends Activity implements ValueAnimator.AnimatorUpdateListener, MediaPlayer.OnCompletionListener {
    /**
     * Intent extra key for the question set ID; when the extra is missing the ID reads as -1.
     */
    public static final String SurveyID = "SurveyID";
    private MediaPlayer tickingMediaPlayer;
    private MediaPlayer doneMediaPlayer;

    private ProgressCounterView overallProgressCounterView;
    private LinearLayout goalList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_complete);

        int questionSetID = getIntent().getIntExtra(SurveyID, -1);
        // Any negative ID, including the -1 default, hides the goal area and starts no sound or
        // animation.
        if (questionSetID >= 0) {
            DataManager dataManager = DataManager.getInstance(this);
            // Starting at 0 keeps the animation's end value from going below 0.
            float highestPercentOverall = 0;

            overallProgressCounterView = ((ProgressCounterView) findViewById(R.id.survey_complete_overall_counter));
            // Completed ratio, e.g. 3 of 4 notifications gives 0.75. 0 of 0 gives NaN, which is
            // stored as 0.
            float overallPercent = (float) dataManager.getCompletedCountFromNotifications() / dataManager.getNotificationCount();
            overallProgressCounterView.setTag(Float.isNaN(overallPercent) ? 0 : overallPercent);
            // Tracks the largest target so far; this becomes the animation's end value.
            highestPercentOverall = Math.max(highestPercentOverall, Float.isNaN((Float) overallProgressCounterView.getTag()) ? 0 : (Float) overallProgressCounterView.getTag());

            Goal[] goals = DataManager.getInstance(this).getGoals(questionSetID);
            goalList = (LinearLayout) findViewById(R.id.survey_complete_goals_list);
            LinearLayout.LayoutParams goalParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            GoalView goalView;
            for (Goal goal : goals) {
                goalView = new GoalView(this);
                // For example, progress 2 of count 5 gives 0.4; 0 of 0 gives NaN, which stays in
                // the tag but is skipped when the maximum is taken.
                goalView.setTag((float) goal.getProgress() / goal.getCount());
                goalView.setText(goal.getName());
                goalList.addView(goalView, goalParams);

                highestPercentOverall = Math.max(highestPercentOverall, Float.isNaN((Float) goalView.getTag()) ? 0 : (Float) goalView.getTag());
            }

            tickingMediaPlayer = MediaPlayer.create(this, R.raw.audience_applause);
            doneMediaPlayer = MediaPlayer.create(this, R.raw.one_person_cheering);
            tickingMediaPlayer.setOnCompletionListener(this);
            doneMediaPlayer.setOnCompletionListener(this);
            ValueAnimator valueAnimator = new ValueAnimator();
            // For example, overall 0.75 and goals 0.4 and 1.0 animate up to 1.0, with the overall
            // counter stopping at 0.75 and that goal at 0.4.
            valueAnimator.setFloatValues(0, highestPercentOverall);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            // The duration is the ticking clip's length, so the counters settle just as that clip
            // ends.
            valueAnimator.setDuration(tickingMediaPlayer.getDuration());
            valueAnimator.addUpdateListener(this);

            tickingMediaPlayer.start();
            valueAnimator.start();
        } else {
            findViewById(R.id.survey_complete_goal_area).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Math.min with a NaN tag gives NaN, so a goal with count 0 is passed NaN.
        float value = (Float) animation.getAnimatedValue();

        // The overall counter is assigned only on the valid-ID path.
        if (overallProgressCounterView != null) {
            overallProgressCounterView.setPercentDecimal(Math.min(value, (Float) overallProgressCounterView.getTag()));
        }

        int goalListCount = goalList.getChildCount();
        for (int i = 0; i < goalListCount; i++) {
            ((GoalView) goalList.getChildAt(i)).setPercentDecimal(Math.min(value, (Float) goalList.getChildAt(i).getTag()));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the first clip ends it is released and the second clip starts; when the second
        // ends, that one is released.
        if (mp == tickingMediaPlayer) {
            tickingMediaPlayer.release();
            doneMediaPlayer.start();
        } else {
            doneMediaPlayer.release();
        }
    }

    @Override
    protected void onDestroy() {
        // Both clips are released here too, in case the screen closes while one is playing.
        if (tickingMediaPlayer != null) {
            tickingMediaPlayer.release();
            doneMediaPlayer.release();
        }
        super.onDestroy();
    }
}
