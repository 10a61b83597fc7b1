/*
 * Shows the licenses text in a screen that borrows the privacy-policy layout, filling its single
 * text view with the licenses_details string when the activity is created.
 */
package quavero.flashonsmsandcalls;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityLicensesDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the privacy layout; only the text differs.
        setContentView(R.layout.activity_privacy_policy_only);
        TextView textView = findViewById(R.id.privacy_or_terms_textView15);
        textView.setText(R.string.licenses_details);
    }
}
