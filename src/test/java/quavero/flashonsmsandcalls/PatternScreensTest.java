/*
 * Tests the two pattern editors. ActivitySetFlashOnCallsAlertPattern saves a call pattern under
 * k21 and its repeats under k22. ActivitySetNotificationFlashAlertPattern either saves the default
 * notification pattern under k12 and k13 or returns a per-app pattern to its caller in a result
 * intent. Entries are typed in seconds and stored as underscore-separated milliseconds, so 0.5 and
 * 1 become "500_1000"; with k17 at 1 the screens show one dash-separated pattern field instead of
 * separate on and off fields. An invalid entry sets the matching string resource as the field's
 * error, leaves the screen open and saves nothing, and the test button blinks the torch until stop
 * is pressed or the screen pauses.
 */
package quavero.flashonsmsandcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PatternScreensTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetStatics();
    }

    /**
     * Replaces the whole text of the field at once; the last check of the error test shows the
     * screen still rewrites text set this way.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity activity, int id) {
        // Returns null while the field has no error set.
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void callsPatternFromOnOffFieldsOrOnePatternField() {
        ActivitySetFlashOnCallsAlertPattern screen = Robolectric.buildActivity(ActivitySetFlashOnCallsAlertPattern.class).setup().get();
        // With k17 unset, the screen shows the on and off fields and has no pattern field.
        assertNull(screen.findViewById(R.id.pattern_edit_text));
        type(screen, R.id.on_edit_text, "0.5");
        type(screen, R.id.off_edit_text, "1");
        type(screen, R.id.repeat_edit_txt, "4");
        screen.findViewById(R.id.ok_button).performClick();
        // 0.5 s on and 1 s off are stored as "500_1000", and the repeat count 4 is stored
        // separately under k22.
        assertEquals("500_1000", prefs.getString("k21", null));
        assertEquals(4, prefs.getInt("k22", 0));
        // A valid save finishes the screen.
        assertTrue(screen.isFinishing());

        prefs.edit().putInt("k17", 1).commit();
        screen = Robolectric.buildActivity(ActivitySetFlashOnCallsAlertPattern.class).setup().get();
        assertNull(screen.findViewById(R.id.on_edit_text));
        // The pattern field is filled from the saved k21 value, with milliseconds turned back into
        // seconds: "500_1000" becomes "0.5-1".
        assertEquals("0.5-1", ((EditText) screen.findViewById(R.id.pattern_edit_text)).getText().toString());
        type(screen, R.id.pattern_edit_text, "0.3-0.2-0.3-0.2");
        screen.findViewById(R.id.ok_button).performClick();
        // Each dash-separated value becomes one underscore-separated millisecond value, so
        // "0.3-0.2-0.3-0.2" becomes "300_200_300_200".
        assertEquals("300_200_300_200", prefs.getString("k21", null));
    }

    @Test
    public void faultyEntriesAreShownOnTheFieldAndNothingIsSaved() {
        ActivitySetFlashOnCallsAlertPattern screen = Robolectric.buildActivity(ActivitySetFlashOnCallsAlertPattern.class).setup().get();
        // Each row holds the on text, the off text and the name of the error resource expected on
        // the on field: empty, too small, and not a number.
        String[][] onOff = {{"", "1", "please_enter_all_requstes_fields"}, {"0.01", "1", "invalid_small_value_edit_text_error"}, {"x", "1", "invalid_value2"}};
        for (String[] entry : onOff) {
            type(screen, R.id.on_edit_text, entry[0]);
            type(screen, R.id.off_edit_text, entry[1]);
            screen.findViewById(R.id.ok_button).performClick();
            // getIdentifier turns the resource name into its id, so the rows can list plain names.
            int message = screen.getResources().getIdentifier(entry[2], "string", screen.getPackageName());
            assertEquals(screen.getString(message), error(screen, R.id.on_edit_text).toString());
            assertFalse(screen.isFinishing());
        }

        prefs.edit().putInt("k17", 1).commit();
        screen = Robolectric.buildActivity(ActivitySetFlashOnCallsAlertPattern.class).setup().get();
        // Each row holds a pattern and its expected error: empty, an odd number of values, a value
        // too small, and a value that does not parse.
        String[][] patterns = {{"", "please_enter_all_requstes_fields"}, {"1-1-1", "incomplete_pattern"},
                {"1-0.01", "all_values_must_be_greater_5"}, {"1.2.3-1", "invalid_value2"}};
        for (String[] entry : patterns) {
            type(screen, R.id.pattern_edit_text, entry[0]);
            screen.findViewById(R.id.ok_button).performClick();
            int message = screen.getResources().getIdentifier(entry[1], "string", screen.getPackageName());
            assertEquals(entry[0], screen.getString(message), error(screen, R.id.pattern_edit_text).toString());
        }
        assertFalse(screen.isFinishing());
        // None of the rejected entries was saved.
        assertFalse(prefs.contains("k21"));
        // Letters never reach the pattern field, and doubled separators are folded.
        type(screen, R.id.pattern_edit_text, "-1a--2..5");
        // The leading dash and the letter are dropped, and "--" and ".." are each reduced to one
        // character.
        assertEquals("1-2.5", ((EditText) screen.findViewById(R.id.pattern_edit_text)).getText().toString());
    }

    @Test
    public void testButtonBlinksThePatternUntilStopOrLeavingTheScreen() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        TestSupport.addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK);
        ActivityController<ActivitySetFlashOnCallsAlertPattern> controller = Robolectric.buildActivity(ActivitySetFlashOnCallsAlertPattern.class).setup();
        ActivitySetFlashOnCallsAlertPattern screen = controller.get();
        View test = screen.findViewById(R.id.test_button);
        View stop = screen.findViewById(R.id.stop_button);
        type(screen, R.id.on_edit_text, "0.2");
        type(screen, R.id.off_edit_text, "0.2");
        // 0.2 s on and 0.2 s off with 50 repeats plays for about 20 s, so blinking is still
        // running when stop is pressed.
        type(screen, R.id.repeat_edit_txt, "50");

        test.performClick();
        assertTrue(stop.isEnabled());
        // While blinking, test is disabled and stop is enabled, so a second run cannot start on
        // top of the first.
        assertFalse(test.isEnabled());
        // Waiting for on, then off, then on again shows that the torch blinks rather than staying
        // on.
        TestSupport.waitUntil(() -> shadowOf(cameras).getTorchMode("0"));
        TestSupport.waitUntil(() -> !shadowOf(cameras).getTorchMode("0"));
        TestSupport.waitUntil(() -> shadowOf(cameras).getTorchMode("0"));
        stop.performClick();
        // Idling runs the main-looper work queued by stop before the torch and the buttons are
        // checked.
        shadowOf(screen.getMainLooper()).idle();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(stop.isEnabled());
        assertTrue(test.isEnabled());

        test.performClick();
        TestSupport.waitUntil(() -> shadowOf(cameras).getTorchMode("0"));
        // Pausing the screen ends blinking by itself, with no stop click.
        controller.pause();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertTrue(test.isEnabled());
    }

    @Test
    public void defaultNotificationPatternIsSavedWithRequiredRepeats() {
        Intent intent = new Intent(app, ActivitySetNotificationFlashAlertPattern.class)
                .putExtra("n_type", "d").putExtra("pattern", "1500_500").putExtra("repeats", 2);
        prefs.edit().putInt("k17", 1).commit();
        ActivitySetNotificationFlashAlertPattern screen = Robolectric.buildActivity(ActivitySetNotificationFlashAlertPattern.class, intent).setup().get();
        // The intent's "1500_500" is shown in seconds as "1.5-0.5" because k17 selects the single
        // pattern field.
        assertEquals("1.5-0.5", ((EditText) screen.findViewById(R.id.pattern_edit_text)).getText().toString());
        assertEquals("2", ((EditText) screen.findViewById(R.id.repeat_edit_txt)).getText().toString());
        // The use-default button is hidden when the default pattern itself is being edited.
        assertEquals(View.GONE, screen.findViewById(R.id.use_default_btn).getVisibility());

        // An empty repeat count and a negative one are each rejected on the repeat field.
        for (String[] entry : new String[][]{{"", "please_enter_all_requstes_fields"}, {"-1", "invalid_value2"}}) {
            type(screen, R.id.repeat_edit_txt, entry[0]);
            screen.findViewById(R.id.ok_button).performClick();
            int message = screen.getResources().getIdentifier(entry[1], "string", screen.getPackageName());
            assertEquals(screen.getString(message), error(screen, R.id.repeat_edit_txt).toString());
        }
        // Neither rejected entry was saved.
        assertFalse(prefs.contains("k12"));

        type(screen, R.id.pattern_edit_text, "0.25-0.75");
        type(screen, R.id.repeat_edit_txt, "0");
        screen.findViewById(R.id.ok_button).performClick();
        assertEquals("250_750", prefs.getString("k12", null));
        // A repeat count of 0 is accepted, while -1 was rejected; -1 as the fallback tells 0 apart
        // from a missing key.
        assertEquals(0, prefs.getInt("k13", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appPatternIsReturnedToTheCallerOrTheDefaultIsChosen() {
        Intent intent = new Intent(app, ActivitySetNotificationFlashAlertPattern.class)
                .putExtra("n_type", "app").putExtra("pkg", "com.chat").putExtra("name", "Chat");
        ActivitySetNotificationFlashAlertPattern screen = Robolectric.buildActivity(ActivitySetNotificationFlashAlertPattern.class, intent).setup().get();
        type(screen, R.id.on_edit_text, "0.5");
        type(screen, R.id.off_edit_text, "1");
        type(screen, R.id.repeat_edit_txt, "2");
        screen.findViewById(R.id.ok_button).performClick();
        // For n_type "app" the result goes back to the caller in an intent instead of into
        // preferences.
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("com.chat", result.getStringExtra("pkg"));
        assertEquals("500_1000", result.getStringExtra("pattern"));
        // -2 as the fallback keeps a missing extra apart from the -1 that use-default returns.
        assertEquals(2, result.getIntExtra("repeats", -2));
        // Saving an app pattern leaves the default pattern k12 untouched.
        assertFalse(prefs.contains("k12"));

        screen = Robolectric.buildActivity(ActivitySetNotificationFlashAlertPattern.class, intent).setup().get();
        View useDefault = screen.findViewById(R.id.use_default_btn);
        assertEquals(View.VISIBLE, useDefault.getVisibility());
        // Use-default returns "d" with repeats -1 for the package and closes the screen.
        useDefault.performClick();
        result = shadowOf(screen).getResultIntent();
        assertEquals("d", result.getStringExtra("pattern"));
        assertEquals(-1, result.getIntExtra("repeats", -2));
        assertTrue(screen.isFinishing());
    }
}
