/*
 * Lets the user choose which installed apps trigger flash alerts, and gives each app its own
 * pattern and repeat count. A background thread fills the shared view-model list with every
 * installed package except this one, sorted by label. It then marks every entry enabled, or
 * applies saved rows from the "apps" table, and builds the two-tab pager on the UI thread. The tab
 * fragments are reached through weak references, and bulk actions and pattern results are pushed
 * into them. Saving runs on another thread through SaveRunnable, which rewrites the whole table.
 * Screen rotation is locked while loading and while saving.
 */
package quavero.flashonsmsandcalls;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivitySelectFlashEnabledApps extends AppCompatActivity {
    /**
     * While this preference is true or missing, loading enables every app and skips the database;
     * a successful save writes false, so later loads read the stored rows instead.
     */
    final String defaultAllPrefKey = "DEFAULT_ALL_PREF_KEY";
    ViewPager viewPager;
    SharedPreferences prefs;
    PreferenceKeys alertSettings = new PreferenceKeys();
    /**
     * Parsed in onCreate from the "k12" preference, falling back to the default pattern when that
     * preference is missing or malformed.
     */
    @Nullable
    long[] pattern;
    int repeatCount;
    HandlerThread handlerThread;
    Handler handler;
    Thread loaderThread;
    AppsViewModel viewModel;
    /**
     * These fragment references may be null or already cleared, so every use checks both before
     * calling into the fragment.
     */
    WeakReference<EnabledAppsFragment> enabledAppsFragmentRef;
    WeakReference<AllAppsFragment> allAppsFragmentRef;
    PackageManager packageManager;
    /**
     * Only results carrying this request code are read in onActivityResult; any other code goes to
     * the superclass.
     */
    final int patternRequestCode = 10;

    /**
     * Survives configuration changes, so the app list is built only once: the loader fills it only
     * when it is empty. The changed flag marks unsaved edits; it is set by bulk actions and
     * pattern results, cleared by a successful save and checked on back press.
     */
    public static class AppsViewModel extends ViewModel {
        boolean changed = false;
        final ArrayList<AppEntry> apps = new ArrayList<>();
    }

    /**
     * One installed app. userApp is true when the system flag is not set. A non-null pattern is
     * what canSetPattern counts as an app-specific pattern.
     */
    static class AppEntry {
        final String packageName;
        final String label;
        boolean enabled;
        int repeats;
        final boolean userApp;
        @Nullable
        long[] pattern;

        AppEntry(String packageName, String label, boolean enabled, boolean userApp) {
            this.packageName = packageName;
            this.label = label;
            this.enabled = enabled;
            this.userApp = userApp;
            // Stays -1 until a stored row or a pattern result sets it; the value is saved as it
            // is.
            repeats = -1;
        }
    }

    public static class AppsPagerAdapter extends FragmentPagerAdapter {
        Context context;

        AppsPagerAdapter(FragmentManager fm, Context context) {
            // With this behaviour, only the visible page is moved to the resumed state.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return new EnabledAppsFragment();
            else
                return new AllAppsFragment();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 1)
                return context.getString(R.string.enabled_apps);
            else {
                return context.getString(R.string.all_apps);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Runs on the UI thread only after loading ends, so the fragments it creates see a filled
     * list; it also hides the progress bar.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.viewpager);
        AppsPagerAdapter adapter = new AppsPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tabs_layout);
        tabLayout.setupWithViewPager(viewPager);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    private void loadApps() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The list lock is held for the whole fill, so the list is never read while only
                // half filled.
                synchronized (viewModel.apps) {
                    // After a recreation the view model already holds entries, so loading is
                    // skipped and only the pager is rebuilt.
                    if (viewModel.apps.isEmpty()) {
                        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
                        final String ownPackageName = getPackageName();
                        for (PackageInfo packInfo : packs) {
                            // onDestroy interrupts this thread; the partial list is cleared, so
                            // that a later load sees it as empty and starts again instead of
                            // taking it as complete.
                            if (Thread.currentThread().isInterrupted()) {
                                viewModel.apps.clear();
                                return;
                            }
                            if (!ownPackageName.equals(packInfo.packageName))
                                viewModel.apps.add(new AppEntry(packInfo.packageName, packInfo.applicationInfo.loadLabel(packageManager).toString(), false, (packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0));
                        }

                        // The sort ignores case: for example "alpha" comes before "Beta", although
                        // a case-sensitive order would put "Beta" first.
                        Collections.sort(viewModel.apps, new Comparator<AppEntry>() {
                            @Override
                            public int compare(AppEntry o1, AppEntry o2) {
                                return o1.label.compareToIgnoreCase(o2.label);
                            }
                        });

                        // The default of true means that on first run every app is enabled and the
                        // table is not read.
                        if (prefs.getBoolean(defaultAllPrefKey, true)) {
                            for (AppEntry appEntry : viewModel.apps) {
                                appEntry.enabled = true;
                            }
                        } else {
                            FlashAlertDatabase databaseHelper = new FlashAlertDatabase(getApplicationContext());
                            SQLiteDatabase db = databaseHelper.getReadableDatabase();
                            // A row whose package is no longer installed matches no entry and is
                            // ignored. An installed app with no row keeps enabled false, a null
                            // pattern and repeats -1.
                            Cursor cursor = db.query("apps", new String[]{"pkg", "alerts", "repeats", "app_state"}, null, null, null, null, null);
                            if (cursor != null) {
                                int pkgIndex = cursor.getColumnIndex("pkg");
                                int alertsIndex = cursor.getColumnIndex("alerts");
                                int repeatsIndex = cursor.getColumnIndex("repeats");
                                int stateIndex = cursor.getColumnIndex("app_state");
                                String pkg;
                                String pattern;
                                boolean enabled;
                                int repeats;
                                while (cursor.moveToNext()) {
                                    // Here the loop breaks instead of returning, so the cursor and
                                    // the database below are still closed.
                                    if (Thread.currentThread().isInterrupted()) {
                                        viewModel.apps.clear();
                                        break;
                                    }
                                    pkg = cursor.getString(pkgIndex);
                                    pattern = cursor.getString(alertsIndex);
                                    repeats = cursor.getInt(repeatsIndex);
                                    enabled = cursor.getInt(stateIndex) == 1;
                                    // A linear search is made for each row, so the cost grows as
                                    // rows times installed apps.
                                    for (AppEntry appEntry : viewModel.apps) {
                                        if (appEntry.packageName.equals(pkg)) {
                                            appEntry.enabled = enabled;
                                            appEntry.pattern = FlashUtils.parseLongs(pattern);
                                            appEntry.repeats = repeats;
                                            break;
                                        }
                                    }
                                }
                                cursor.close();
                            }
                            db.close();
                            databaseHelper.close();
                        }
                    }
                }
                // An interrupted loader skips building the pager, because the activity is being
                // destroyed.
                if (Thread.currentThread().isInterrupted())
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupViewPager();
                    }
                });
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            }
        });
        // Rotation is locked before the thread starts, so a rotation cannot recreate the activity
        // while the loader is using it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        loaderThread.start();
    }

    private void showMessage(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySelectFlashEnabledApps.this);
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    //runs in background thread
    public void saveToDatabase() {
        int count = 0;
        try {
            FlashAlertDatabase databaseHelper = new FlashAlertDatabase(getApplicationContext());
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.delete("apps", null, null);
            ContentValues insertValues = new ContentValues();
            for (AppEntry appEntry : viewModel.apps) {
                try {
                    insertValues.clear();
                    insertValues.put("pkg", appEntry.packageName);
                    if (appEntry.enabled)
                        insertValues.put("app_state", 1);
                    else
                        insertValues.put("app_state", 0);
                    insertValues.put("repeats", appEntry.repeats);
                    insertValues.put("alerts", FlashUtils.joinPattern(appEntry.pattern));
                    db.insert("apps", null, insertValues);
                    // Counts enabled entries whose insert did not throw; the count is stored under
                    // "k31".
                    if (appEntry.enabled)
                        count++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            db.close();
            databaseHelper.close();
            viewModel.changed = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(defaultAllPrefKey, false);
            editor.putInt("k31", count);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The full version always allows a pattern. Otherwise a pattern is allowed only when no other
     * app already has one. For example, if app A has a pattern, a request for A returns true,
     * while a request for B shows the locked message naming A and returns false.
     */
    boolean canSetPattern(String packageName) {
        if (FlashUtils.isFullVersion(BillingManager.getInstance(getApplicationContext()), prefs, alertSettings))
            return true;
        else {
            for (AppEntry appEntry : viewModel.apps) {
                if (appEntry.pattern != null && !appEntry.packageName.equals(packageName)) {
                    // Left empty when the message cannot be formatted, so the dialog still shows
                    // the base text.
                    String lastPattern = "";
                    try {
                        lastPattern = getString(R.string.app_has_special_pattern, appEntry.label);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showMessage(getString(R.string.this_feature_locked), getString(R.string.free_users_can_change_one_pattern) + " " + lastPattern);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_apps);
        // The provider returns the same view model after recreation, which lets loadApps reuse the
        // list.
        viewModel = new ViewModelProvider(this).get(AppsViewModel.class);
        handlerThread = new HandlerThread("loader");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Repeat count from the "k13" preference, or the default when it is absent.
        repeatCount = prefs.getInt("k13", alertSettings.defaultRepeats);
        String pat = prefs.getString("k12", null);
        if (pat != null) {
            // The stored form is numbers joined by "_". For example "100_200_300" gives {100, 200,
            // 300}; any piece that fails to parse replaces the whole array with the default
            // pattern.
            String split[] = pat.split("_");
            pattern = new long[split.length];
            for (int i = 0; i < split.length; i++) {
                try {
                    pattern[i] = Integer.parseInt(split[i]);
                } catch (Exception e) {
                    pattern = alertSettings.defaultPattern;
                    break;
                }
            }
        } else
            pattern = alertSettings.defaultPattern;
        packageManager = getPackageManager();

        // Must come after packageManager and prefs are set, because the loader thread reads both.
        loadApps();
    }

    // saves in a background thread while a progress dialog is shown
    private void saveSettings(final boolean finish) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.saving));
        final Thread thread = new Thread(new SaveRunnable(this, progressDialog, finish));
        progressDialog.show();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.selected_apps_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.save) {
            saveSettings(false);
            return true;
        } else if (id == R.id.help) {
            // The help dialog falls through to the superclass call below, so the click is not
            // consumed here.
            showMessage(getString(R.string.help), getString(R.string.select_enabled_apps_help));
        }
        return super.onOptionsItemSelected(item);
    }

    int getColumnCount() {
        // Integer division by 350dp per column. For example 800dp gives 2 columns, and 300dp gives
        // 0, which is raised to 1.
        int res = getResources().getConfiguration().screenWidthDp / 350;
        return res < 1 ? 1 : res;
    }


    void notifyEnabledAppChanged(String packageName) {
        if (enabledAppsFragmentRef != null) {
            EnabledAppsFragment enabledAppsFragment = enabledAppsFragmentRef.get();
            if (enabledAppsFragment != null) {
                enabledAppsFragment.updateApp(packageName);
            }
        }
    }

    void notifyAllAppChanged(String packageName) {
        if (allAppsFragmentRef != null) {
            AllAppsFragment allAppsFragment = allAppsFragmentRef.get();
            if (allAppsFragment != null) {
                allAppsFragment.updateApp(packageName);
            }
        }
    }

    /**
     * Items in the referenced enabled-apps fragment's adapter are unchecked first. Visible rows
     * update their checkbox directly, and rows off screen are refreshed through notifyItemChanged.
     * Then every view-model entry is cleared, and the other fragment's adapter list is emptied,
     * since no entry stays enabled.
     */
    void clearAllSelections() {

        viewModel.changed = true;
        AppsAdapter adapter;
        if (enabledAppsFragmentRef != null) {
            EnabledAppsFragment enabledAppsFragment = enabledAppsFragmentRef.get();
            if (enabledAppsFragment != null) {
                adapter = enabledAppsFragment.adapter;
                if (adapter != null) {
                    int itemPosition = 0;
                    for (AppEntry entry : adapter.getItems()) {
                        if (entry.enabled) {
                            entry.enabled = false;
                            RecyclerView.ViewHolder holder = enabledAppsFragment.recyclerView.findViewHolderForAdapterPosition(itemPosition);
                            if (holder instanceof AppsAdapter.AppViewHolder)
                                ((AppsAdapter.AppViewHolder) holder).checkBox.setChecked(false);
                            else
                                enabledAppsFragment.adapter.notifyItemChanged(itemPosition);

                        }
                        // Incremented for every item, so it always equals the adapter position
                        // used to find the holder.
                        itemPosition++;
                    }
                }
            }
        }
        for (AppEntry entry : viewModel.apps)
            entry.enabled = false;
        if (allAppsFragmentRef != null) {
            AllAppsFragment allAppsFragment = allAppsFragmentRef.get();
            if (allAppsFragment != null) {
                adapter = allAppsFragment.adapter;
                if (adapter != null) {
                    adapter.clearItems();
                    allAppsFragment.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Enables each item in the referenced enabled-apps fragment's adapter, updating visible
     * checkboxes or refreshing hidden rows. It then rebuilds the other fragment's adapter list
     * from the view-model entries now flagged enabled.
     */
    void selectAll() {
        AppsAdapter adapter;
        viewModel.changed = true;
        if (enabledAppsFragmentRef != null) {
            EnabledAppsFragment enabledAppsFragment = enabledAppsFragmentRef.get();
            if (enabledAppsFragment != null) {
                adapter = enabledAppsFragment.adapter;
                if (adapter != null) {

                    int itemPosition = 0;
                    RecyclerView.ViewHolder holder;
                    for (AppEntry entry : adapter.getItems()) {
                        if (!entry.enabled) {
                            entry.enabled = true;
                            holder = enabledAppsFragment.recyclerView.findViewHolderForAdapterPosition(itemPosition);
                            if (holder instanceof AppsAdapter.AppViewHolder)
                                ((AppsAdapter.AppViewHolder) holder).checkBox.setChecked(true);
                            else
                                enabledAppsFragment.adapter.notifyItemChanged(itemPosition);
                        }
                        itemPosition++;
                    }
                }
            }
        }
        if (allAppsFragmentRef != null) {
            AllAppsFragment allAppsFragment = allAppsFragmentRef.get();
            if (allAppsFragment != null) {
                adapter = allAppsFragment.adapter;
                if (adapter != null) {
                    adapter.clearItems();
                    for (AppEntry entry : viewModel.apps) {

                        if (entry.enabled)
                            allAppsFragment.adapter.getItems().add(entry);
                    }
                    allAppsFragment.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The picker result must carry "pkg", "pattern" and "repeats". The default of -2 marks a
        // missing repeats extra, since -1 is a valid stored value. An unknown package leaves
        // everything unchanged, and a matching code with bad data does not reach the superclass.
        if (requestCode == patternRequestCode && resultCode == RESULT_OK && data != null) {
            String pkg = data.getStringExtra("pkg");
            String pattern = data.getStringExtra("pattern");
            int repeats = data.getIntExtra("repeats", -2);
            if (pkg != null && pattern != null && repeats != -2) {
                for (int i = 0; i < viewModel.apps.size(); i++) {
                    AppEntry appEntry = viewModel.apps.get(i);
                    if (appEntry.packageName.equals(pkg)) {
                        appEntry.repeats = repeats;
                        appEntry.pattern = FlashUtils.parseLongs(pattern);
                        viewModel.changed = true;
                        if (enabledAppsFragmentRef != null) {
                            EnabledAppsFragment enabledAppsFragment = enabledAppsFragmentRef.get();
                            if (enabledAppsFragment != null)
                                enabledAppsFragment.updateApp(appEntry.packageName);
                        }
                        if (allAppsFragmentRef != null) {
                            AllAppsFragment allAppsFragment = allAppsFragmentRef.get();
                            if (allAppsFragment != null)
                                allAppsFragment.updateApp(appEntry.packageName);
                        }
                        return;
                    }
                }
                return;
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, the user can save and close, cancel, or close without saving.
        if (viewModel.changed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.save_changes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveSettings(true);
                }
            });
            builder.setMessage(R.string.do_you_want_to_save);
            builder.setNeutralButton(R.string.cancel, null);
            builder.setNegativeButton(R.string.no_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The loader is interrupted and then joined on the UI thread. The join waits until the
        // loader notices the interruption, which it checks between packages and between database
        // rows.
        handlerThread.quit();
        loaderThread.interrupt();
        try {
            loaderThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();

    }
}
