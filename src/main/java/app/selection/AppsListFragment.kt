/*
 * Shows only the enabled apps from the host activity's list as a grid. The top button is
 * relabelled to disable all, and the search field is hidden. The fragment registers itself with
 * the activity through a weak reference while its view exists. refreshPackage brings one package's
 * row in line with its enabled flag by redrawing, removing or inserting it.
 */
package app.selection

import quavero.flashonsmsandcalls.ActivitySelectEnabledApps
import quavero.flashonsmsandcalls.EnabledAppsAdapter
import quavero.flashonsmsandcalls.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

class AppsListFragment : Fragment() {
    private var listView: RecyclerView? = null
    var adapter: EnabledAppsAdapter? = null
        private set

    @Suppress("UNUSED_PARAMETER")
    private fun onDisableAllClick(fragment: AppsListFragment, view: View) {
        val host = fragment.requireHostActivity()
        host.deselectAll()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A weak reference lets the host reach this fragment without keeping it alive.
        requireHostActivity().selectedAppsFragmentRef = WeakReference(this)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_select_flash_enabled_apps, container, false).apply {
            val button = findViewById<Button>(R.id.select_all_button1)
            button.setText(R.string.disable_all)
            button.setOnClickListener { onDisableAllClick(this@AppsListFragment, it) }

            // The new list holds the same AppInfo objects, so a flag flipped here is seen in the
            // view model. Adding or removing rows here leaves the view model's list unchanged.
            val apps = ArrayList(requireHostActivity().viewModelSelectedApps.apps.mapNotNull { if (it.enabled) it else null })
            this@AppsListFragment.adapter = EnabledAppsAdapter(requireHostActivity(), this@AppsListFragment, apps, false)
            this@AppsListFragment.listView = findViewById<RecyclerView>(R.id.listView1).also {
                it.adapter = this@AppsListFragment.adapter
                val layoutManager = GridLayoutManager(requireContext(), requireHostActivity().spanCount)
                it.layoutManager = layoutManager
            }

            findViewById<EditText>(R.id.search_editText).visibility = View.GONE
        }

        return view
    }

    /**
     * The fields are cleared before super, so refreshPackage returns early while no view exists.
     */
    override fun onDestroyView() {
        this.listView = null
        this.adapter = null
        requireHostActivity().selectedAppsFragmentRef = null
        super.onDestroyView()
    }

    fun refreshPackage(packageName: String?) {
        val adapter = this@AppsListFragment.adapter ?: return
        if (packageName == null) return
        // A counter runs beside the iterator, so the position passed to notify matches the
        // RecyclerView row.
        val iterator = adapter.apps.iterator()
        var i = 0
        while (iterator.hasNext()) {
            val next: AppInfo = iterator.next()
            if (next.pkgName == packageName) {

                // A listed app that is still enabled is only redrawn. A listed app that is now
                // disabled is removed through the iterator, which avoids a
                // ConcurrentModificationException.
                if (next.enabled) {
                    adapter.notifyItemChanged(i)

                    return
                }
                iterator.remove()
                adapter.notifyItemRemoved(i)
                return

            }
            i++
        }

        // For an unlisted package that is enabled in the view model, the row is inserted at
        // position 0, ahead of the older rows. An unlisted package that is disabled leaves the
        // list unchanged.
        for (info in requireHostActivity().viewModelSelectedApps.apps) {
            if (info.pkgName == packageName && info.enabled) {
                adapter.apps.add(0, info)
                adapter.notifyItemInserted(0)
                return
            }
        }
    }

    private fun requireHostActivity(): ActivitySelectEnabledApps = requireActivity() as ActivitySelectEnabledApps
}
