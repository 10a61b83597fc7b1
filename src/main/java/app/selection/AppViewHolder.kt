/*
 * Binds one row of an app list and handles its two clicks. Tapping the row flips the app's enabled
 * flag and the switch together and marks the host's view model as changed. In the show-all list
 * the row stays and the activity refreshes the selected list. Otherwise the row is removed here
 * and the activity refreshes the full list. The settings button opens the pattern screen for the
 * row's app, but only if the activity allows that package.
 */
package app.selection

import quavero.flashonsmsandcalls.ActivitySelectEnabledApps
import quavero.flashonsmsandcalls.ActivitySetNotificationFlashAlertPattern
import quavero.flashonsmsandcalls.EnabledAppsAdapter
import quavero.flashonsmsandcalls.R
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job

class AppViewHolder(
    itemView: View,
    private val activity: ActivitySelectEnabledApps,
    appsRecyclerViewAdapter: EnabledAppsAdapter
) : RecyclerView.ViewHolder(itemView) {

    val enabledSwitch: SwitchCompat
    val appIcon: ImageView
    /**
     * A weak reference, so this holder does not by itself keep the job reachable.
     */
    var iconJobRef: WeakReference<Job>? = null

    init {

        enabledSwitch = itemView.findViewById(R.id.apps_list_switch)
        appIcon = itemView.findViewById(R.id.imageView1)
        val settingsButton = itemView.findViewById<Button>(R.id.settings_img)

        settingsButton.setOnClickListener(fun(view: View) { onSettingsClick(appsRecyclerViewAdapter, this, view) })
        itemView.setOnClickListener(fun(view: View) { onItemClick(this, appsRecyclerViewAdapter, view) })
    }

    private fun onItemClick(holder: AppViewHolder, appsRecyclerViewAdapter: EnabledAppsAdapter, view: View) {
        // The position is read at click time, so it indexes the adapter's current list even after
        // earlier removals have shifted rows.
        val pos = holder.adapterPosition

        holder.activity.viewModelSelectedApps.changed = true

        val info: AppInfo = appsRecyclerViewAdapter.apps[pos]
        // The switch's current state decides the new value, and the model and the switch are then
        // set to match: checked becomes disabled, unchecked becomes enabled.
        if (holder.enabledSwitch.isChecked) {
            info.enabled = false
            holder.enabledSwitch.setChecked(false)
        } else {
            info.enabled = true
            holder.enabledSwitch.setChecked(true)
        }

        if (appsRecyclerViewAdapter.showAll) {
            holder.activity.updateSelectedAppsItem(info.pkgName)
            return
        }
        // The row leaves the backing list before the adapter is notified, so the adapter's count
        // already matches; for example, removing position 2 shifts every later row up by one.
        appsRecyclerViewAdapter.apps.removeAt(pos)
        appsRecyclerViewAdapter.notifyItemRemoved(pos)
        holder.activity.updateAllAppsItem(info.pkgName)
    }

    private fun onSettingsClick(appsRecyclerViewAdapter: EnabledAppsAdapter, holder: AppViewHolder, view: View) {
        val list = appsRecyclerViewAdapter.apps
        val info: AppInfo = list[holder.adapterPosition]
        if (!holder.activity.canSelectApp(info.pkgName)) {
            return
        }
        val intent = Intent(holder.activity, ActivitySetNotificationFlashAlertPattern::class.java)
        // Launching through the activity's result launcher delivers the outcome to the callback
        // the activity registered.
        intent.putExtra("pkg", info.pkgName)
        intent.putExtra("n_type", "app")
        intent.putExtra("name", info.appName)
        holder.activity.activityResultLauncher.launch(intent)
    }
}
