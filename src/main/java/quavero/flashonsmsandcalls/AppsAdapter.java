/*
 * Adapter for a grid of app switches whose rows are AppEntry objects shared with the activity's
 * view model, so flipping a row changes the model's entry itself. A tap toggles the entry, sets
 * the model's changed flag and tells both pages to refresh. The settings button opens the pattern
 * screen for that app, and the activity gets the result under patternRequestCode.
 */
package quavero.flashonsmsandcalls;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Rows of the older select-apps screen. A tap on a row flips its app, and the settings button
 * opens the pattern screen for it.
 */
class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {
    final ActivitySelectFlashEnabledApps activity;
    /**
     * Kept by reference, not copied. clearItems and the list returned by getItems edit the very
     * list drawn here, so a caller that changes it must notify the adapter, as AllAppsFragment
     * does.
     */
    private final ArrayList<ActivitySelectFlashEnabledApps.AppEntry> items;

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final CompoundButton checkBox;
        final Button settingsButton;

        AppViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.apps_list_switch);
            settingsButton = itemView.findViewById(R.id.settings_img);
        }
    }

    AppsAdapter(ActivitySelectFlashEnabledApps activity, ArrayList<ActivitySelectFlashEnabledApps.AppEntry> items) {
        this.activity = activity;
        this.items = items;
    }

    ArrayList<ActivitySelectFlashEnabledApps.AppEntry> getItems() {
        return items;
    }

    void clearItems() {
        items.clear();
    }

    // Redraws the first row that shows this package, if any.
    void updateApp(String packageName) {
        // A package shown in no row is ignored, so the activity can notify both pages for every
        // change.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).packageName.equals(packageName)) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.apps_list_item, parent, false);
        final AppViewHolder holder = new AppViewHolder(view);
        // Listeners are attached once per holder and look up the entry by the holder's current
        // position at click time, because a recycled holder shows other rows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySelectFlashEnabledApps.AppEntry entry = items.get(holder.getAdapterPosition());
                entry.enabled = !entry.enabled;
                holder.checkBox.setChecked(entry.enabled);
                activity.viewModel.changed = true;
                // Both pages follow the change; each redraws or drops its own row.
                activity.notifyEnabledAppChanged(entry.packageName);
                activity.notifyAllAppChanged(entry.packageName);
            }
        });
        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySelectFlashEnabledApps.AppEntry entry = items.get(holder.getAdapterPosition());
                // Apps that canSetPattern rejects get no pattern screen; the tap is dropped.
                if (!activity.canSetPattern(entry.packageName)) {
                    return;
                }
                Intent intent = new Intent(activity, ActivitySetNotificationFlashAlertPattern.class);
                intent.putExtra("pkg", entry.packageName);
                intent.putExtra("n_type", "app");
                intent.putExtra("name", entry.label);
                // The request goes through the activity, so the result returns to it rather than
                // to this adapter.
                activity.startActivityForResult(intent, activity.patternRequestCode);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        ActivitySelectFlashEnabledApps.AppEntry entry = items.get(position);
        holder.checkBox.setText(entry.label);
        holder.checkBox.setChecked(entry.enabled);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
