/*
 * Lets the user choose which installed apps are enabled, each with its own repeat count and flash
 * pattern, and saves that choice to a database table. Installed packages are read on the IO
 * dispatcher and sorted by name. Every app is enabled while the all-apps preference flag is unset;
 * otherwise enabled state, pattern and repeats come from saved rows. The list lives in a shared
 * ViewModel, and two tab fragments, reached through weak references, are told which package
 * changed after each edit. Results from the pattern editor are applied to the matching app, saving
 * rewrites the table on a worker thread, and back asks to save while edits are pending.
 */
package quavero.flashonsmsandcalls

import android.app.ProgressDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import app.selection.AppInfo
import app.selection.AppViewHolder
import app.selection.AppsListFragment
import app.selection.AppsPagerAdapter
import app.selection.PatternStateViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivitySelectEnabledApps : AppCompatActivity() {
    /**
     * Set in onCreate from the stored notification pattern string, or to optKeys.defaultPattern
     * when it is missing or unparsable.
     */
    lateinit var defaultNotificationAlertPatternArray: LongArray
    private var defaultRepeats: Int? = null
    /**
     * Weak references, so the activity does not keep fragments alive; every use goes through
     * ?.get(), so updates are skipped when no fragment is attached.
     */
    var selectedAppsFragmentRef: WeakReference<AppsListFragment>? = null
    var allAppsFragmentRef: WeakReference<SelectEnabledAppsFragment>? = null
    lateinit var viewModelSelectedApps: PatternStateViewModel
    lateinit var sharedPreferences: SharedPreferences
    val optKeys = PreferenceKeys()
    /**
     * Read with a default of true, so until the first save every installed app loads as enabled;
     * saving writes false, and later loads read the database.
     */
    private val enabledAllAppsPrefKey = "DEFAULT_ALL_PREF_KEY"
    private val minimumSpanCount = 10
    /**
     * Registered while the activity is being constructed, before it starts, as the result API
     * requires; each result is passed to handleActivityResult.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleActivityResult(result)
    }

    private fun handleActivityResult(result: ActivityResult) {
        // A result with no data Intent is ignored; the result code is not checked.
        val data = result.data ?: return
        applyPatternFromIntent(data)
    }

    private fun applyPatternFromIntent(intent: Intent) {
        val pkg = intent.getStringExtra("pkg")
        val pattern = intent.getStringExtra("pattern")
        // -2 marks a missing extra, so a result without repeats changes nothing.
        val repeats = intent.getIntExtra("repeats", -2)
        // Example: pkg set, pattern "100_200", repeats 3 gives that app repeats 3 and the parsed
        // pattern.
        if (pkg != null && pattern != null && repeats != -2) {
            // An unknown package ends here, leaving the list and the changed flag untouched.
            val appInfo = viewModelSelectedApps.apps.find { it.pkgName == pkg } ?: return
            appInfo.repeats = repeats
            appInfo.pattern = FlashUtils.parseLongs(pattern)
            // Marks pending edits, so back shows the save prompt.
            viewModelSelectedApps.changed = true
            allAppsFragmentRef?.get()?.notifyAppChanged(appInfo.pkgName)
            val selectedFragment = selectedAppsFragmentRef?.get()
            selectedFragment?.refreshPackage(appInfo.pkgName)
        }
    }

    private fun confirmExitOrSave() {
        // changed is true only while there are unsaved edits; otherwise back closes at once.
        if (this.viewModelSelectedApps.changed) {
            val builder = AlertDialog.Builder(this)
            // Saves and then finishes once the worker thread is done.
            builder.setPositiveButton(R.string.save_changes) { _, _ -> this.saveSelection(true) }
            builder.setMessage(R.string.do_you_want_to_save)
            // The neutral button only closes the dialog, and the activity stays open with its
            // edits.
            builder.setNeutralButton(R.string.cancel, null as DialogInterface.OnClickListener?)
            builder.setNegativeButton(R.string.no_save) { _, _ -> this.finish() }
            // Not cancelable, so the user must pick save, cancel or discard.
            builder.setCancelable(false)
            builder.show()
        } else {
            this.finish()
        }
    }

    private fun setupTabs() {
        val pager = findViewById<ViewPager2>(R.id.viewpager)
        pager.adapter = AppsPagerAdapter(this)
        val tabLayout = findViewById<TabLayout>(R.id.tabs_layout)
        TabLayoutMediator(tabLayout, pager) { tab, position ->
            val label = if (position == 0) R.string.all_apps else R.string.enabled_apps
            tab.setText(getString(label))
        }.attach()
        // Hides the bar that loadInstalledApps shows while the list loads.
        findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.GONE)
    }

    /**
     * Runs on the worker thread from saveSelection. It replaces the whole table with one row per
     * app in the ViewModel, then records the enabled count. For example, with three apps of which
     * two are enabled, three rows are written and the count is 2. If anything outside the per-app
     * try fails, such as opening the database, changed stays true and the preferences are not
     * touched.
     */
    private fun saveSelectionToDatabase() {
        try {
            val dbHelper = FlashAlertDatabase(applicationContext)
            val db = dbHelper.writableDatabase
            // A null where clause deletes every row, so apps absent from the list leave no stale
            // rows.
            db.delete(dbHelper.tableApps, null, null)
            val values = ContentValues()
            var enabledCount = 0
            for (info in this.viewModelSelectedApps.apps) {
                // A failure for one app is logged and skipped, and the remaining apps are still
                // written.
                try {
                    // One ContentValues is reused, so clearing it stops the previous app's values
                    // from leaking into this row.
                    values.clear()
                    values.put(dbHelper.columnPkg, info.pkgName)
                    values.put(dbHelper.columnAppState, if (info.enabled) dbHelper.stateEnabled else dbHelper.stateDisabled)
                    values.put(dbHelper.columnRepeats, info.repeats)
                    values.put(dbHelper.columnAlerts, FlashUtils.joinPattern(info.pattern))
                    db.insert(dbHelper.tableApps, null, values)
                    if (info.enabled) {
                        enabledCount++
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            db.close()
            dbHelper.close()
            this.viewModelSelectedApps.changed = false
            val editor = this.sharedPreferences.edit()
            // false makes later loads use the saved rows instead of enabling every app.
            editor.putBoolean(this.enabledAllAppsPrefKey, false)
            editor.putInt(this.optKeys.keyEnabledAppsCount, enabledCount)
            // commit writes synchronously, which is acceptable here because this runs off the main
            // thread.
            editor.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showInfoDialog(title: String?, message: String?) {
        val builder = AlertDialog.Builder(this)
        if (title != null) {
            builder.setTitle(title)
        }
        builder.setMessage(message)
        builder.setPositiveButton(R.string.ok, null as DialogInterface.OnClickListener?)
        builder.show()
    }

    private fun saveSelection(finishAfter: Boolean) {
        // Modal and not cancelable, so no further edits can be made while the table is rewritten.
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(resources.getString(R.string.saving))
        val worker = Thread {
            saveSelectionToDatabase()
            // Dialog and orientation calls must run on the main thread, so they go through
            // runOnUiThread.
            runOnUiThread {
                try {
                    progressDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Releases the orientation lock set before saving.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                if (finishAfter) {
                    finish()
                }
            }
        }
        // The dialog is shown and the orientation locked before the thread starts, so both are in
        // place before the save can finish.
        progressDialog.show()
        // The locked orientation means rotation cannot recreate the activity while the save
        // runs.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED)
        worker.start()
    }

    /**
     * Shows the progress bar and locks the orientation, then builds the app list on Dispatchers.IO
     * and hands it to the ViewModel and the tabs on the main thread.
     */
    private fun loadInstalledApps() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.setVisibility(View.VISIBLE)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                val packages = packageManager.getInstalledPackages(0)
                val apps = ArrayList<AppInfo>()
                for (packageInfo in packages) {
                    // When the coroutine is cancelled, for example because the lifecycle ended,
                    // returning null skips every UI step below.
                    if (!isActive) return@withContext null
                    // The app's own package is left out of the list.
                    if (packageInfo.packageName == packageName) continue
                    try {
                        val appName = packageInfo.applicationInfo!!.loadLabel(packageManager).toString()
                        // Only apps without FLAG_SYSTEM are marked as ones that can be disabled.
                        val canDisable = (packageInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) == 0
                        // Each app starts disabled; the branch below either enables all of them or
                        // applies the saved rows.
                        apps.add(AppInfo(packageInfo.packageName, appName, false, canDisable))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Case-insensitive, so "alpha" sorts before "Beta".
                apps.sortWith { a, b -> a.appName.compareTo(b.appName, ignoreCase = true) }
                if (this@ActivitySelectEnabledApps.sharedPreferences.getBoolean(this@ActivitySelectEnabledApps.enabledAllAppsPrefKey, true)) {
                    for (app in apps) {
                        app.enabled = true
                    }
                } else {
                    val dbHelper = FlashAlertDatabase(applicationContext)
                    val db = dbHelper.readableDatabase
                    val columns = arrayOf(dbHelper.columnPkg, dbHelper.columnAlerts, dbHelper.columnRepeats, dbHelper.columnAppState)
                    val cursor = db.query(dbHelper.tableApps, columns, null, null, null, null, null)
                    val pkgIndex = cursor.getColumnIndex(dbHelper.columnPkg)
                    val alertsIndex = cursor.getColumnIndex(dbHelper.columnAlerts)
                    val repeatsIndex = cursor.getColumnIndex(dbHelper.columnRepeats)
                    val stateIndex = cursor.getColumnIndex(dbHelper.columnAppState)
                    // Rows for packages that are no longer installed find no match and are
                    // ignored, and installed apps without a row stay disabled.
                    while (cursor.moveToNext() && isActive) {
                        val pkg = cursor.getString(pkgIndex)
                        val patternStr = cursor.getString(alertsIndex)
                        val repeats = cursor.getInt(repeatsIndex)
                        val enabled = cursor.getInt(stateIndex) == dbHelper.stateEnabled
                        // Linear search per row, so the work grows with rows times installed apps.
                        for (app in apps) {
                            if (app.pkgName == pkg) {
                                app.enabled = enabled
                                app.pattern = FlashUtils.parseLongs(patternStr)
                                app.repeats = repeats
                                break
                            }
                        }
                    }
                    cursor.close()
                    db.close()
                    dbHelper.close()
                }
                apps
            } ?: return@launch

            withContext(Dispatchers.Main) {
                viewModelSelectedApps.apps.clear()
                viewModelSelectedApps.apps.addAll(result)
                setupTabs()
                // Fragment lists are filled only when the all-apps adapter exists and is still
                // empty; a missing fragment makes the comparison null == 0, which is false.
                if (allAppsFragmentRef?.get()?.adapter?.apps?.size == 0) {
                    allAppsFragmentRef?.get()?.refreshFilter()
                    val selectedAdapter = selectedAppsFragmentRef?.get()?.adapter
                    if (selectedAdapter != null) {
                        // The enabled tab gets only apps whose enabled flag is set, copied from
                        // the ViewModel list.
                        val enabledApps = ArrayList<AppInfo>()
                        for (app in viewModelSelectedApps.apps) {
                            if (app.enabled) {
                                enabledApps.add(app)
                            }
                        }
                        selectedAdapter.clearApps()
                        selectedAdapter.addApps(enabledApps)
                        selectedAdapter.notifyDataSetChanged()
                    }
                }
                // Releases the lock set at the start of loading.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_apps)
        // The ViewModel survives recreation, so a non-empty apps list is reused without
        // reloading.
        viewModelSelectedApps = ViewModelProvider(this)[PatternStateViewModel::class.java]
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        defaultRepeats = sharedPreferences.getInt(optKeys.keyNotificationsRepeats, optKeys.defaultRepeats)
        val pattern = sharedPreferences.getString(optKeys.keyNotificationsPattern, null)
        // Parses an underscore-separated string: "100_200" gives [100, 200], while "100_x" stops
        // at the bad part and uses the whole default pattern.
        defaultNotificationAlertPatternArray = if (pattern != null) {
            val parts = pattern.split("_")
            var result = LongArray(parts.size)
            var i = 0
            while (i < parts.size) {
                try {
                    result[i] = parts[i].toLong()
                } catch (e: Exception) {
                    // An unparsable stored pattern falls back to the whole default pattern
                    result = optKeys.defaultPattern
                    break
                }
                i++
            }
            result
        } else {
            optKeys.defaultPattern
        }
        // An empty ViewModel means nothing has been loaded yet, so packages are read; otherwise
        // the tabs are built from the kept list.
        if (viewModelSelectedApps.apps.isEmpty()) {
            loadInstalledApps()
        } else {
            setupTabs()
        }
        // Registered with this activity as owner, so back always goes through confirmExitOrSave
        // while the activity is alive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmExitOrSave()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.selected_apps_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.help -> {
                val title = getString(R.string.help)
                val message = getString(R.string.select_enabled_apps_help)
                // Help falls through to super, so its return value comes from the base class.
                showInfoDialog(title, message)
            }
            R.id.save -> {
                // Saves without finishing; the worker releases the orientation lock afterwards.
                saveSelection(false)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true at once for the full version. Otherwise only one app may hold a custom pattern.
     * If app A has a pattern, asking for B shows the locked dialog and returns false, while asking
     * for A returns true.
     */
    fun canSelectApp(pkg: String): Boolean {
        if (FlashUtils.isFullVersion(BillingManager.getInstance(applicationContext), sharedPreferences, optKeys)) {
            return true
        }
        for (app in viewModelSelectedApps.apps) {
            // Any other app with non-null pattern blocks the selection; re-editing the same app
            // is allowed.
            if (app.pattern != null && app.pkgName != pkg) {
                // Stays empty when formatting fails, so the message then shows only the base text.
                var appName = ""
                try {
                    appName = getString(R.string.app_has_special_pattern, app.appName)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val title = getString(R.string.this_feature_locked)
                val message = getString(R.string.free_users_can_change_one_pattern) + " " + appName
                showInfoDialog(title, message)
                return false
            }
        }
        return true
    }

    /**
     * Clears every enabled flag. Visible rows in the all-apps list get their switch set directly,
     * and rows without a bound holder are redrawn through notifyItemChanged. The ViewModel list is
     * then cleared as well, and the enabled tab is emptied.
     */
    fun deselectAll() {
        viewModelSelectedApps.changed = true
        val allFragment = allAppsFragmentRef?.get()
        val allAdapter = allFragment?.adapter
        if (allFragment != null && allAdapter != null) {
            var index = 0
            for (app in allAdapter.apps) {
                if (app.enabled) {
                    app.enabled = false
                    // Null when the row is off screen, which falls back to notifyItemChanged.
                    val holder = allFragment.recyclerView?.findViewHolderForAdapterPosition(index)
                    if (holder is AppViewHolder) {
                        holder.enabledSwitch.setChecked(false)
                    } else {
                        allFragment.adapter!!.notifyItemChanged(index)
                    }
                }
                index++
            }
        }
        for (app in viewModelSelectedApps.apps) {
            app.enabled = false
        }
        val selectedFragment = selectedAppsFragmentRef?.get()
        selectedFragment?.adapter?.clearApps()
        selectedFragment?.adapter?.notifyDataSetChanged()
    }

    val activityResultLauncher: ActivityResultLauncher<Intent>
        get() = this.resultLauncher

    // One column per 350dp of screen width, at least one
    val spanCount: Int
        get() {
            // Integer division by 350: 800dp gives 2 columns, and 300dp gives 0, raised to 1.
            val screenWidthDp = this.resources.configuration.screenWidthDp
            val columns = screenWidthDp / 350
            return if (columns < 1) 1 else columns
        }

    /**
     * Sets enabled on each disabled app in the all-apps adapter, updating bound switches directly
     * or redrawing rows that are not on screen. The enabled tab is then rebuilt from the ViewModel
     * flags.
     */
    fun selectAllApps() {
        viewModelSelectedApps.changed = true
        val allAdapter = allAppsFragmentRef?.get()?.adapter
        if (allAdapter != null) {
            var index = 0
            for (app in allAdapter.apps) {
                if (!app.enabled) {
                    app.enabled = true
                    val holder = allAppsFragmentRef?.get()?.recyclerView?.findViewHolderForAdapterPosition(index)
                    if (holder is AppViewHolder) {
                        holder.enabledSwitch.setChecked(true)
                    } else {
                        allAdapter.notifyItemChanged(index)
                    }
                }
                index++
            }
        }
        val selectedFragment = selectedAppsFragmentRef?.get()
        val selectedAdapter = selectedFragment?.adapter
        if (selectedAdapter != null) {
            selectedAdapter.clearApps()
            for (app in viewModelSelectedApps.apps) {
                if (app.enabled) {
                    selectedAdapter.apps.add(app)
                }
            }
            selectedAdapter.notifyDataSetChanged()
        }
    }

    fun updateAllAppsItem(pkg: String) {
        // Does nothing when the all-apps fragment is gone.
        allAppsFragmentRef?.get()?.notifyAppChanged(pkg)
    }

    fun updateSelectedAppsItem(pkg: String) {
        // Does nothing when the enabled-apps fragment is gone.
        selectedAppsFragmentRef?.get()?.refreshPackage(pkg)
    }
}
