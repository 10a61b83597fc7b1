/*
 * Lets the user enter a torch flash pattern and a repeat count and runs it as a live test.
 * onCreate reads the saved mode and removes either the on/off period inputs or the dash-separated
 * pattern input, setting the matching EditText fields to null so later code can tell the mode by
 * null checks. startTest validates the fields, turns the input into an underscore-separated string
 * of milliseconds, stops other flashing, and hands the string to a TorchAlertService in test mode.
 * onResume registers a local receiver for shake and test-finished broadcasts, and onPause stops
 * any running test and unregisters it, so leaving the screen ends a test.
 */
package quavero.flashonsmsandcalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.Objects;

/**
 * Base activity for entering a flash pattern (either on/off periods or a
 * dash separated pattern) with a repeat count, and for testing it.
 */
public abstract class NotificationPatternTestActivity extends AppCompatActivity {

    // switch for between the two modes
    int mode;
    // receives shake and test finished broadcasts
    BroadcastReceiver shakeReceiver;
    // flashes the pattern under test
    private TorchAlertService flashController;
    Button stopButton, testButton;
    /**
     * After onCreate, onEditText and offEditText are null in pattern mode and patternEditText is
     * null in on/off mode. repeatsEditText is not assigned in this class, so a subclass must set
     * it before parseRepeats runs, because that method dereferences it without a null check.
     */
    EditText patternEditText, onEditText, offEditText, repeatsEditText;
    SharedPreferences preferences;
    LinearLayout rootLayout;
    LocalBroadcastManager localBroadcastManager;
    final PreferenceKeys preferenceKeys = new PreferenceKeys();

    /**
     * Bundle key under which onSaveInstanceState stores testRunning and onCreate reads it back.
     */
    final String testActiveKey = "test_service_active";
    /**
     * True between enterTestMode and exitTestMode; stopTest acts only while it is set.
     */
    boolean testRunning = false;

    /**
     * Locks the current orientation so a rotation does not recreate the activity during a test,
     * since recreation passes through onPause, which stops the test. The screen is kept on while
     * the torch flashes.
     */
    private void enterTestMode() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        testRunning = true;
        stopButton.setEnabled(true);
        testButton.setEnabled(false);
    }

    /**
     * Undoes every step of enterTestMode; called from stopTest and when the receiver gets a
     * broadcast other than a shake.
     */
    private void exitTestMode() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        testRunning = false;
        stopButton.setEnabled(false);
        testButton.setEnabled(true);
    }

    // the pattern editor filters keyboard input, only numbers, '.', and '-' are enabled
    private void addPatternWatcher() {
        // Rewrites the text after each edit: it drops disallowed characters, strips leading
        // dashes, and collapses runs of dashes or dots. For example, "-1..5--2" becomes "1.5-2".
        patternEditText.addTextChangedListener(new TextWatcher() {
            final StringBuilder filtered = new StringBuilder();
            final String allowedChars = "1234567890.-";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean changed;
                String text = s.toString();
                char[] chars = text.toCharArray();
                changed = false;
                // The builder is kept across calls, so it is emptied before each pass.
                filtered.delete(0, filtered.length());
                for (char c : chars) {
                    if (allowedChars.contains((c + ""))) {
                        filtered.append(c);
                    } else {
                        changed = true;
                    }
                }

                // When nothing was filtered out, the raw string is kept for the steps below.
                if (changed) {
                    text = filtered.toString();
                }

                // A pattern may not begin with a dash; a lone "-" becomes empty.
                while (text.startsWith("-")) {
                    if (text.length() > 1) {
                        text = text.substring(1);
                    } else {
                        text = "";
                    }
                    changed = true;
                }
                // Loops because replace handles non-overlapping pairs left to right: "1---2"
                // becomes "1--2" and then "1-2".
                while (text.contains("--")) {
                    text = text.replace("--", "-");
                    changed = true;
                }

                while (text.contains("..")) {
                    text = text.replace("..", ".");
                    changed = true;
                }

                // The listener is removed while rewriting so clear and append do not re-enter
                // afterTextChanged. The old cursor is clamped to the new text length, which may be
                // shorter.
                if (changed) {
                    int cursor = patternEditText.getSelectionStart();
                    patternEditText.removeTextChangedListener(this);
                    s.clear();
                    s.append(text);
                    patternEditText.setSelection(Math.min(text.length(), cursor));
                    patternEditText.addTextChangedListener(this);
                }
            }
        });
    }

    /**
     * Does nothing when no test is running, so onPause and the stop button can both call it.
     */
    private void stopTest() {
        if (!testRunning)
            return;
        flashController.clearAndStop();
        exitTestMode();
    }

    // children should call this to check for empty fields
    protected boolean validateRequiredFields(final boolean validateRepeatFields) {
        // Returns true when any field has an error, not when all are valid. Fields that are null
        // in the current mode are skipped. Each empty field gets an error, but focus goes only to
        // the first one in the order on, off, pattern, repeats.
        boolean hasErrors = false;
        if (onEditText != null && onEditText.getText().toString().trim().isEmpty()) {
            onEditText.setError(getString(R.string.please_enter_all_requstes_fields));
            onEditText.requestFocus();
            hasErrors = true;
        }
        if (offEditText != null && offEditText.getText().toString().trim().isEmpty()) {
            offEditText.setError(getString(R.string.please_enter_all_requstes_fields));
            if (!hasErrors)
                offEditText.requestFocus();
            hasErrors = true;
        }
        if (patternEditText != null && patternEditText.getText().toString().trim().isEmpty()) {
            patternEditText.setError(getString(R.string.please_enter_all_requstes_fields));
            if (!hasErrors)
                patternEditText.requestFocus();
            hasErrors = true;
        }
        if (validateRepeatFields) {
            if(repeatsEditText != null && repeatsEditText.getText().toString().trim().isEmpty()){
                repeatsEditText.setError(getString(R.string.please_enter_all_requstes_fields));
                if (!hasErrors)
                    repeatsEditText.requestFocus();
                hasErrors = true;
            }
        }
        return hasErrors;
    }

    /**
     * Reads the off period in seconds and returns it in milliseconds, truncated toward zero;
     * "0.25" gives 250. A value below 0.05 s, or text that does not parse, sets an error on the
     * field and returns null.
     */
    protected Long parseOffPeriod() {
        try {
            float seconds = Float.parseFloat(offEditText.getText().toString().trim());
            if (seconds < .05) {
                offEditText.setError(getString(R.string.invalid_small_value_edit_text_error));
                offEditText.requestFocus();
                return null;
            } else {
                return (long)(seconds * 1000);
            }
        } catch (NumberFormatException e) {
            offEditText.setError(getString(R.string.invalid_value2));
            offEditText.requestFocus();
        }
        return null;
    }

    /**
     * Same rules as parseOffPeriod, applied to the on period field.
     */
    protected Long parseOnPeriod() {
        try {
            float seconds = Float.parseFloat(onEditText.getText().toString().trim());
            if (seconds < .05) {
                onEditText.setError(getString(R.string.invalid_small_value_edit_text_error));
                onEditText.requestFocus();
                return null;
            } else {
                return (long)(seconds * 1000);
            }
        } catch (NumberFormatException e) {
            onEditText.setError(getString(R.string.invalid_value2));
            onEditText.requestFocus();
        }
        return null;
    }

    /**
     * Needs an even number of dash-separated values, at least two, each at least 0.05 s. It
     * returns the milliseconds joined by underscores, so "0.5-1-0.25-1" gives "500_1000_250_1000",
     * or sets an error and returns null.
     */
    protected String parsePattern() {
        // String.split drops trailing empty strings, so "1-2-" yields two values and passes the
        // count check.
        String[] values = patternEditText.getText().toString().trim().split("-");
        if (values.length < 2 || values.length % 2 != 0) {
            patternEditText.setError(getString(R.string.incomplete_pattern));
            patternEditText.requestFocus();
            return null;
        }else{
            long[] millis = new long[values.length];
            for (int timeIndex = 0; timeIndex < values.length; timeIndex++) {
                try {
                    float seconds = Float.parseFloat(values[timeIndex].trim());
                    if (seconds < .05) {
                        patternEditText.setError(getString(R.string.all_values_must_be_greater_5));
                        patternEditText.requestFocus();
                        return null;
                    } else {
                        millis[timeIndex] = (long)(seconds * 1000);
                    }
                } catch (NumberFormatException e) {
                    patternEditText.setError(getString(R.string.invalid_value2));
                    patternEditText.requestFocus();
                    return null;
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < millis.length; i++){
                sb.append(millis[i]);
                if (i < millis.length - 1)//to avoid adding the separator to the last value
                    sb.append("_");
            }
            return sb.toString();
        }
    }

    /**
     * Accepts any whole number from zero up; a negative or unparsable value sets an error and
     * returns null.
     */
    protected Integer parseRepeats() {
        int repeats;
        try {
            repeats = Integer.parseInt(repeatsEditText.getText().toString().trim());
            if (repeats >= 0) {
                return repeats;
           } else {
                repeatsEditText.setError(getString(R.string.invalid_value2));
                repeatsEditText.requestFocus();
                return null;
            }
        } catch (NumberFormatException e) {
            repeatsEditText.setError(getString(R.string.invalid_value2));
            repeatsEditText.requestFocus();
            return null;
        }
    }

    /**
     * Returns the "repeats" int extra as text. A missing extra reads as -1, so an absent or
     * negative value gives null.
     */
    protected String getRepeatsExtra(Intent intent){
        int reps = intent.getIntExtra("repeats", -1);
        if (reps >= 0){
            return Integer.toString(reps);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_notification_alert_pattern);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Mode 1 selects the dash pattern input; any other stored value, including the default 0,
        // selects on/off periods.
        mode = preferences.getInt("k17", 0);
        flashController = new TorchAlertService(this);
        flashController.setTestMode();

        rootLayout = findViewById(R.id.linear_layout);
        onEditText = findViewById(R.id.on_edit_text);
        TextView onTxt = findViewById(R.id.t2);
        TextView offTxt = findViewById(R.id.t3);
        offEditText = findViewById(R.id.off_edit_text);
        patternEditText = findViewById(R.id.pattern_edit_text);
        TextView patternTxt = findViewById(R.id.pattern_txt);
        //remove unused layouts
        if (mode == 1) {//pattern mode
            // Views are removed and their fields set to null, so validateRequiredFields and
            // startTest can pick the mode by null checks.
            rootLayout.removeView(findViewById(R.id.on_layout));
            onEditText = null;
            rootLayout.removeView(findViewById(R.id.off_layout));
            offEditText = null;
            addPatternWatcher();
            // hide on and off period labels, use pattern behavior
            rootLayout.removeView(onTxt);
            rootLayout.removeView(offTxt);
        } else {//on and off periods mode
            rootLayout.removeView(findViewById(R.id.pattern_layout));
            patternEditText = null;
            rootLayout.removeView(patternTxt);
        }
        testButton = findViewById(R.id.test_button);
        stopButton = findViewById(R.id.stop_button);

        // After recreation, restores testRunning and the matching button states.
        if (savedInstanceState != null){
            testRunning = savedInstanceState.getBoolean(testActiveKey, false);
            testButton.setEnabled(!testRunning);
            stopButton.setEnabled(testRunning);
        }
    }

    @Override
    public void onPause() {
        // localBroadcastManager is non-null here because onResume always runs before onPause and
        // assigns it.
        if (testRunning) {
            stopTest();
        }
        // stop receiving shake and test finished broadcasts
        localBroadcastManager.unregisterReceiver(shakeReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        stopButton.setEnabled(testRunning);
        // The receiver is created once and reused across resumes. A shake only clears and stops
        // the flash controller; the only other action in the filter, testFinished, leaves test
        // mode.
        if (shakeReceiver == null) {
            shakeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("ACTION_SHAKE_DETECTED".equals(intent.getAction())) {
                        flashController.clearAndStop();
                    }else{
                        exitTestMode();
                    }
                }
            };
        }
        if(localBroadcastManager == null)
            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Registered on every resume and unregistered on every pause, so broadcasts are handled
        // only while the activity is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SHAKE_DETECTED");
        filter.addAction("testFinished");
        localBroadcastManager.registerReceiver(shakeReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(testActiveKey, testRunning);
    }

    public void on_cancel(View view) {
        finish();
    }

    public void on_stop_test(View view) {
        stopTest();
    }

    /**
     * Shows a dialog with only an OK button. When both title and message are null, nothing is
     * shown.
     */
    protected void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.smallCornerRadiusDialog1);
        if(title == null && message == null){
            return;
        }
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null)
            builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    protected void startTest() {
        // Returns early without starting when any field is empty or fails to parse; the parse
        // methods have already set the field error.
        if(validateRequiredFields(true)){
            return;
        }

        String pattern;
        if (onEditText != null && offEditText != null) {
            // on and off periods test mode
            Long onPeriod = parseOnPeriod();
            if(onPeriod == null)
                return;
            Long offPeriod = parseOffPeriod();
            if(offPeriod == null)
                return;
            // On/off mode sends a two-value pattern in milliseconds; on 0.5 and off 1 give
            // "500_1000".
            pattern = onPeriod + "_" + offPeriod;
        } else if (patternEditText != null) {
            // pattern test mode
            pattern = parsePattern();
        } else {
            // Neither input exists, so there is nothing to test.
            return;
        }

        if(pattern == null)
            return;

        Integer repeats = parseRepeats();
        if(repeats == null)
            return;

        // Stops other flashing first, using the same pair of calls as
        // ReceiverStopFlashingForAllTypes.
        AppNotificationListenerService.shutdownManager();
        ServiceRegisterReceiver.Companion.stop();
        flashController.startFlashAlert(pattern, repeats, null, null);
        enterTestMode();
    }
}
