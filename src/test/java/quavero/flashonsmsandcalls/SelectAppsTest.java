/*
 * Drives the app-selection screen in Robolectric against five installed packages, covering
 * listing, sorting, search, hiding system apps, toggling apps across the All and Enabled tabs,
 * per-app flash patterns and saving. Each test opens ActivitySelectEnabledApps through open(),
 * which waits for the All tab's list to get rows. The tab fragments are then reached through the
 * activity's references, and their RecyclerViews through list() and row(). Work the screen posts
 * for later is waited for with waitFor, which also advances Robolectric's clock. Statics are
 * cleared before and after each test so that purchases and the billing manager from one test do
 * not reach the next.
 */
package quavero.flashonsmsandcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.selection.AppInfo;
import app.selection.AppsListFragment;

@RunWith(RobolectricTestRunner.class)
public class SelectAppsTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Read after taps and saves to check what the screen stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps statics between tests, so purchases and the billing manager singleton
        // are cleared before any screen reads them.
        TestSupport.resetStatics();
        // The labels test a case-insensitive sort, because lowercase "alpha" must still come
        // before "Beta". Camera is the only system app, so hiding system apps removes exactly that
        // one.
        TestSupport.install(app, "com.beta", "Beta", false);
        TestSupport.install(app, "com.alpha", "alpha", false);
        TestSupport.install(app, "com.camera", "Camera", true);
        TestSupport.install(app, "com.calendar", "Calendar", false);
        TestSupport.install(app, "com.podcast", "Podcast", false);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared again so that a purchase added here, as in the full-version test, does not reach
        // later tests.
        TestSupport.resetStatics();
    }

    /** Runs the main looper and Robolectric's clock (layout frames) until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each round idles the looper twice. waitUntil's idle() runs what is due now, and idleFor
        // moves the clock on 20 ms so that delayed posts and layout frames also run. waitUntil
        // gives up after 1000 rounds.
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private ActivitySelectEnabledApps open() throws InterruptedException {
        // setup() drives create, start and resume, but the list may still be empty afterwards. The
        // wait ends once the All tab's fragment reference exists and its RecyclerView has at least
        // one row.
        ActivitySelectEnabledApps screen = Robolectric.buildActivity(ActivitySelectEnabledApps.class).setup().get();
        waitFor(() -> screen.getAllAppsFragmentRef() != null && allTab(screen).getRecyclerView().getChildCount() > 0);
        return screen;
    }

    private static SelectEnabledAppsFragment allTab(ActivitySelectEnabledApps screen) {
        // Valid only after open(), which waited for this reference to be set.
        return screen.getAllAppsFragmentRef().get();
    }

    private static AppsListFragment enabledTab(ActivitySelectEnabledApps screen) throws InterruptedException {
        ((ViewPager2) screen.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        waitFor(() -> screen.getSelectedAppsFragmentRef() != null && screen.getSelectedAppsFragmentRef().get() != null);
        return screen.getSelectedAppsFragmentRef().get();
    }

    private static List<String> names(List<AppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (AppInfo app : apps) {
            names.add(app.getAppName());
        }
        return names;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) throws InterruptedException {
        // A RecyclerView only has holders for rows that are laid out, so this waits until the row
        // at this adapter position is bound.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static RecyclerView list(androidx.fragment.app.Fragment tab) {
        // Both tabs' layouts use listView1 for their RecyclerView.
        return tab.requireView().findViewById(R.id.listView1);
    }

    @Test
    public void appsAreListedSortedSearchableAndSystemAppsCanBeHidden() throws Exception {
        ActivitySelectEnabledApps screen = open();
        SelectEnabledAppsFragment all = allTab(screen);
        // The list is sorted by label without regard to case, so "alpha" comes before "Beta".
        assertEquals(List.of("alpha", "Beta", "Calendar", "Camera", "Podcast"), names(all.getAdapter().getApps()));

        EditText search = all.requireView().findViewById(R.id.search_editText);
        // Search is a case-insensitive substring match on the label. "ca" keeps Calendar and
        // Camera, and also Podcast, which has "ca" in the middle.
        search.setText("ca");
        assertEquals(List.of("Calendar", "Camera", "Podcast"), names(all.getAdapter().getApps()));
        // Clearing the search restores all five apps before the system-app check.
        search.setText("");

        Toolbar toolbar = all.requireView().findViewById(R.id.bottom_toolbar);
        // System apps start shown. The menu action turns them off, which drops Camera and stores
        // false under k18.
        assertTrue(toolbar.getMenu().findItem(R.id.action_show_system_apps).isChecked());
        toolbar.getMenu().performIdentifierAction(R.id.action_show_system_apps, 0);
        assertEquals(List.of("alpha", "Beta", "Calendar", "Podcast"), names(all.getAdapter().getApps()));
        assertFalse(prefs.getBoolean("k18", true));

        // A new screen reads k18 back, so Camera stays hidden and the menu item starts unchecked.
        // Toggling again brings the count back to five.
        all = allTab(open());
        assertEquals(List.of("alpha", "Beta", "Calendar", "Podcast"), names(all.getAdapter().getApps()));
        toolbar = all.requireView().findViewById(R.id.bottom_toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_show_system_apps).isChecked());
        toolbar.getMenu().performIdentifierAction(R.id.action_show_system_apps, 0);
        assertEquals(5, all.getAdapter().getApps().size());
    }

    @Test
    public void rowTapsSelectAllAndDisableAllKeepBothTabsInStep() throws Exception {
        ActivitySelectEnabledApps screen = open();
        SelectEnabledAppsFragment all = allTab(screen);
        // Position 1 is Beta in the sorted list. Every app starts enabled, so one tap turns its
        // switch off.
        RecyclerView.ViewHolder beta = row(list(all), 1);
        beta.itemView.performClick();
        assertFalse(((SwitchCompat) beta.itemView.findViewById(R.id.apps_list_switch)).isChecked());

        AppsListFragment enabled = enabledTab(screen);
        assertEquals(List.of("alpha", "Calendar", "Camera", "Podcast"), names(enabled.getAdapter().getApps()));
        // Tapping alpha on the Enabled tab removes it there and also marks alpha, at index 0,
        // disabled in the All tab's adapter.
        row(list(enabled), 0).itemView.performClick();
        assertEquals(List.of("Calendar", "Camera", "Podcast"), names(enabled.getAdapter().getApps()));
        assertFalse(all.getAdapter().getApps().get(0).getEnabled());

        Button disableAll = enabled.requireView().findViewById(R.id.select_all_button1);
        // While apps are listed, the Enabled tab's button reads disable_all. Clicking it empties
        // that tab and disables every app in the All tab.
        assertEquals(app.getString(R.string.disable_all), disableAll.getText().toString());
        disableAll.performClick();
        assertTrue(enabled.getAdapter().getApps().isEmpty());
        for (AppInfo info : all.getAdapter().getApps()) {
            assertFalse(info.getEnabled());
        }

        // The All tab's button with the same id re-enables all five apps, which then reappear on
        // the Enabled tab.
        all.requireView().findViewById(R.id.select_all_button1).performClick();
        assertEquals(5, enabled.getAdapter().getApps().size());
    }

    /** Opens the row's pattern screen, enters on 0.5 s, off 1 s, 2 repeats and brings the result back. */
    private void setPattern(ActivitySelectEnabledApps screen, int position) throws InterruptedException {
        // The row's settings icon starts the pattern screen for a result, with n_type "app". The
        // pattern screen is then built from that same intent.
        row(list(allTab(screen)), position).itemView.findViewById(R.id.settings_img).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("app", started.intent.getStringExtra("n_type"));
        ActivitySetNotificationFlashAlertPattern patternScreen =
                Robolectric.buildActivity(ActivitySetNotificationFlashAlertPattern.class, started.intent).setup().get();
        ((EditText) patternScreen.findViewById(R.id.on_edit_text)).setText("0.5");
        ((EditText) patternScreen.findViewById(R.id.off_edit_text)).setText("1");
        ((EditText) patternScreen.findViewById(R.id.repeat_edit_txt)).setText("2");
        patternScreen.findViewById(R.id.ok_button).performClick();
        // The OK button sets the pattern screen's result, which is handed to the selection screen
        // by hand. One waitFor round lets the main looper process it.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(patternScreen).getResultIntent());
        waitFor(() -> true);
    }

    private static String rowText(ActivitySelectEnabledApps screen, int position) throws InterruptedException {
        // The switch's text carries the row label followed by the pattern summary.
        return ((TextView) row(list(allTab(screen)), position).itemView.findViewById(R.id.apps_list_switch)).getText().toString();
    }

    @Test
    public void freeVersionGivesOneAppItsOwnPatternAndSaveKeepsTheSelection() throws Exception {
        ActivitySelectEnabledApps screen = open();
        // Without a purchase only one app may have its own pattern. Alpha gets one, and its row
        // shows On 0.5s Off 1s Repeats 2.
        setPattern(screen, 0);
        assertTrue(rowText(screen, 0), rowText(screen, 0).endsWith("On 0.5s Off 1s Repeats 2"));

        // A second app's settings icon starts no activity. It shows a dialog naming alpha as the
        // app that already has the special pattern instead.
        row(list(allTab(screen)), 1).itemView.findViewById(R.id.settings_img).performClick();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(TestSupport.latestDialogMessage().endsWith(app.getString(R.string.app_has_special_pattern, "alpha")));

        // Beta is disabled and then saved. The save completes after the click, so the test waits
        // for DEFAULT_ALL_PREF_KEY to turn false before reading k31.
        row(list(allTab(screen)), 1).itemView.performClick();
        shadowOf(screen).clickMenuItem(R.id.save);
        waitFor(() -> !prefs.getBoolean("DEFAULT_ALL_PREF_KEY", true));
        assertEquals(4, prefs.getInt("k31", 0));
        // The apps table keeps alpha's on and off times in milliseconds, joined by an underscore:
        // 0.5 s and 1 s become "500_1000". Repeats is stored as 2 and app_state as 1.
        SQLiteDatabase db = new FlashAlertDatabase(app).getReadableDatabase();
        Cursor alpha = db.query("apps", new String[]{"alerts", "repeats", "app_state"}, "pkg=?", new String[]{"com.alpha"}, null, null, null);
        alpha.moveToFirst();
        assertEquals("500_1000", alpha.getString(0));
        assertEquals(2, alpha.getInt(1));
        assertEquals(1, alpha.getInt(2));
        alpha.close();
        db.close();

        // A new screen reloads both the pattern and the selection, so Beta is still absent from
        // the Enabled tab.
        screen = open();
        assertTrue(rowText(screen, 0).endsWith("On 0.5s Off 1s Repeats 2"));
        assertEquals(List.of("alpha", "Calendar", "Camera", "Podcast"), names(enabledTab(screen).getAdapter().getApps()));
    }

    @Test
    public void fullVersionGivesASecondAppItsOwnPattern() throws Exception {
        // With a full.version purchase held by the store, the one-pattern limit no longer applies,
        // and the second row, Beta, also gets the pattern.
        BillingClient.addPurchaseForTest("full.version");
        ActivitySelectEnabledApps screen = open();
        setPattern(screen, 0);
        setPattern(screen, 1);
        assertTrue(rowText(screen, 1).endsWith("On 0.5s Off 1s Repeats 2"));
    }

    @Test
    public void backAsksToSaveUnsavedChangesAndHelpExplainsTheScreen() throws Exception {
        ActivitySelectEnabledApps screen = open();
        // Help shows select_enabled_apps_help in a dialog.
        shadowOf(screen).clickMenuItem(R.id.help);
        assertEquals(app.getString(R.string.select_enabled_apps_help), TestSupport.latestDialogMessage());

        // One tap leaves an unsaved change. Back then shows do_you_want_to_save and keeps the
        // activity running.
        row(list(allTab(screen)), 0).itemView.performClick();
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(app.getString(R.string.do_you_want_to_save), TestSupport.latestDialogMessage());
        assertFalse(screen.isFinishing());
        // Accepting the prompt saves and then finishes. The wait covers a save that completes
        // after the click.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivitySelectEnabledApps saving = screen;
        waitFor(() -> saving.isFinishing());
        assertFalse(prefs.getBoolean("DEFAULT_ALL_PREF_KEY", true));
        assertEquals(4, prefs.getInt("k31", 0));

        // With nothing changed since opening, back finishes at once without a prompt.
        screen = open();
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
