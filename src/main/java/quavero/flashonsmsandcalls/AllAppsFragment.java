package quavero.flashonsmsandcalls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Second page of the older select-apps screen: only the enabled apps, with a disable-all button.
 */
public class AllAppsFragment extends Fragment {
    AppsAdapter adapter;
    RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ActivitySelectFlashEnabledApps activity = (ActivitySelectFlashEnabledApps) requireActivity();
        View view = inflater.inflate(R.layout.activity_select_flash_enabled_apps, container, false);
        view.findViewById(R.id.search_editText).setVisibility(View.GONE);
        Button button = view.findViewById(R.id.select_all_button1);
        button.setText(R.string.disable_all);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.clearAllSelections();
            }
        });
        adapter = new AppsAdapter(activity, new ArrayList<ActivitySelectFlashEnabledApps.AppEntry>());
        recyclerView = view.findViewById(R.id.listView1);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, activity.getColumnCount()));
        recyclerView.setAdapter(adapter);
        activity.allAppsFragmentRef = new WeakReference<>(this);
        updateApp(null);
        return view;
    }

    /**
     * The list is rebuilt from the enabled entries of the model, so a changed app is added,
     * redrawn or dropped as its state says.
     */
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

    @Override
    public void onDestroyView() {
        adapter = null;
        recyclerView = null;
        super.onDestroyView();
    }
}
