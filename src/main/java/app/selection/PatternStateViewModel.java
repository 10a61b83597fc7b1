/*
 * A ViewModel holding a list of AppInfo entries and a changed flag. getApps returns the list
 * object itself, so callers edit it in place rather than a copy.
 */
package app.selection;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public final class PatternStateViewModel extends ViewModel {

    private boolean changed;
    private  final ArrayList<AppInfo> apps=new ArrayList<>();


    public final ArrayList<AppInfo> getApps() {
        return this.apps;
    }

    public final boolean getChanged() {
        return this.changed;
    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }
}
