/*
 * Builds the about screen. It fills the licenses text and labels the version as the version string
 * resource, ": ", and the installed package's versionName. Three click handlers open the licenses,
 * privacy policy and terms screens, each by starting a new activity with an explicit Intent.
 */
package quavero.flashonsmsandcalls;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.licenses_txt)).setText(R.string.licenses);
        TextView versionTextView =  findViewById(R.id.version_text_view);
        String text =getResources().getString(R.string.version)+": ";
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        // If the package lookup throws, the stack trace goes to standard error and the label keeps
        // only the resource text followed by ": ".
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        String versionName = packageInfo.versionName;
            // A null versionName leaves the label as that prefix alone instead of appending the
            // text "null".
            if (versionName != null) {
                text += versionName ;
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

        versionTextView.setText(text);
    }

    /**
     * Public, returns void and takes a single View, which is the form a layout onClick attribute
     * requires.
     */
    public void on_licenses(View view) {
        Intent intent = new Intent(this, ActivityLicensesDetails.class);
        startActivity(intent);
    }

    public void on_privacy(View view) {
        Intent intent=new Intent(this,ActivityPrivacyPolicyOnly.class);
        startActivity(intent);
    }

    public void on_terms(View view) {
        Intent intent=new Intent(this,ActivityTermsOnly.class);
        startActivity(intent);
    }



}
