/*
 * Shows a fixed privacy policy text, left-aligned, in a single TextView. The text is a Java string
 * literal rather than a string resource, so it is the same in every device language.
 */
package quavero.flashonsmsandcalls;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityPrivacyPolicyOnly extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_only);
        TextView textView = findViewById(R.id.privacy_or_terms_textView15);
        // Gravity.LEFT sets left alignment whatever the layout declares; ActivityTermsOnly reuses
        // this layout without this call.
        textView.setGravity(Gravity.LEFT);
        textView.setText("BY INSTALLING OR USING THIS APP, YOU AGREE TO THIS PRIVACY POLICY.\n" +
                "This version does not collect information.\n" +
                "\n" +
                "Changes to this privacy policy:\n" +
                "We may change this privacy policy from time to time. " +
                "You can read the full privacy policy of this app and any changes to this privacy policy at\n" +
                "https://apps.example/flash-on-calls-privacy-policy\n\n");
    }


}
