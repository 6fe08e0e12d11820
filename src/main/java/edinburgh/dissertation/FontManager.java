/*
 * Supplies the typeface, text size and colour for each of three screen text roles, reading the
 * choices from the configuration manager. Configured typefaces are loaded from files whose paths
 * the data manager resolves, and the fallbacks come from the app's assets. Both kinds share one
 * map keyed by name, so each typeface is loaded once for the life of the process. A single shared
 * instance holds the application context.
 */
package edinburgh.dissertation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import edinburgh.dissertation.data.ConfigurationManager;
import edinburgh.dissertation.data.DataManager;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static FontManager instance;

    private final Context context;
    private final Map<String, Typeface> typefaceMap;

    public enum DeterminedTypeface {
        MainMenuButton, QuestionPrompt, QuestionResponse
    }

    private FontManager(Context context) {
        // The application context is kept rather than the caller's, so this long-lived singleton
        // does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.typefaceMap = new HashMap<>();
    }

    public static FontManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FontManager.class) {
                // The second check, made under the lock, ensures that two threads which both saw
                // null create only one instance.
                if (instance == null) {
                    instance = new FontManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Asset paths and configured names share typefaceMap, so a configured name equal to an asset
     * path returns whichever typeface was loaded first.
     */
    private Typeface getBuiltInTypeface(String assetPath) {
        if (!typefaceMap.containsKey(assetPath)) {
            typefaceMap.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
        }
        return typefaceMap.get(assetPath);
    }

    /**
     * The data manager turns the configured name into a file path only on first use, and later
     * calls are served from the map.
     */
    private Typeface getTypeface(String typefaceSource) {
        if (!typefaceMap.containsKey(typefaceSource)) {
            typefaceMap.put(typefaceSource,
                    Typeface.createFromFile(
                            DataManager.getInstance(context).getTypefacePath(typefaceSource)));
        }
        return typefaceMap.get(typefaceSource);
    }

    public Typeface getTypeFace(DeterminedTypeface determinedTypeface) {
        Typeface result = null;
        switch (determinedTypeface) {
            case MainMenuButton:
                String mainMenuButtonTypeface =
                        ConfigurationManager.getInstance(context).getMainMenuButtonTypeface();
                // An empty configured name means no custom typeface, so the bundled default below
                // is used.
                if (!mainMenuButtonTypeface.isEmpty()) {
                    result = getTypeface(mainMenuButtonTypeface);
                }
                // The fallback also applies when a name was configured but the lookup yielded
                // null.
                if (result == null) result = getBuiltInTypeface("CREAMPUF4.ttf");
                break;
            case QuestionPrompt:
                String questionPromptTypeface =
                        ConfigurationManager.getInstance(context).getQuestionPromptTypeface();
                if (!questionPromptTypeface.isEmpty()) {
                    result = getTypeface(questionPromptTypeface);
                }
                if (result == null) result = getBuiltInTypeface("Kenzo_Regular.otf");
                break;
            case QuestionResponse:
                String questionResponseTypeface =
                        ConfigurationManager.getInstance(context).getQuestionResponseTypeface();
                if (!questionResponseTypeface.isEmpty()) {
                    result = getTypeface(questionResponseTypeface);
                }
                if (result == null) result = getBuiltInTypeface("Kenzo_Regular.otf");
                break;
        }

        return result;
    }

    public float getTextSize(DeterminedTypeface determinedTypeface) {
        float result;
        switch (determinedTypeface) {
            case MainMenuButton:
                result = ConfigurationManager.getInstance(context).getMainMenuButtonTextSize();
                break;
            case QuestionPrompt:
                result = ConfigurationManager.getInstance(context).getQuestionPromptTextSize();
                break;
            case QuestionResponse:
                result = ConfigurationManager.getInstance(context).getQuestionResponseTextSize();
                break;
            default:
                // Applies only to a constant without its own case, and reads the font_body
                // dimension resource.
                result = context.getResources().getDimension(R.dimen.font_body);
        }
        return result;
    }

    public int getTextColor(DeterminedTypeface determinedTypeface) {
        int result;
        switch (determinedTypeface) {
            case MainMenuButton:
                result = ConfigurationManager.getInstance(context).getMainMenuButtonTextColor();
                break;
            case QuestionPrompt:
                result = ConfigurationManager.getInstance(context).getQuestionPromptTextColor();
                break;
            case QuestionResponse:
                result = ConfigurationManager.getInstance(context).getQuestionResponseTextColor();
                break;
            default:
                result = Color.BLACK;
        }
        return result;
    }
}
