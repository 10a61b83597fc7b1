/*
 * Fills a grid of apps from a list of AppInfo, setting each row's switch text and checked state
 * and loading each icon lazily. bindItem tags the icon view with the package name and clears the
 * image. When the row is attached, a coroutine in the fragment's lifecycle scope loads the icon on
 * the IO dispatcher and sets it on the main thread only if the tag still matches. Recycling the
 * row cancels that job. The owning fragment changes the list in place and must call notify itself.
 */
package quavero.flashonsmsandcalls

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.selection.AppInfo
import app.selection.AppViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Locale

class EnabledAppsAdapter(
    private val activity: ActivitySelectEnabledApps,
    private val fragment: Fragment,
    val apps: ArrayList<AppInfo>,
    val showAll: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Formats numbers for describePattern with English separators and 0 to 2 fraction digits, so
     * 2.0 prints as "2", 1.5 as "1.5" and 1.234 as "1.23".
     */
    private val numberFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH)

    init {
        numberFormat.maximumFractionDigits = 2
        numberFormat.minimumFractionDigits = 0
    }

    override fun getItemCount(): Int = apps.size

    /**
     * The casts here and below rely on onCreateViewHolder always creating an AppViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as AppViewHolder, position)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        attachIconLoader(holder as AppViewHolder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        releaseIconLoader(holder as AppViewHolder)
    }

    /**
     * Appends without notifying RecyclerView, so the caller must call a notify method afterwards.
     */
    fun addApps(apps: ArrayList<AppInfo>) {
        this.apps.addAll(apps)
    }

    fun clearApps() {
        apps.clear()
    }

    private fun attachIconLoader(holder: AppViewHolder) {
        super.onViewAttachedToWindow(holder)
        // iconJobRef is cleared only on recycle, so a row that detaches and reattaches without
        // being recycled does not start a second load.
        if (holder.iconJobRef != null) return
        // NO_POSITION means the item is gone or the data changed before layout, so indexing apps
        // would be invalid.
        if (holder.adapterPosition == RecyclerView.NO_POSITION) return
        val app = apps[holder.adapterPosition]
        val packageName = app.pkgName
        // Weak references keep the background job from holding on to the view or the package
        // manager.
        val iconRef = WeakReference(holder.appIcon)
        val packageManagerRef = WeakReference(activity.packageManager)

        // load the icon off the main thread, then set it on the main thread
        holder.iconJobRef = WeakReference(fragment.lifecycleScope.launch {
            // The job is cancelled along with the fragment's lifecycle scope, so a destroyed
            // fragment does not finish loading icons.
            withContext(Dispatchers.IO) {
                val drawable = loadAppIcon(packageManagerRef, iconRef, packageName)
                if (drawable != null) {
                    withContext(Dispatchers.Main) {
                        setIconIfTagMatches(iconRef, packageName, drawable)
                    }
                }
            }
        })
    }

    private fun releaseIconLoader(holder: AppViewHolder) {
        super.onViewRecycled(holder)
        // Cancelling stops a load for the old app, and the tag check in setIconIfTagMatches still
        // guards any result that was already posted.
        if (holder.iconJobRef != null) {
            holder.iconJobRef?.get()?.cancel()
            holder.iconJobRef = null
        }
    }

    private fun loadAppIcon(
        packageManagerRef: WeakReference<PackageManager>,
        iconRef: WeakReference<ImageView>,
        packageName: String
    ): Drawable? {
        // Returns null when the package manager has been collected or getApplicationInfo throws,
        // for example because the package was uninstalled.
        val applicationInfo = try {
            val pm = packageManagerRef.get()
            pm?.getApplicationInfo(packageName, 0) ?: return null
        } catch (_: Exception) {
            return null
        }
        val iconView = iconRef.get() ?: return null
        // the view may have been rebound to another app meanwhile
        if (packageName == (iconView.tag as? String)) {
            return applicationInfo.loadIcon(activity.packageManager)
        }
        return null
    }

    private fun setIconIfTagMatches(
        iconRef: WeakReference<ImageView>,
        packageName: String,
        drawable: Drawable?
    ) {
        iconRef.get()?.let {
            // Checked again on the main thread, because the view can be rebound between loading
            // the icon and posting it.
            if (packageName == (it.tag as? String)) {
                it.setImageDrawable(drawable)
            }
        }
    }

    private fun bindItem(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        // This tag is the value that loadAppIcon and setIconIfTagMatches compare against.
        holder.appIcon.tag = app.pkgName
        // Clears the previous app's icon from a reused view until the new load completes.
        holder.appIcon.setImageDrawable(null)
        holder.enabledSwitch.text = FlashUtils.describePattern(activity, app, activity.defaultNotificationAlertPatternArray, numberFormat)
        holder.enabledSwitch.isChecked = app.enabled
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.apps_list_item, parent, false)
        return AppViewHolder(view, activity, this)
    }
}
