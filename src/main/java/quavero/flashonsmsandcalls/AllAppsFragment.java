package quavero.flashonsmsandcalls;

import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;

/**
 * Second page of the older select-apps screen: only the enabled apps, with a disable-all button.
 */
public class AllAppsFragment extends EnabledAppsFragment {

    @Override
    void setUpPage(final ActivitySelectFlashEnabledApps activity, Button button) {
        button.setText(R.string.disable_all);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.clearAllSelections();
            }
        });
        activity.allAppsFragmentRef = new WeakReference<>(this);
        updateApp(null);
    }

    /**
     * The list is rebuilt from the enabled entries of the model, so a changed app is added,
     * redrawn or dropped as its state says.
     */
    @Override
    void updateApp(String packageName) {
        if (adapter == null) {
            return;
        }
        ActivitySelectFlashEnabledApps activity = (ActivitySelectFlashEnabledApps) requireActivity();
        adapter.clearItems();
        for (ActivitySelectFlashEnabledApps.AppEntry entry : activity.viewModel.apps) {
            if (entry.enabled) {
                adapter.getItems().add(entry);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
