/*
 * Shows an overall completion counter and one view per goal, then animates them all upward from
 * zero while a sound plays. Each view stores its target fraction in its tag. A single animator
 * runs from zero to the largest target, and on every update each view gets the smaller of the
 * animated value and its own target, so views with lower targets stop early. The animator lasts as
 * long as the first sound, and when that sound ends a second one plays.
 */
package edinburgh.dissertation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import edinburgh.dissertation.customviews.GoalView;
import edinburgh.dissertation.customviews.ProgressCounterView;
import edinburgh.dissertation.data.DataManager;
import edinburgh.dissertation.data.Goal;

/**
 * Progress Activity
 * Show the user the progress they've made with their Goals
 * Define the animation for the progress
 */
public class ProgressActivity extends Activity implements ValueAnimator.AnimatorUpdateListener,
        MediaPlayer.OnCompletionListener {

    private LinearLayout goalViewList;
    private MediaPlayer tickingMediaPlayer;
    private MediaPlayer doneMediaPlayer;

    private ProgressCounterView overallProgressCounterView;

    /**
     * OnCreate
     * Fetch progress data
     * Setup tick sounds
     *
     * @param savedInstanceState The Saved Instance State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress);

        DataManager dataManager = DataManager.getInstance(this);

        float maxPercent = 0.0f;

        overallProgressCounterView = (ProgressCounterView) findViewById(R.id.progress_overall_counter);
        // The fraction of notifications completed. For example, 3 of 12 gives 0.25.
        float overallPercent = dataManager.getCompletedCountFromNotifications()
                / (float) dataManager.getNotificationCount();
        // 0 of 0 notifications gives NaN, which the view would be handed in onAnimationUpdate.
        overallProgressCounterView.setTag(Float.isNaN(overallPercent) ? 0.0f : overallPercent);
        // maxPercent becomes the animator's end value, so it must cover the largest target.
        maxPercent = Math.max(maxPercent,
                Float.isNaN((float) overallProgressCounterView.getTag()) ?
                        0.0f : (float) overallProgressCounterView.getTag());

        Goal[] goals = dataManager.getGoals();

        goalViewList = (LinearLayout) findViewById(R.id.progress_goals_list);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (Goal goal : goals) {
            GoalView goalView = new GoalView(this);
            // A goal's target is its progress over its count. For example, 2 of 5 gives 0.4.
            goalView.setTag(goal.getProgress() / (float) goal.getCount());
            goalView.setText(goal.getName());
            goalViewList.addView(goalView, layoutParams);
            // Math.max returns NaN if either argument is NaN, so NaN targets are counted as zero
            // to keep maxPercent a number.
            maxPercent = Math.max(maxPercent,
                    Float.isNaN((float) goalView.getTag()) ? 0.0f : (float) goalView.getTag());

        }

        tickingMediaPlayer = MediaPlayer.create(this, R.raw.audience_applause);
        doneMediaPlayer = MediaPlayer.create(this, R.raw.one_person_cheering);

        tickingMediaPlayer.setOnCompletionListener(this);
        doneMediaPlayer.setOnCompletionListener(this);

        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setFloatValues(0.0f, maxPercent);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        // Matching the duration to the ticking sound's length makes the counters settle as that
        // sound ends.
        valueAnimator.setDuration(tickingMediaPlayer.getDuration());
        valueAnimator.addUpdateListener(this);

        tickingMediaPlayer.start();
        valueAnimator.start();
    }

    /**
     * onAnimationUpdate
     * Update the progress views when the Animation Updates
     *
     * @param animation the Value Animator
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Example with targets 0.4 and 0.8: maxPercent is 0.8, so at an animated value of 0.6 the
        // first view shows 0.4 and the second shows 0.6.
        float animatedFraction = (float) animation.getAnimatedValue();

        if (overallProgressCounterView != null) {
            overallProgressCounterView.setPercentDecimal(
                    Math.min(animatedFraction, (float) overallProgressCounterView.getTag()));
        }
        int childCount = goalViewList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            GoalView goalView = ((GoalView) goalViewList.getChildAt(i));
            goalView.setPercentDecimal(
                    Math.min(animatedFraction, (float) goalViewList.getChildAt(i).getTag()));
        }

    }

    /**
     * onCompletion
     * When Tick Sound completes, Play final sound
     *
     * @param mediaPlayer The specified MediaPlayer
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The end of the first sound starts the second, and each player is released once it
        // finishes.
        if (mediaPlayer == tickingMediaPlayer) {
            tickingMediaPlayer.release();
            doneMediaPlayer.start();
        } else {
            doneMediaPlayer.release();
        }

    }

    /**
     * onDestroy
     * Stop and release both sounds, in case they are still playing
     */
    @Override
    protected void onDestroy() {
        // Both players are released here too, so a sound that is still playing stops when the
        // screen closes.
        tickingMediaPlayer.release();
        doneMediaPlayer.release();
        super.onDestroy();
    }
}
