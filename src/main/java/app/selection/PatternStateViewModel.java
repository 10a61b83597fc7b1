package app.selection;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

/**
 * Held by a ViewModel, so these values outlive activity recreation on configuration changes.
 */
public final class PatternStateViewModel extends ViewModel {

    private boolean active;
    private  final ArrayList<AppInfo> patterns=new ArrayList<>();


    /**
     * Returns the live list, so changes made by callers are kept here.
     */
    public final ArrayList<AppInfo> getPatterns() {
        return this.patterns;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
