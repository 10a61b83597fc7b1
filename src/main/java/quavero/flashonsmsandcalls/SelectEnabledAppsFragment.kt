/*
 * Shows the host activity's apps in a grid with a search box and a toggle for showing system apps.
 * Each change of search text, each toggle and each refreshFilter call clears the adapter's list,
 * refills it from hostActivity.viewModelSelectedApps.apps, notifies, and scrolls to the top. The
 * toggle is saved in shared preferences and read back in onCreateView before the first fill. While
 * its view exists, the fragment registers itself in allAppsFragmentRef so the activity can reach
 * it, and onDestroyView clears that and every view reference.
 */
package quavero.flashonsmsandcalls

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.selection.AppInfo
import java.lang.ref.WeakReference
import java.util.Locale

class SelectEnabledAppsFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    var adapter: EnabledAppsAdapter? = null
        // the enabled apps adapter
        private set
    private var searchBox: EditText? = null
    private var searchWatcher: TextWatcher? = null
    var recyclerView: RecyclerView? = null
        private set
    /**
     * Mirrors the saved preference, whose default is true.
     */
    private var showSystemApps = true

    private val hostActivity: ActivitySelectEnabledApps
        get() = requireActivity() as ActivitySelectEnabledApps

    private val userApps: ArrayList<AppInfo>
        // apps listed when system apps are hidden
        get() {
            // Rebuilt on every read, keeping the view model's order and keeping only apps whose
            // canDisable is true.
            val appsList = ArrayList<AppInfo>()
            for (app in hostActivity.viewModelSelectedApps.apps) {
                if (app.canDisable) {
                    appsList.add(app)
                }
            }
            return appsList
        }

    /**
     * A non-empty term keeps names that contain it ignoring case. With the term "ma", both "Maps"
     * and "Gmail" match, and "Maps" sorts first because it starts with the term. An empty term
     * lists every app, or only userApps when system apps are hidden, in the view model's order.
     */
    private fun filterApps(s: String) {
        // Locale.ROOT lowercasing avoids locale-specific case rules, such as the Turkish dotless
        // i, so matching behaves the same on every device.
        val searchTerm = s.lowercase(Locale.ROOT)
        // Clearing first makes each call replace the list rather than append to it.
        adapter?.clearApps()
        if (searchTerm.isNotEmpty()) {
            for (app in hostActivity.viewModelSelectedApps.apps) {
                val appName = app.appName.lowercase(Locale.ROOT)
                if (appName.contains(searchTerm)) {
                    if (showSystemApps) {
                        adapter?.apps?.add(app)
                    } else if (app.canDisable) {
                        adapter?.apps?.add(app)
                    }
                }
            }
            // move names which begin with the search term to the top of the list,
            // otherwise sort alphabetically ignoring case
            try {
                adapter?.apps?.sortWith { a, b ->
                    val aName = a.appName.lowercase(Locale.ROOT)
                    val bName = b.appName.lowercase(Locale.ROOT)
                    // With the term "ca", "Calendar" and "Camera" both start with it and fall back
                    // to case-insensitive order, while "Local Cast" comes after both.
                    if (aName.startsWith(searchTerm) && !bName.startsWith(searchTerm)) -1
                    else if (!aName.startsWith(searchTerm) && bName.startsWith(searchTerm)) 1
                    else a.appName.compareTo(b.appName, ignoreCase = true)
                }
            } catch (e: Exception) {
                // A failure while sorting is only logged, and the matches stay in whatever order
                // they are in.
                e.printStackTrace()
            }
        } else {
            if (showSystemApps) {
                adapter?.addApps(hostActivity.viewModelSelectedApps.apps)
            } else {
                adapter?.addApps(userApps)
            }
        }
        // The whole list was replaced, so a full refresh is needed, and scrolling to the top keeps
        // the new best matches in view.
        adapter!!.notifyDataSetChanged()
        recyclerView?.scrollToPosition(0)
    }

    fun refreshFilter() {
        // Requires the view to exist, because searchBox is null outside the view lifetime.
        filterApps(searchBox!!.text.toString())
    }

    /**
     * Redraws only the first row with this package, and does nothing for a null or unlisted
     * package.
     */
    fun notifyAppChanged(pkgName: String?) {
        adapter?.let { adapter ->
            if (pkgName != null) {
                for (i in adapter.apps.indices) {
                    val item = adapter.apps[i]
                    if (item.pkgName == pkgName) {
                        adapter.notifyItemChanged(i)
                        return
                    }
                }
            }
        }
    }

    private fun setShowSystemApps(checked: Boolean) {
        // Saves the choice before refiltering, so the next onCreateView restores it.
        val sharedPreferences = hostActivity.sharedPreferences
        val editor = sharedPreferences.edit()
        editor.putBoolean(hostActivity.optKeys.keyShowSystemApps, checked)
        editor.apply()
        showSystemApps = checked
        filterApps(searchBox!!.text.toString())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Read before the first filterApps call below, so the initial list already respects the
        // saved choice.
        showSystemApps = hostActivity.sharedPreferences.getBoolean(hostActivity.optKeys.keyShowSystemApps, true)
        val view = inflater.inflate(R.layout.activity_select_flash_enabled_apps, container, false)
        // Starts with an empty list, which filterApps fills.
        adapter = EnabledAppsAdapter(hostActivity, this, ArrayList(), true)
        recyclerView = view.findViewById(R.id.listView1)
        recyclerView!!.adapter = adapter
        val layoutManager = GridLayoutManager(requireContext(), hostActivity.spanCount)
        recyclerView!!.layoutManager = layoutManager
        searchBox = view.findViewById(R.id.search_editText)
        // Fills the list once with whatever text the box already holds, before the watcher is
        // attached.
        filterApps(searchBox!!.text.toString())
        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterApps(s.toString())
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        searchBox!!.addTextChangedListener(searchWatcher)
        searchBox!!.isEnabled = true

        // select all button
        view.findViewById<Button>(R.id.select_all_button1).setOnClickListener { hostActivity.selectAllApps() }

        // bottom app bar + menu
        val appBar = view.findViewById<Toolbar>(R.id.bottom_toolbar)
        appBar.inflateMenu(R.menu.select_enabled_apps_menu)
        val optionsMenu = appBar.menu
        val showSystemAppsItem: MenuItem = optionsMenu.findItem(R.id.action_show_system_apps)
        showSystemAppsItem.isChecked = showSystemApps
        appBar.setOnMenuItemClickListener { item ->
            val menuItemId = item.itemId
            if (menuItemId == R.id.action_show_system_apps) {
                // Toolbar menus do not flip checkable items by themselves, so the check state is
                // toggled here and then applied.
                if (item.isChecked) {
                    item.isChecked = false
                    setShowSystemApps(false)
                } else {
                    item.isChecked = true
                    setShowSystemApps(true)
                }
                return@setOnMenuItemClickListener true
            }
            // Returning false leaves other menu items unhandled.
            false
        }
        return view
    }

    override fun onDestroyView() {
        recyclerView = null
        adapter = null
        searchWatcher = null
        searchBox = null
        // Unregistering stops the activity from calling into a fragment whose adapter and views
        // are gone.
        hostActivity.allAppsFragmentRef = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered only once the view exists, so the activity's calls find the adapter and
        // search box set.
        hostActivity.allAppsFragmentRef = WeakReference(this)
    }
}
