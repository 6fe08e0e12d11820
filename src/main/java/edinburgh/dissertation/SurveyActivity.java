/*
 * Shows a survey one question at a time, building the answer controls at runtime to suit the
 * current question's type and moving to the next question when the submit menu item is chosen.
 * onCreate finds the survey from the launching intent and loads its first question. The first
 * layout waits for onCreateOptionsMenu, because layoutQuestion turns the submit item on and off
 * and needs it to exist. Every control's listener writes the answer into the shared
 * currentQuestion and decides whether submit is enabled. Submitting stores the answer, then either
 * lays out the next question or marks the survey complete and opens the completion screen.
 * ConfigurationManager updates are blocked while a question is on screen and unblocked on each
 * exit path handled here.
 */
package edinburgh.dissertation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import edinburgh.dissertation.customviews.LabeledBarView;
import edinburgh.dissertation.customviews.LabeledGridView;
import edinburgh.dissertation.data.CheckboxQuestion;
import edinburgh.dissertation.data.ConfigurationManager;
import edinburgh.dissertation.data.DataManager;
import edinburgh.dissertation.data.GridQuestion;
import edinburgh.dissertation.data.Option;
import edinburgh.dissertation.data.Question;
import edinburgh.dissertation.data.RadioQuestion;
import edinburgh.dissertation.data.ResponseValuePair;
import edinburgh.dissertation.data.SelectionQuestion;
import edinburgh.dissertation.data.SliderQuestion;
import edinburgh.dissertation.data.Survey;
import edinburgh.dissertation.data.TextQuestion;
import edinburgh.dissertation.data.TimeQuestion;
import edinburgh.dissertation.data.TimespanQuestion;

import java.util.ArrayList;

/**
 * Also acts as the click listener for its own leave-confirmation dialog, so onClick below only
 * ever receives that dialog's buttons.
 */
public class SurveyActivity extends Activity implements DialogInterface.OnClickListener {
    private ConfigurationManager configurationManager;
    private DataManager dataManager;
    /**
     * Launching intent, kept so each submitted response can be stored against the survey it came
     * from.
     */
    private Intent intent;
    /**
     * Wall-clock start of this run of the survey, passed with every response and to
     * markSurveyComplete so they can be grouped.
     */
    private long surveyStartTime;
    /**
     * The question now on screen, shared by every control listener. Null means either the survey
     * could not be loaded or the last question has been submitted.
     */
    private Question currentQuestion;
    private TextView questionPrompt;
    private ImageView questionResponseVisual;
    private LinearLayout questionControlsContainer;
    /**
     * Null until onCreateOptionsMenu runs, so nothing may call layoutQuestion before the menu
     * exists.
     */
    private MenuItem submitMenuItem;

    /**
     * Sets up the fixed views and loads the first question, but does not build any answer
     * controls; that waits for the options menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        questionPrompt = (TextView)findViewById(R.id.textview_question_prompt);
        questionPrompt.setTypeface(FontManager.getInstance(this).getTypeFace(FontManager.DeterminedTypeface.QuestionPrompt));
        questionPrompt.setTextSize(FontManager.getInstance(this).getTextSize(FontManager.DeterminedTypeface.QuestionPrompt));
        questionPrompt.setTextColor(FontManager.getInstance(this).getTextColor(FontManager.DeterminedTypeface.QuestionPrompt));
        questionResponseVisual = (ImageView)findViewById(R.id.imageview_question_response_visual);
        questionControlsContainer = (LinearLayout)findViewById(R.id.linearlayout_question_controls);

        intent = getIntent();
        // Taken once here, so the time covers the whole survey and not the current question.
        surveyStartTime = System.currentTimeMillis();
        configurationManager = ConfigurationManager.getInstance(this);
        dataManager = DataManager.getInstance(this);
        final Survey survey = dataManager.getSurvey(intent);
        // With no survey, currentQuestion stays null, and onCreateOptionsMenu shows the error area
        // in place of a question.
        if(survey != null) {
            currentQuestion = dataManager.getQuestion(survey.getID(), survey.getFirstQuestion());
        }
    }

    /**
     * Only the slider is rebuilt, because its bar's width and height are chosen from the current
     * orientation inside layoutQuestion. The other question types keep their existing views.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if(currentQuestion instanceof SliderQuestion) {
            layoutQuestion();
        }
    }

    /**
     * Builds the first question here and not in onCreate, because layoutQuestion enables and
     * disables submitMenuItem, which is only found once the menu is inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_survey, menu);

        submitMenuItem = menu.findItem(R.id.menu_submit);

        if(currentQuestion != null) {
            // Paired with blockUpdates(false) in onBackPressed, onClick and the completion branch
            // of onOptionsItemSelected.
            configurationManager.blockUpdates(true);
            layoutQuestion();
        }
        else {
            // A missing survey hides the question area, shows the error area and disables submit,
            // so no response can be added with a null question.
            findViewById(R.id.linearlayout_question_area).setVisibility(View.GONE);
            findViewById(R.id.linearlayout_survey_error_area).setVisibility(View.VISIBLE);
            submitMenuItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // With no question on screen there is nothing to lose, so the activity is left at once
        // without a dialog.
        if (currentQuestion == null)
        {
            configurationManager.blockUpdates(false);
            super.onBackPressed();
        }
        else {
            // Cancelable is false, so the user must pick yes or no. Both buttons report to this
            // activity's onClick.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder
                .setTitle(R.string.survey_leave_warning_title)
                .setMessage(R.string.survey_leave_warning)
                .setCancelable(false)
                .setNegativeButton(android.R.string.no, this)
                .setPositiveButton(android.R.string.yes, this)
                .create();
            dialogBuilder.show();
        }
    }

    /**
     * The negative button needs no code: the dialog closes and the current question stays as it
     * was.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // Responses already added during this run are dropped before leaving, so a
            // half-finished survey is not kept.
            dataManager.removeIncompleteSurveyResponses();
            configurationManager.blockUpdates(false);
            // Calls the superclass directly, because this class's own onBackPressed would only
            // show the dialog again.
            super.onBackPressed();
        }
    }

    /**
     * Only the submit item is handled. Any other item returns false so the framework can deal with
     * it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if(item.getItemId() == submitMenuItem.getItemId()) {
            // Must run before currentQuestion is replaced below, since it stores the answer held
            // in the question being left.
            dataManager.addResponse(intent, surveyStartTime, currentQuestion);

            // The survey ID is read first, because currentQuestion may become null on the next
            // line and is still needed for the completion intent.
            int surveyID = currentQuestion.getSurveyID();
            currentQuestion = dataManager.getQuestion(surveyID, currentQuestion.getNextQuestion());
            // A null next question ends the survey: it is marked complete with the same start time
            // that its responses carry, and updates are unblocked.
            if(currentQuestion == null) {
                dataManager.markSurveyComplete(surveyStartTime);
                configurationManager.blockUpdates(false);
                Intent completionIntent = new Intent(SurveyActivity.this, SurveyCompleteActivity.class);
                completionIntent.putExtra("SurveyID", surveyID);
                startActivity(completionIntent);
                // Finishing removes this activity from the back stack, so Back from the completion
                // screen does not return to a finished survey.
                finish();
            }
            else {
                layoutQuestion();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Replaces whatever controls the previous question had with new ones for currentQuestion. It
     * needs both currentQuestion and submitMenuItem to be non-null. Submit starts disabled, and
     * each branch or its listeners enable it once an answer exists. Slider and time questions
     * enable it straight away.
     */
    private void layoutQuestion() {
        questionControlsContainer.removeAllViews();
        InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Hides any keyboard left open by a text field from the previous question, since that
        // field has just been removed.
        inputManager.hideSoftInputFromWindow(questionPrompt.getWindowToken(), 0);
        submitMenuItem.setEnabled(false);
        questionPrompt.setText(currentQuestion.getText());
        // An empty visual URL means the question has no image, so the image view is hidden instead
        // of showing a stale bitmap.
        if(!currentQuestion.getVisualUrl().isEmpty()) {
            questionResponseVisual.setImageBitmap(currentQuestion.getVisualBitmap());
            questionResponseVisual.setVisibility(View.VISIBLE);
        }
        else {
            questionResponseVisual.setVisibility(View.GONE);
        }

        // Response styling is read once and shared by every control this question builds.
        Typeface questionTypeface = FontManager.getInstance(this).getTypeFace(FontManager.DeterminedTypeface.QuestionResponse);
        final float questionTextSize = FontManager.getInstance(this).getTextSize(FontManager.DeterminedTypeface.QuestionResponse);
        final int questionTextColor = FontManager.getInstance(this).getTextColor(FontManager.DeterminedTypeface.QuestionResponse);
        if(currentQuestion instanceof CheckboxQuestion) {
            LinearLayout allCheckboxesContainer = new LinearLayout(this);
            allCheckboxesContainer.setOrientation(LinearLayout.VERTICAL);

            // Option images are fixed at 100 dp square, converted to pixels for this screen. For
            // example, at a density of 2.0 they are 200 by 200 pixels.
            int imageDimensionPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageDimensionPx, imageDimensionPx);
            // One LayoutParams object is shared by every option image in this question, so the
            // margin loop below changes all of them at once.
            imageParams.gravity = Gravity.CENTER_HORIZONTAL;

            // Each checkbox carries the option's value as its tag, which the click handler reads
            // back next to the shown text.
            for(final Option o : ((SelectionQuestion) currentQuestion).getOptions()) {
                CheckBox option = new CheckBox(this);
                option.setText(o.getText());
                option.setTag(o.getValue());
                option.setTypeface(questionTypeface);
                option.setTextSize(questionTextSize);
                option.setTextColor(questionTextColor);
                // Custom options are drawn in blue, overriding the response text color set just
                // above.
                if(o.getIsCustom()) {
                    option.setTextColor(Color.BLUE);
                }
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs on every click, checking or unchecking alike. It hands the option's
                        // trimmed text and tagged value to the question, which then decides
                        // through hasResponse whether submit can be used.
                        currentQuestion.setResponseValuePair(new ResponseValuePair(((CheckBox)v).getText().toString().trim(), (String)v.getTag()));
                        submitMenuItem.setEnabled(((SelectionQuestion) currentQuestion).hasResponse());
                    }
                });
                allCheckboxesContainer.addView(option, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                Bitmap bitmap = o.getVisualBitmap();
                if(bitmap != null) {
                    ImageView optionVisual = new ImageView(this);
                    optionVisual.setImageBitmap(bitmap);
                    optionVisual.setScaleType(ImageView.ScaleType.FIT_XY);
                    optionVisual.setLayoutParams(imageParams);
                    allCheckboxesContainer.addView(optionVisual);
                }
            }

            final TextView characterCounter;
            // An "other" free-text entry exists only when the question allows a response length
            // above zero. The counter and the field are then both created, or both left null, so
            // testing either one is enough.
            if(currentQuestion.getMaxResponseLength() > 0) {
                characterCounter = new TextView(this);
            }
            else {
                characterCounter = null;
            }
            final EditText editText;
            if(characterCounter != null) {
                editText = new EditText(this);
            }
            else {
                editText = null;
            }
            if(editText != null) {
                CheckBox other = new CheckBox(this);
                other.setText(R.string.survey_option_other);
                other.setTypeface(questionTypeface);
                other.setTextSize(questionTextSize);
                other.setTextColor(questionTextColor);
                other.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(((CheckBox)v).isChecked()) {
                            // Checking Other passes a pair built from an empty string, copies any
                            // text already typed into the other response, and unlocks the field.
                            // Unchecking clears the other response but keeps the typed text in the
                            // field.
                            currentQuestion.setResponseValuePair(new ResponseValuePair(""));
                            ((SelectionQuestion) currentQuestion).setOtherResponse(editText.getText().toString().trim());
                            editText.setEnabled(true);
                        }
                        else {
                            ((SelectionQuestion) currentQuestion).setOtherResponse("");
                            editText.setEnabled(false);
                        }
                        submitMenuItem.setEnabled(((SelectionQuestion) currentQuestion).hasResponse());
                    }
                });
                allCheckboxesContainer.addView(other, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                characterCounter.setGravity(Gravity.END);
                // The counter starts at zero against the maximum, before anything is typed.
                characterCounter.setText(String.format(getString(R.string.survey_character_counter_format), 0, currentQuestion.getMaxResponseLength()));
                characterCounter.setTypeface(questionTypeface);
                characterCounter.setTextSize(questionTextSize);
                characterCounter.setTextColor(questionTextColor);
                // The length filter stops input at the maximum. For example, with a limit of 50,
                // the 51st character is refused.
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(currentQuestion.getMaxResponseLength()) });
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The count uses trimmed text, so "  hi " shows 2 even though it takes
                        // five characters of the limit.
                        characterCounter.setText(String.format(getString(R.string.survey_character_counter_format), s.toString().trim().length(), currentQuestion.getMaxResponseLength()));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ((SelectionQuestion) currentQuestion).setOtherResponse(s.toString().trim());
                        submitMenuItem.setEnabled(((SelectionQuestion) currentQuestion).hasResponse());
                    }
                });
                editText.setTypeface(questionTypeface);
                editText.setTextSize(questionTextSize);
                editText.setTextColor(questionTextColor);
                // The field stays locked until the Other checkbox is checked.
                editText.setEnabled(false);
                allCheckboxesContainer.addView(characterCounter, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                allCheckboxesContainer.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            int margin = getResources().getDimensionPixelSize(R.dimen.element_margin);
            int childCount = allCheckboxesContainer.getChildCount();
            // Starts at index 1, so the first child has no top margin and every later one, images
            // included, gets element_margin spacing above it.
            for(int i = 1; i < childCount; ++i) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)allCheckboxesContainer.getChildAt(i).getLayoutParams();
                params.topMargin = margin;
                allCheckboxesContainer.getChildAt(i).setLayoutParams(params);
            }

            ScrollView allCheckboxesScrollView = new ScrollView(this);
            allCheckboxesScrollView.addView(allCheckboxesContainer);
            // Wrapped in a scroll view so long option lists stay reachable. The scroll view fills
            // the controls area's height.
            questionControlsContainer.addView(allCheckboxesScrollView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        else if(currentQuestion instanceof RadioQuestion) {
            // Radio options go in one RadioGroup, so picking one unchecks the rest. The group's
            // listener, not the buttons, records the answer.
            RadioGroup optionsGroup = new RadioGroup(this);
            final TextView characterCounter;
            if(currentQuestion.getMaxResponseLength() > 0) {
                characterCounter = new TextView(this);
            }
            else {
                characterCounter = null;
            }
            final EditText editText;
            if(characterCounter != null) {
                editText = new EditText(this);
            }
            else {
                editText = null;
            }

            int imageDimensionPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            // RadioGroup's own LayoutParams type is used, because the margin loop below casts each
            // child's parameters to that type.
            RadioGroup.LayoutParams imageParams = new RadioGroup.LayoutParams(imageDimensionPx, imageDimensionPx);
            imageParams.gravity = Gravity.CENTER_HORIZONTAL;

            for(Option o : ((SelectionQuestion) currentQuestion).getOptions()) {
                RadioButton option = new RadioButton(this);
                option.setText(o.getText());
                option.setTag(o.getValue());
                option.setTypeface(questionTypeface);
                option.setTextSize(questionTextSize);
                option.setTextColor(questionTextColor);
                if(o.getIsCustom()) {
                    option.setTextColor(Color.BLUE);
                }
                optionsGroup.addView(option, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                Bitmap bitmap = o.getVisualBitmap();
                if(bitmap != null) {
                    ImageView optionVisual = new ImageView(this);
                    optionVisual.setImageBitmap(bitmap);
                    optionVisual.setScaleType(ImageView.ScaleType.FIT_XY);
                    optionVisual.setLayoutParams(imageParams);
                    optionsGroup.addView(optionVisual);
                }
            }

            // The Other radio button gets no listener of its own. The group listener recognises it
            // by its label.
            if(editText != null) {
                RadioButton other = new RadioButton(this);
                other.setText(R.string.survey_option_other);
                other.setTypeface(questionTypeface);
                other.setTextSize(questionTextSize);
                other.setTextColor(questionTextColor);
                optionsGroup.addView(other, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                characterCounter.setGravity(Gravity.END);
                characterCounter.setText(String.format(getString(R.string.survey_character_counter_format), 0, currentQuestion.getMaxResponseLength()));
                characterCounter.setTypeface(questionTypeface);
                characterCounter.setTextSize(questionTextSize);
                characterCounter.setTextColor(questionTextColor);
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(currentQuestion.getMaxResponseLength()) });
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        characterCounter.setText(String.format(getString(R.string.survey_character_counter_format), s.toString().trim().length(), currentQuestion.getMaxResponseLength()));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ((SelectionQuestion) currentQuestion).setOtherResponse(s.toString().trim());
                        submitMenuItem.setEnabled(((SelectionQuestion) currentQuestion).hasResponse());
                    }
                });
                editText.setTypeface(questionTypeface);
                editText.setTextSize(questionTextSize);
                editText.setTextColor(questionTextColor);
                // Locked until Other is selected in the group.
                editText.setEnabled(false);
            }

            int margin = getResources().getDimensionPixelSize(R.dimen.element_margin);
            int childCount = optionsGroup.getChildCount();
            for(int i = 1; i < childCount; ++i) {
                // The same one-based spacing as the checkbox list: every child after the first,
                // images included, gets a top margin.
                RadioGroup.LayoutParams params = (RadioGroup.LayoutParams)optionsGroup.getChildAt(i).getLayoutParams();
                params.topMargin = margin;
                optionsGroup.getChildAt(i).setLayoutParams(params);
            }

            optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedID) {
                    // The checked button is found through the activity by ID. This works because
                    // the group is attached to the window before any user selection can happen.
                    String response = ((RadioButton)findViewById(checkedID)).getText().toString().trim();
                    // Other is recognised by its trimmed label, so any option whose text equals
                    // that string also takes this branch when the field exists.
                    if(response.equals(getResources().getString(R.string.survey_option_other)) && editText != null) {
                        currentQuestion.setResponseValuePair(new ResponseValuePair(""));
                        ((SelectionQuestion)currentQuestion).setOtherResponse(editText.getText().toString().trim());
                        editText.setEnabled(true);
                    }
                    else {
                        // A normal option records its text and tagged value, and clears any other
                        // response so the two cannot both count.
                        currentQuestion.setResponseValuePair(new ResponseValuePair(response, (String)findViewById(checkedID).getTag()));
                        ((SelectionQuestion)currentQuestion).setOtherResponse("");
                        if(editText != null) {
                            editText.setEnabled(false);
                        }
                    }
                    submitMenuItem.setEnabled(((SelectionQuestion) currentQuestion).hasResponse());
                }
            });
            // A ScrollView holds a single child, so when the free-text field exists the group,
            // counter and field are first stacked in one vertical layout.
            ScrollView optionScrollView = new ScrollView(this);
            if(editText != null) {
                LinearLayout optionsAndOtherContainer = new LinearLayout(this);
                optionsAndOtherContainer.setOrientation(LinearLayout.VERTICAL);
                optionsAndOtherContainer.addView(optionsGroup, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                optionsAndOtherContainer.addView(characterCounter, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                optionsAndOtherContainer.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                optionScrollView.addView(optionsAndOtherContainer);
            }
            else {
                optionScrollView.addView(optionsGroup);
            }
            questionControlsContainer.addView(optionScrollView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        else if(currentQuestion instanceof TextQuestion) {
            // Text questions always show a counter and a field. The maximum length comes straight
            // from the question without the zero check used by the option types.
            final TextView characterCounter = new TextView(this);
            characterCounter.setGravity(Gravity.END);
            characterCounter.setText(String.format(getString(R.string.survey_character_counter_format), 0, currentQuestion.getMaxResponseLength()));
            characterCounter.setTypeface(questionTypeface);
            characterCounter.setTextSize(questionTextSize);
            characterCounter.setTextColor(questionTextColor);
            EditText editText = new EditText(this);
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(currentQuestion.getMaxResponseLength()) });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    characterCounter.setText(String.format(getString(R.string.survey_character_counter_format), s.toString().trim().length(), currentQuestion.getMaxResponseLength()));
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The stored answer is the trimmed text, so leading and trailing spaces are
                    // never saved.
                    currentQuestion.setResponseValuePair(new ResponseValuePair(s.toString().trim()));
                    // Submit depends on the trimmed answer. Input of only spaces, such as "   ",
                    // leaves it disabled.
                    submitMenuItem.setEnabled(!currentQuestion.getResponseValuePair()[0].response.isEmpty());
                }
            });
            editText.setTypeface(questionTypeface);
            editText.setTextSize(questionTextSize);
            editText.setTextColor(questionTextColor);

            questionControlsContainer.addView(characterCounter, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            questionControlsContainer.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        else if(currentQuestion instanceof GridQuestion) {
            // Options are split into axis labels by their vertical flag, keeping their order on
            // each axis.
            LabeledGridView grid = new LabeledGridView(this);
            grid.setTypeface(questionTypeface);
            grid.setTextSize(questionTextSize);
            grid.setTextColor(questionTextColor);

            ArrayList<String> horizontalLabels = new ArrayList<>();
            ArrayList<String> verticalLabels = new ArrayList<>();
            for(Option o : ((SelectionQuestion)currentQuestion).getOptions()) {
                if(o.isVertical()) {
                    verticalLabels.add(o.getText());
                }
                else {
                    horizontalLabels.add(o.getText());
                }
            }
            String[] buffer = new String[horizontalLabels.size()];
            grid.setHorizontalLabels(horizontalLabels.toArray(buffer));
            buffer = new String[verticalLabels.size()];
            grid.setVerticalLabels(verticalLabels.toArray(buffer));
            // A configured line count above zero wins. Otherwise there is one line per label. For
            // example, a count of 0 with 5 horizontal labels gives 5 lines.
            grid.setHorizontalLines(((GridQuestion)currentQuestion).getHorizontalLines() > 0 ? ((GridQuestion)currentQuestion).getHorizontalLines() : horizontalLabels.size());
            grid.setVerticalLines(((GridQuestion)currentQuestion).getVerticalLines() > 0 ? ((GridQuestion)currentQuestion).getVerticalLines() : verticalLabels.size());
            // The grid's starting position is stored at once, rounded to "h:v", so 2.6 and 1.2
            // become "3:1". Submit still stays disabled until the user moves the selection.
            currentQuestion.setResponseValuePair(new ResponseValuePair(String.format("%d:%d", Math.round(grid.getHorizontalPosition()), Math.round(grid.getVerticalPosition()))));
            grid.addOnGridSelectionChangedListener(new LabeledGridView.OnGridPositionChangedListener() {
                @Override
                public void onGridPositionChanged(float horizontalPosition, float verticalPosition) {
                    // Every move replaces the answer with the new rounded position in the same
                    // "h:v" form and enables submit.
                    currentQuestion.setResponseValuePair(new ResponseValuePair(String.format("%d:%d", Math.round(horizontalPosition), Math.round(verticalPosition))));
                    submitMenuItem.setEnabled(true);
                }
            });
            questionControlsContainer.addView(grid, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        else if(currentQuestion instanceof TimeQuestion) {
            // A new TimePicker shows the current time, and that time is stored right away. Submit
            // is enabled below because a time is always present.
            TimePicker timePicker = new TimePicker(this);
            // Hour and minute are not zero-padded, so 9:05 is stored as "9:5".
            currentQuestion.setResponseValuePair(new ResponseValuePair(String.format("%d:%d", timePicker.getCurrentHour(), timePicker.getCurrentMinute())));
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                    currentQuestion.setResponseValuePair(new ResponseValuePair(String.format("%d:%d", hourOfDay, minute)));
                }
            });
            questionControlsContainer.addView(timePicker, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            submitMenuItem.setEnabled(true);
        }
        else if(currentQuestion instanceof TimespanQuestion) {
            // One column for each enabled time unit, in the enum's declared order. A width of 0
            // with weight 1 gives every column an equal share of the row.
            LinearLayout allPickerContainer = new LinearLayout(this);
            allPickerContainer.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams unitContainerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            LinearLayout.LayoutParams pickerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            for(final TimespanQuestion.TimeUnit unit : TimespanQuestion.TimeUnit.values()) {
                if(((TimespanQuestion)currentQuestion).isUnitEnabled(unit)) {
                    LinearLayout unitContainer = new LinearLayout(this);
                    unitContainer.setOrientation(LinearLayout.VERTICAL);

                    NumberPicker unitPicker = new NumberPicker(this);
                    // Each picker runs from 0 up to the question's maximum for that unit. It
                    // starts at 0, and no answer is stored until a value changes.
                    unitPicker.setMinValue(0);
                    unitPicker.setMaxValue(((TimespanQuestion)currentQuestion).getMaxValueForUnit(unit));
                    unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            ((TimespanQuestion)currentQuestion).setUnit(unit, newVal);
                            if (currentQuestion.getResponseValuePair()[0].response.isEmpty()) {
                                submitMenuItem.setEnabled(false);
                            } else {
                                submitMenuItem.setEnabled(true);
                            }
                        }
                    });
                    unitContainer.addView(unitPicker, pickerTextParams);
                    TextView unitText = new TextView(this);
                    // The label is the enum constant's name as given by its toString.
                    unitText.setText(unit.toString());
                    unitText.setTypeface(questionTypeface);
                    unitText.setTextSize(questionTextSize);
                    unitText.setTextColor(questionTextColor);
                    unitText.setGravity(Gravity.CENTER_HORIZONTAL);
                    unitContainer.addView(unitText, pickerTextParams);
                    allPickerContainer.addView(unitContainer, unitContainerParams);
                }
            }
            questionControlsContainer.addView(allPickerContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        else if(currentQuestion instanceof SliderQuestion) {
            // The indicator shows the bar's position rounded to a whole number.
            final TextView indicator = new TextView(this);
            indicator.setGravity(Gravity.END);
            LabeledBarView bar = new LabeledBarView(this);
            bar.setTypeface(questionTypeface);
            bar.setTextSize(questionTextSize);
            bar.setTextColor(questionTextColor);
            bar.setIsPosNegStyle(((SliderQuestion)currentQuestion).getIsPosNegStyle());
            bar.setCategories(((SliderQuestion)currentQuestion).getCategories());
            Option[] options = ((SliderQuestion)currentQuestion).getOptions();
            // Labels are passed to the bar only when the question has options. Otherwise the bar
            // keeps its own defaults.
            if(options.length > 0) {
                String[] labels = new String[options.length];
                for (int i = 0, n = labels.length; i < n; ++i) {
                    labels[i] = options[i].getText();
                }
                bar.setLabels(labels);
            }
            bar.addOnBarPositionChangedListener(new LabeledBarView.OnBarPositionChangedListener() {
                @Override
                public void onBarPositionChanged(float newPosition) {
                    // The indicator and the stored answer both use the rounded position, so 3.6
                    // shows and saves as "4".
                    indicator.setText(String.format("%d", Math.round(newPosition)));
                    currentQuestion.setResponseValuePair(new ResponseValuePair(Integer.toString(Math.round(newPosition))));
                }
            });
            if(((SliderQuestion)currentQuestion).hasPositiveNegativeGraphics()) {
                bar.setPositiveGraphic(((SliderQuestion) currentQuestion).getPositiveVisualBitmap());
                bar.setNegativeGraphic(((SliderQuestion) currentQuestion).getNegativeVisualBitmap());
            }

            // The starting position is parsed from the value already stored in the question, so
            // that value must be a numeric string. Otherwise Float.parseFloat throws.
            bar.setPosition(Float.parseFloat(currentQuestion.getResponseValuePair()[0].value));
            indicator.setText(String.format("%d", Math.round(bar.getPosition())));
            indicator.setTypeface(questionTypeface);
            indicator.setTextSize(questionTextSize);
            indicator.setTextColor(questionTextColor);

            questionControlsContainer.addView(indicator, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // In portrait the bar fills the height and wraps its width. In landscape it fills the
            // width instead, which is why onConfigurationChanged rebuilds this question.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                questionControlsContainer.addView(bar, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
            else {
                questionControlsContainer.addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            //Since the slider always has a response value, we don't need to check the response here.
            submitMenuItem.setEnabled(true);
        }
    }
}
