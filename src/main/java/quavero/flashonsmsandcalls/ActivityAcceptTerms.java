/*
 * Gates the app behind a one-time terms screen. A boolean preference under k19, defaulting to
 * true, decides the path. When it is true, the layout shows a sentence whose terms part and
 * privacy policy part are each underlined, tinted and clickable, and each opens its own screen.
 * When it is false, the activity jumps straight to ActivityMain and finishes. on_start_app writes
 * false under that key before moving on, so later launches skip the screen.
 */
package quavero.flashonsmsandcalls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class ActivityAcceptTerms extends AppCompatActivity {

    /**
     * Assigned in onCreate and read again by on_start_app, which therefore relies on onCreate
     * having run first.
     */
    SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key reads as true, so a first launch with no stored value shows the terms.
        if(preferences.getBoolean("k19", true)) {
            setContentView(R.layout.activity_accept_terms);
            TextView textView = findViewById(R.id.textView7);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(getString(R.string.by_using_app)).append(" ");
            // start and end bracket only the terms text. For example, if the prefix plus its space
            // is 20 characters and the terms text is 5, the spans cover 20 to 25, leaving the
            // spaces around it unstyled.
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append(getString(R.string.terms));
            int end = spannableStringBuilder.length();
            spannableStringBuilder.append(" ").append(getString(R.string.and)).append(" ");
            try {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either boundary out of the span,
                // so the words appended after end stay plain.
                spannableStringBuilder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Color.rgb(170, 255, 255) is a light cyan tint, matched by the second link below.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.rgb(170, 255, 255)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent intent = new Intent(ActivityAcceptTerms.this, ActivityTermsOnly.class);
                        startActivity(intent);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            } catch (Exception ignored) {

            }
            // The same index variables are reused for the privacy policy text; the period is
            // appended after end, so it stays unstyled.
            start = spannableStringBuilder.length();
            spannableStringBuilder.append(getString(R.string.privacy_policy_only));
            end = spannableStringBuilder.length();

            spannableStringBuilder.append(".");
            try {
                spannableStringBuilder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.rgb(170, 255, 255)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent intent = new Intent(ActivityAcceptTerms.this, ActivityPrivacyPolicyOnly.class);
                        startActivity(intent);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } catch (Exception ignored) {

            }
            textView.setText(spannableStringBuilder);
            // LinkMovementMethod lets the ClickableSpans receive taps; without it they are drawn
            // but do nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }else {
            // Terms already accepted: go straight to the main screen and finish, so Back does not
            // return here.
            Intent intent=new Intent(this, ActivityMain.class);
            startActivity(intent);
            finish();
        }

    }

    public void on_start_app(View view) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("k19",false);// no need to ask again
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read already sees false.
        editor.apply();
        Intent intent=new Intent(this, ActivityMain.class);
        startActivity(intent);
        // finish removes this screen, so Back from ActivityMain does not show the terms again.
        finish();
    }
}
