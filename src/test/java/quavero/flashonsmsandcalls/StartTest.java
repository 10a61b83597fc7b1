/*
 * Walks the first-run path. The application creates three notification channels and sets night
 * mode from preference k16. ActivityAcceptTerms links to the terms and privacy screens, and its
 * start button records acceptance in k19 and moves on to ActivityMain. A later launch of
 * ActivityAcceptTerms forwards straight to ActivityMain.
 */
package quavero.flashonsmsandcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTermsThenStartOpensMainAndLaterLaunchesGoStraightThere() {
        Context context = ApplicationProvider.getApplicationContext();
        // The application's onCreate has already run once with default preferences, which gives
        // three channels and MODE_NIGHT_NO.
        assertTrue(context instanceof AppBuildNotificationChannels);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        assertEquals(3, notificationManager.getNotificationChannels().size());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Follow-system rather than night: Robolectric would recreate other tests' activities.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("k16", 2).commit();
        ((AppBuildNotificationChannels) context).onCreate();
        // Rerunning onCreate after storing 2 under k16 applies the preference, and 2 gives
        // MODE_NIGHT_FOLLOW_SYSTEM.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        ActivityAcceptTerms terms = Robolectric.buildActivity(ActivityAcceptTerms.class).setup().get();
        TextView text = terms.findViewById(R.id.textView7);
        // The terms text holds two clickable spans in text order. The first opens
        // ActivityTermsOnly and the second ActivityPrivacyPolicyOnly.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(text);
        assertEquals(ActivityPrivacyPolicyOnly.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        links[0].onClick(text);
        assertEquals(ActivityTermsOnly.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());

        // Starting stores false under k19, starts ActivityMain and finishes the terms screen.
        terms.findViewById(R.id.start_app_button).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("k19", true));
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(terms.isFinishing());
        // Building the main screen from the sent intent checks that it sets up without error.
        Robolectric.buildActivity(ActivityMain.class, next).setup();

        // Only create() is needed: with k19 now false, the terms screen forwards to ActivityMain
        // and is already finishing once create returns.
        ActivityController<ActivityAcceptTerms> again = Robolectric.buildActivity(ActivityAcceptTerms.class).create();
        assertEquals(ActivityMain.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.get().isFinishing());
    }
}
