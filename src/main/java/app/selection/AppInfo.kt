/*
 * Per-app entry: package, label, enabled flag, repeat count and pattern.
 */
package app.selection

class AppInfo(val pkgName: String, val appName: String, var enabled: Boolean, val canDisable: Boolean) {
    var repeats: Int = -1

    var pattern: LongArray? = null
}
