/*
 * Static helpers for flash patterns and app state. They convert patterns between long arrays and
 * underscore-joined strings, turn a pattern into a two-colour spanned description, convert dp to
 * pixels, pick the night mode from "k16" and start services. They also keep a purchase marker in
 * "k14": a random value from a fixed preset list when the purchase state is FULL, and a random
 * value outside that list otherwise, so isFullVersion can test list membership when billing
 * reports UNKNOWN. blinkRunning is a process-wide flag that FlashBlinkService sets on start and
 * clears on stop.
 */
package quavero.flashonsmsandcalls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.appcompat.app.AppCompatDelegate;

import app.selection.AppInfo;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FlashUtils {
    /**
     * Atomic so the service's start and stop can flip it while any thread reads it.
     */
    final static AtomicBoolean blinkRunning = new AtomicBoolean(false);

    /**
     * Returns null when there is no "_" or any part is not a long; "500_250" gives [500, 250], and
     * "1000_" gives [1000] because split drops trailing empty parts.
     */
    static long[] parseLongs(String pattern) {
        if (pattern.contains("_")) {
            try {
                String[] separatorPattern = pattern.split("_");
                long[] longPattern = new long[separatorPattern.length];
                for (int idx = 0; idx < separatorPattern.length; idx++) {
                    longPattern[idx] = Long.parseLong(separatorPattern[idx]);
                }
                return longPattern;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel, so 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5; results below 1, such as 0 dp, become 1.
        int px = (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5);
        if (px < 1) {
            px = 1;
        }
        return px;
    }

    static int[] getPresetValues() {
        // A new array on each call; all 14 values lie within the 0–99 range that randomValue draws
        // from.
        return new int[]{6, 11, 20, 24, 33, 35, 42, 48, 55, 57, 73, 80, 84, 85};
    }

    static void markPresetSeen(SharedPreferences preferences, PreferenceKeys preferenceKeys) {
        SharedPreferences.Editor editor = preferences.edit();
        // apply() writes in the background, so the change may not be on disk when this returns.
        editor.putBoolean("k30", true);
        editor.apply();
    }

    // The purchase state is stored as a value from the preset list (full) or a value outside it
    static void saveRandomValue(SharedPreferences preferences, PreferenceKeys preferenceKeys, BillingManager.PurchaseState purchaseState) {
        SharedPreferences.Editor editor = preferences.edit();
        if (purchaseState == BillingManager.PurchaseState.FULL) {
            editor.putInt("k14", randomPreset());
        } else {
            editor.putInt("k14", randomValue());
        }
        editor.apply();
    }

    static String joinPattern(long[] incomingPatternsList) {
        if (incomingPatternsList == null) {
            // "d" has no "_", so parseLongs("d") returns null and a null pattern survives the
            // round trip; [500, 250] gives "500_250" and an empty array gives "".
            return "d";
        } else {
            StringBuilder tempPattern = new StringBuilder("");
            for (int idx = 0; idx < incomingPatternsList.length; idx++) {
                tempPattern.append(incomingPatternsList[idx]);
                if (idx < (incomingPatternsList.length - 1)) {
                    tempPattern.append("_");
                }
            }
            return tempPattern.toString();
        }
    }

    static SpannableStringBuilder buildDescription(Context context, String heading, String body) {
        int headingColor = context.getColor(R.color.textColor);
        int bodyColor = context.getColor(R.color.subtitleTextColor);
        // The heading is never bold on this path.
        return buildStyledText(heading, body, headingColor, bodyColor, false);
    }

    static void applyNightMode(SharedPreferences preferences, PreferenceKeys preferenceKeys) {
        // 1 selects dark, 2 follows the system, and any other value, including the default 0,
        // selects light.
        int mode = preferences.getInt("k16", 0);
        switch (mode) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }

    /**
     * Both conditions are required. Repeats of -1 with a pattern present is not treated as
     * default.
     */
    static boolean isDefaultPattern(AppInfo patternInfo) {
        return (patternInfo.getRepeats() == -1 && patternInfo.getPattern() == null);
    }

    static void startServiceSafely(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception ignored) {
            // Plain startService throws when the app is not allowed to start background services,
            // so the fallback asks for a foreground service instead.
            context.startForegroundService(intent);
        }
    }

    /**
     * A linear scan of the preset list; the result is boxed and never null.
     */
    static Boolean isPresetValue(int value) {
        for (int presetOn : getPresetValues()) {
            if (presetOn == value) {
                return true;
            }
        }
        return false;
    }

    static boolean isFullVersion(BillingManager mBillingManager, SharedPreferences preferences, PreferenceKeys preferenceKeys) {
        BillingManager.PurchaseState state = mBillingManager.getState();
        // Only an UNKNOWN billing state falls back to the stored marker; any other state decides
        // by itself.
        if (state == BillingManager.PurchaseState.UNKNOWN) {
            return isStoredPresetValue(preferences, preferenceKeys);
        }
        return state == BillingManager.PurchaseState.FULL;
    }

    static boolean isInstalledBeforeCutoff(Context context, SharedPreferences preferences, PreferenceKeys preferenceKeys) {
        // A true "k29" skips the install-time check.
        if (preferences.getBoolean("k29", false)) {
            return true;
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        boolean foundInstall = false;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            Calendar cal = Calendar.getInstance();
            // set() keeps the current hour, minute, second and millisecond, so the cutoff instant
            // depends on the time this runs; a failed package lookup returns false.
            cal.set(2021, Calendar.APRIL, 15);
            foundInstall = packageInfo.firstInstallTime < cal.getTimeInMillis();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return foundInstall;
    }

    static int randomValue() {
        Random random = new Random();
        // Up to ten draws from 0 to 99, each hitting a preset with chance 14/100; only if all ten
        // hit does it return -20, which is outside the list.
        for (int idx = 0; idx < 10; idx++) {
            int min = 0, max = 99;
            int value = random.nextInt((max - min) + 1) + min;
            if (!isPresetValue(value)) {
                return value;
            }
        }
        return -20;
    }

    /**
     * The app's pattern takes precedence over patternList, which must be non-null when it is null
     * and the pattern is not default. Milliseconds become seconds, e.g. 1500 shows as 1.5. Two
     * entries read as on/off, and any other count as a dash-joined list.
     */
    static SpannableStringBuilder describePattern(Context context, AppInfo patternInfo, long[] patternList, NumberFormat numberFormatter) {

        StringBuilder info = new StringBuilder();

        float[] timing;

        if (isDefaultPattern(patternInfo)) {
            info.append(context.getString(R.string.default_pattern));
            return buildDescription(context, patternInfo.getAppName(), info.toString());
        } else if (patternInfo.getPattern() == null) {
            // Reached only when the app has no pattern but repeats is not -1, so patternList must
            // be non-null here.
            timing = new float[patternList.length];
            for (int idx = 0; idx < timing.length; idx++)
                timing[idx] = patternList[idx] / 1000f;
        } else {
            timing = new float[patternInfo.getPattern().length];
            for (int idx = 0; idx < timing.length; idx++)
                timing[idx] = patternInfo.getPattern()[idx] / 1000f;
        }

        // Timings of 1.5 and 0.5 fill the on and off slots, while three or more, such as 0.5, 0.25
        // and 0.5, are dash-joined; the exact text depends on numberFormatter and the string
        // resources.
        if (timing.length == 2) {
            info.append(context.getString(R.string.on_period));
            info.append(" ").append(numberFormatter.format(timing[0]));
            info.append(context.getString(R.string.s_));
            info.append(" ").append(context.getString(R.string.off));
            info.append(" ").append(numberFormatter.format(timing[1]));
            info.append(context.getString(R.string.s_));
            info.append(" ").append(context.getString(R.string.repeats));
            info.append(" ").append(patternInfo.getRepeats());
        } else {
            info.append(context.getString(R.string.pattern));
            info.append(" ");
            for (int j = 0; j < timing.length; j++) {
                info.append(numberFormatter.format(timing[j]));
                if (j < (timing.length - 1)) {
                    info.append("-");
                }
            }
            info.append(context.getString(R.string.s_));
            info.append(" ").append(context.getString(R.string.repeats));
            info.append(" ").append(patternInfo.getRepeats());
        }
        return buildDescription(context, patternInfo.getAppName(), info.toString());
    }

    static SpannableStringBuilder buildStyledText(String heading, String body, int headingColor, int bodyColor, boolean boldHeading) {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(heading);
        // The heading length is taken before appending, so the body colour span starts at the "\n"
        // and runs to the end.
        int end = spannableStringBuilder.length();
        if (boldHeading) {
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spannableStringBuilder.setSpan(new ForegroundColorSpan(headingColor), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append("\n").append(body);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(bodyColor), end, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableStringBuilder;
    }

    static int randomPreset() {
        int[] presets = getPresetValues();
        Random random = new Random();
        // The drawn index always falls within the array, so the result is one of the presets and
        // passes isPresetValue.
        int value = random.nextInt(presets.length - 1);
        int safeValue = presets[0];
        try {
            safeValue = presets[value];
        } catch (Exception ignored) {
        }
        return safeValue;
    }

    static boolean isStoredPresetValue(SharedPreferences preferences, PreferenceKeys preferenceKeys) {
        // An absent key reads as -20, which is not a preset, so a missing marker never counts as
        // the full version.
        return isPresetValue(preferences.getInt("k14", -20));
    }
}
