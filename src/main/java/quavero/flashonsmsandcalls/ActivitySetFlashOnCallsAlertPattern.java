/*
 * Edits the stored calls flash pattern and repeat count. onCreate fills the repeats field from
 * k22, defaulting to 1. When mode is 1, it turns the millisecond string in k21, defaulting to
 * 1000_1000, into a dash-separated list of seconds for patternEditText. on_ok reads the fields
 * back, stores either the parsed pattern or an on_off pair under k21 and the repeat count under
 * k22, then finishes. This class reads preferences, mode and the edit text fields but never
 * assigns preferences or mode, relying on NotificationPatternTestActivity for them.
 */
package quavero.flashonsmsandcalls;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;

import java.text.NumberFormat;
import java.util.Locale;

public class ActivitySetFlashOnCallsAlertPattern extends NotificationPatternTestActivity {


    /**
     * Builds the info text ending in a clickable more-details link; a click shows a help alert
     * with the text before the link plus the detailed calls info.
     */
    private void showPatternInfo(TextView patternTextView) {
        String info = getString(R.string.notification_pattern_info);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(info);
        spannableStringBuilder.append(" ").append(getString(R.string.the_repeat_pattern_while_ringing)).append(" ");
        final int start = spannableStringBuilder.length();
        // fullInfo is captured before the link label is appended, so the alert repeats the intro
        // without the "more details..." wording.
        final String fullInfo = spannableStringBuilder.toString();

        spannableStringBuilder.append(getString(R.string.more_details)).append("...");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                showAlert(getString(R.string.help), fullInfo + " " + ActivitySetFlashOnCallsAlertPattern.this.getString(R.string.calls_pattern_detailed_info));
            }
        };
        // The span runs from start to the current end, covering the link label and its ellipsis.
        spannableStringBuilder.setSpan(clickableSpan, start, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        patternTextView.setText(spannableStringBuilder);
        patternTextView.setMovementMethod(LinkMovementMethod.getInstance());

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.calls_alert_pattern);
        repeatsEditText = findViewById(R.id.repeat_edit_txt);
        // Concatenating with "" turns the stored int into text, so 3 becomes "3".
        String r = preferences.getInt("k22", 1) + "";
        repeatsEditText.setText(r);
        TextInputLayout textInputLayout = findViewById(R.id.repeats_layout);
        textInputLayout.setHint(R.string.repeats_in_test);


        if (mode == 1)//pattern
        {
            TextView patternTextView = findViewById(R.id.pattern_txt);
            showPatternInfo(patternTextView);
            String p = preferences.getString("k21", "1000_1000");

            // "500_1500" splits into 500 and 1500; each is divided by 1000f to give 0.5 and 1.5,
            // shown as "0.5-1.5".
            String[] splitPattern = p.split("_");
            float pattern[] = new float[splitPattern.length];
            StringBuilder stringBuilderTotalTime = new StringBuilder();

            // Locale.ENGLISH forces a dot as the decimal separator whatever the device language;
            // the default number format keeps up to three fraction digits, so 1234 ms shows as
            // 1.234.
            NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
            for (int i = 0; i < splitPattern.length; i++) {
                try {
                    pattern[i] = Long.parseLong(splitPattern[i]) / 1000f;
                    stringBuilderTotalTime.append(format.format(pattern[i]));
                    if (i < splitPattern.length - 1)//not last
                    {
                        stringBuilderTotalTime.append("-");
                    }
                } catch (Exception ex) {
                    // Any unparsable part clears the whole text instead of showing a partial
                    // pattern, so the field ends up empty.
                    stringBuilderTotalTime = new StringBuilder();
                    break;
                }

            }

            patternEditText.setText(stringBuilderTotalTime);
        }
    }

    public void on_ok(View view) {
        Long onP = null, offP = null;
        // A true result returns before anything is saved or the screen is closed.
        if (validateRequiredFields(false)) {
            return;
        }
        String s;
        int r;
        // A null on or off field selects the single-pattern branch; otherwise the two periods are
        // stored as "on_off", so 300 and 700 give "300_700".
        if (onEditText == null || offEditText == null)//pattern
        {
            if (patternEditText != null) {
                s = parsePattern();
                // A null from parsePattern returns without saving or finishing.
                if (s == null) {
                    return;
                }
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("k21", s);
                editor.apply();
            }
        } else//on off periods
        {

            onP = parseOnPeriod();
            if (onP == null) {
                return;
            }
            offP = parseOffPeriod();
            if (offP == null) {
                return;
            }
            s = onP + "_" + offP;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("k21", s);
            editor.apply();

        }
        // The repeat count is saved after the pattern; a non-numeric entry is ignored, so the old
        // k22 value stays while the new k21 value remains saved.
        try {
            r = Integer.parseInt(repeatsEditText.getText().toString().trim());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("k22", r);
            editor.apply();
        } catch (Exception ignored) {

        }


        // Runs even when the repeat count could not be parsed.
        finish();
    }

    public void on_test(View view) {

        startTest();
    }


}
