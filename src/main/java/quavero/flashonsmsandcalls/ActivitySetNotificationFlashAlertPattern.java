/*
 * Edits a flash pattern either as the notification default or for one app, depending on the
 * launching intent. onCreate reads the n_type, pkg and name extras. For "app" with a package it
 * shows a use-default button and a heading naming the app; for "d" it shows a default heading;
 * when mode is 1 it turns the pattern extra from milliseconds into seconds. on_ok validates the
 * input and parses the repeats and then the pattern or the on/off pair. For "d" it stores both
 * under k12 and k13; otherwise it hands them back through returnResult when a package is known. It
 * then finishes.
 */
package quavero.flashonsmsandcalls;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.NumberFormat;
import java.util.Locale;

public class ActivitySetNotificationFlashAlertPattern extends NotificationPatternTestActivity {


    /**
     * Set from the n_type extra in onCreate; the value "d" makes on_ok write preferences instead
     * of returning a result.
     */
    String notificationType;

    /**
     * Taken from the pkg extra and sent back unchanged under pkg in the result intent.
     */
    String packageName;

    /**
     * Converts the millisecond pattern extra into a dash-separated seconds string, or returns null
     * when the extra is missing or malformed.
     */
    private String readPatternExtra(Intent intent) {
        String p = intent.getStringExtra("pattern");
        String result;
        if (p != null) {
            String[] splitPattern = p.split("_");

            // Only an even number of parts, at least two, is accepted; "200_300_400" has three
            // parts and yields null.
            if (splitPattern.length >= 2)
                if (splitPattern.length % 2 == 0) {
                    try {
                        StringBuilder stringBuilderTotalTime = new StringBuilder();
                        NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
                        // At most two fraction digits, so 1234 ms shows as 1.23 and 1500 ms as
                        // 1.5.
                        format.setMaximumFractionDigits(2);

                        for (String value : splitPattern) {
                            float seconds = ((Long.parseLong(value)) / 1000F);

                            if (stringBuilderTotalTime.length() == 0) {//no item yet
                                stringBuilderTotalTime.append(format.format(seconds));
                            } else {
                                stringBuilderTotalTime.append("-").append(format.format(seconds));
                            }

                        }

                        result = stringBuilderTotalTime.toString();
                    } catch (Exception ex) {
                        // Any non-numeric part discards the whole extra rather than returning a
                        // partial string.
                        result = null;
                    }
                } else {
                    result = null;
                }
            else {
                result = null;
            }

        } else {
            result = null;
        }

        return result;
    }


    /**
     * Unlike the calls screen, the alert text is read again from resources on each click, and the
     * intro has no repeat-while-ringing sentence.
     */
    private void showPatternInfo(TextView patternTextView) {
        String info = getString(R.string.notification_pattern_info);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(info);
        spannableStringBuilder.append(" ");
        int start = spannableStringBuilder.length();
        spannableStringBuilder.append(getString(R.string.more_details)).append("...");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                showAlert(getString(R.string.help), ActivitySetNotificationFlashAlertPattern.this.getString(R.string.notification_pattern_info) + " " + ActivitySetNotificationFlashAlertPattern.this.getString(R.string.pattern_detailed_info));
            }
        };
        spannableStringBuilder.setSpan(clickableSpan, start, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        patternTextView.setText(spannableStringBuilder);
        patternTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Only sets RESULT_OK with pkg, pattern and repeats extras; each caller calls finish itself
     * afterwards.
     */
    private void returnResult(String packageName, int r, String result) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("pkg", packageName);
        returnIntent.putExtra("pattern", result);
        returnIntent.putExtra("repeats", r);
        setResult(Activity.RESULT_OK, returnIntent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notifications_alert_pattern);
        repeatsEditText = findViewById(R.id.repeat_edit_txt);
        Intent intent = getIntent();
        final String appName;
        notificationType = intent.getStringExtra("n_type");//app or d (default) or null
        packageName = intent.getStringExtra("pkg");// may be null
        appName = intent.getStringExtra("name");// may be null
        // The button appears only for "app" with a non-null package; with a null or any other
        // type, neither branch runs and the layout's intro text stays as it is.
        if ("app".equals(notificationType) && packageName != null) {
            Button button = findViewById(R.id.use_default_btn);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns pattern "d" and repeats -1 instead of parsed values, then closes the
                    // screen.
                    returnResult(packageName, -1, "d");
                    finish();
                }
            });
            if (appName != null) {

                TextView intro = findViewById(R.id.t1);
                String heading = getString(R.string.set_pattern_for_app) + " \"" + appName + "\"\n";
                String body = getString(R.string.enterd_values_should_en);
                // The heading uses the app name in quotes, e.g. a name Mail gives the heading
                // text, a space, then "Mail" and a newline; the last argument is true here and
                // false in the default branch.
                SpannableStringBuilder spannableStringBuilder = FlashUtils.buildStyledText(heading, body, getColor(R.color.textColor), getColor(R.color.redColor), true);

                intro.setText(spannableStringBuilder);
            }

        } else if ("d".equals(notificationType)) {
            TextView intro = findViewById(R.id.t1);
            String heading = getString(R.string.this_pattern_used_as_default) + "\n";
            String body = getString(R.string.enterd_values_should_en);
            SpannableStringBuilder spannableStringBuilder = FlashUtils.buildStyledText(heading, body, getColor(R.color.textColor), getColor(R.color.redColor), false);
            intro.setText(spannableStringBuilder);

        }

        if (mode == 1)//pattern
        {
            TextView patternTextView = findViewById(R.id.pattern_txt);
            showPatternInfo(patternTextView);
            // A null from readPatternExtra leaves the field unchanged, so a malformed extra never
            // overwrites it.
            String p = readPatternExtra(intent);
            if (p != null)
                patternEditText.setText(p);

        }
        // The same rule holds for repeats: a null return leaves the field as it is.
        String r = getRepeatsExtra(intent);
        if (r != null)
            repeatsEditText.setText(r);


    }


    public void on_ok(final View view) {
        Long onP, offP;
        // A true result returns at once; this screen passes true where the calls screen passes
        // false.
        if (validateRequiredFields(true)) {
            return;
        }
        // Repeats are parsed before the pattern, so a bad count stops on_ok before anything is
        // stored or returned.
        Integer r = parseRepeats();
        if (r == null) {
            return;
        }

        String s;
        if (onEditText == null || offEditText == null)//pattern
        {
            if (patternEditText != null) {
                s = parsePattern();

                if (s == null) {
                    return;
                }
                // The "d" type writes pattern and repeats together under k12 and k13; otherwise a
                // result is returned only when a package is known.
                if (notificationType != null && notificationType.equals("d")) {//default
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("k12", s);
                    editor.putInt("k13", r);
                    editor.apply();

                } else if (packageName != null) {
                    returnResult(packageName, r, s);
                }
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
            // On 250 and off 750 give "250_750", the same underscore format that readPatternExtra
            // splits.
            s = onP + "_" + offP;
            if (notificationType != null && notificationType.equals("d")) {//default
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("k12", s);
                editor.putInt("k13", r);
                editor.apply();
            } else if (packageName != null) {
                // With neither the "d" type nor a package, nothing is stored or returned, yet the
                // screen still finishes below.
                returnResult(packageName, r, s);
            }


        }

        // Reached on every path that passed parsing, including the one where nothing was saved or
        // returned.
        finish();
    }


    public void on_test(View view) {
        startTest();

    }

}
