/*
 * Binds six on/off switches to boolean preferences under keys k23 to k28. Each switch is first set
 * from its stored value, which defaults to false, and then gets a listener that writes every later
 * change back under the same key. The three notes_ switches use k26, k28 and k27, and the three
 * calls_ switches use k25, k24 and k23. Nothing else is read or written, so this screen only
 * stores the flags for other code to use.
 */
package quavero.flashonsmsandcalls;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class ActivityAdvancedSettings extends AppCompatActivity {


    /**
     * Assigned in onCreate before any listener is attached, and read by each listener when its
     * switch is toggled.
     */
    SharedPreferences preferences;
    PreferenceKeys preferenceKeys = new PreferenceKeys();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advanced_settings);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        CompoundButton modeSwitch;
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

        // The two locals are reused for every switch; each listener is a new object, so
        // reassigning the variable does not change listeners already attached.
        modeSwitch = findViewById(R.id.notes_ringer_mode_switch);
        // setChecked runs before the listener is attached, so loading the saved state does not
        // trigger a write back.
        modeSwitch.setChecked(preferences.getBoolean("k26", false));
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = preferences.edit();
                // b is the new checked state; apply updates memory at once and writes to disk
                // asynchronously.
                editor.putBoolean("k26", b);
                editor.apply();
            }
        };
        modeSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        // This notes_ switch maps to k28, so the note keys do not follow layout order: ringer is
        // k26, vibration k28, silent k27.
        modeSwitch = findViewById(R.id.notes_vibration_mode_switch);
        modeSwitch.setChecked(preferences.getBoolean("k28", false));
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("k28", b);
                editor.apply();
            }
        };
        modeSwitch.setOnCheckedChangeListener(onCheckedChangeListener);


        // The silent switch for notes uses k27, between the ringer and vibration keys.
        modeSwitch = findViewById(R.id.notes_silent_mode_switch);
        modeSwitch.setChecked(preferences.getBoolean("k27", false));
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("k27", b);
                editor.apply();
            }
        };
        modeSwitch.setOnCheckedChangeListener(onCheckedChangeListener);


        // The calls_ switches count down: ringer k25, vibration k24, silent k23.
        modeSwitch = findViewById(R.id.calls_ringer_mode_switch);
        modeSwitch.setChecked(preferences.getBoolean("k25", false));
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("k25", b);
                editor.apply();
            }
        };
        modeSwitch.setOnCheckedChangeListener(onCheckedChangeListener);


        // Same pattern as above, with key k24 for the calls vibration switch.
        modeSwitch = findViewById(R.id.calls_vibration_mode_switch);
        modeSwitch.setChecked(preferences.getBoolean("k24", false));
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("k24", b);
                editor.apply();
            }
        };
        modeSwitch.setOnCheckedChangeListener(onCheckedChangeListener);


        // Last binding; with k23 every key from k23 to k28 is covered once.
        modeSwitch = findViewById(R.id.calls_silent_mode_switch);
        modeSwitch.setChecked(preferences.getBoolean("k23", false));
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("k23", b);
                editor.apply();
            }
        };
        modeSwitch.setOnCheckedChangeListener(onCheckedChangeListener);


    }


}
