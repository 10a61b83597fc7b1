/*
 * Checks two settings screens. Each of the six ringer-mode switches on ActivityAdvancedSettings
 * writes its own boolean preference, and a new instance shows it checked again. ActivityAbout
 * shows the version and licences text and opens the licences, privacy and terms screens with their
 * texts. Every screen is built fresh with Robolectric.buildActivity(...).setup().
 */
package quavero.flashonsmsandcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void eachRingerModeSwitchStoresItsOwnKeyAndShowsItAgain() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // switches[i] pairs with keys[i]. The calls and notes groups list their modes in different
        // orders, so the pairing is fixed by index.
        int[] switches = {R.id.calls_silent_mode_switch, R.id.calls_vibration_mode_switch, R.id.calls_ringer_mode_switch,
                R.id.notes_ringer_mode_switch, R.id.notes_silent_mode_switch, R.id.notes_vibration_mode_switch};
        String[] keys = {"k23", "k24", "k25", "k26", "k27", "k28"};
        for (int i = 0; i < switches.length; i++) {
            // Preferences persist across loop rounds. After switch i is clicked, keys 0 through i
            // are true and the rest still false: at i = 2, k23 to k25 are true and k26 to k28
            // false.
            ActivityAdvancedSettings screen = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup().get();
            screen.findViewById(switches[i]).performClick();
            for (int j = 0; j < keys.length; j++) {
                assertEquals(keys[j], j <= i, prefs.getBoolean(keys[j], false));
            }
            // A new instance must read the stored value back and show the switch checked.
            screen = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup().get();
            assertTrue(((CompoundButton) screen.findViewById(switches[i])).isChecked());
        }
        ActivityAdvancedSettings screen = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup().get();
        // A second click turns k23 back to false, so each switch stores both states.
        screen.findViewById(R.id.calls_silent_mode_switch).performClick();
        assertFalse(prefs.getBoolean("k23", true));
    }

    @Test
    public void aboutShowsVersionAndLicencesAndOpensItsThreeScreens() {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        // The version text is the version string, a colon, a space and 3.0.
        assertEquals(app.getString(R.string.version) + ": 3.0", ((TextView) about.findViewById(R.id.version_text_view)).getText().toString());
        assertEquals(app.getString(R.string.licenses), ((TextView) about.findViewById(R.id.licenses_txt)).getText().toString());
        int[] buttons = {R.id.licenses_button, R.id.privacy_button, R.id.terms_button};
        Class<?>[] screens = {ActivityLicensesDetails.class, ActivityPrivacyPolicyOnly.class, ActivityTermsOnly.class};
        // A 0 marks the privacy screen. Its text is checked for the phrase PRIVACY POLICY instead
        // of against a string resource.
        int[] texts = {R.string.licenses_details, 0, R.string.terms_details};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // asSubclass lets buildActivity take the Class<?> entry. Each screen starts from the
            // intent that the About button sent.
            TextView text = Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup().get()
                    .findViewById(R.id.privacy_or_terms_textView15);
            if (texts[i] != 0) {
                assertEquals(app.getString(texts[i]), text.getText().toString());
            } else {
                assertTrue(text.getText().toString().contains("PRIVACY POLICY"));
            }
        }
    }
}
