/*
 * Supplies two ViewPager2 pages: position 0 is the app-selection fragment, and every other
 * position is the enabled-apps list.
 */
package app.selection

import quavero.flashonsmsandcalls.ActivitySelectEnabledApps
import quavero.flashonsmsandcalls.SelectEnabledAppsFragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class AppsPagerAdapter(activity: ActivitySelectEnabledApps) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int {
        return 2
    }

    override fun createFragment(position: Int) = when (position) {
        0 -> SelectEnabledAppsFragment()
        else -> AppsListFragment()
    }
}
