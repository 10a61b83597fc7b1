/*
 * Fragment for one page of the app grid. It inflates the list layout with the search box hidden,
 * gives the adapter a copy of the model's app list, and then calls setUpPage. AllAppsFragment
 * overrides setUpPage to change the button and list only enabled apps. The activity reaches each
 * page through a weak reference and calls updateApp on it.
 */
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
 * First page of the older select-apps screen: every installed app, with a select-all button.
 */
public class EnabledAppsFragment extends Fragment {
    AppsAdapter adapter;
    RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ActivitySelectFlashEnabledApps activity = (ActivitySelectFlashEnabledApps) requireActivity();
        View view = inflater.inflate(R.layout.activity_select_flash_enabled_apps, container, false);
        view.findViewById(R.id.search_editText).setVisibility(View.GONE);
        // A new list holding the same entries, so a page can drop rows without touching the model
        // while toggles still change the shared entries.
        adapter = new AppsAdapter(activity, new ArrayList<>(activity.viewModel.apps));
        recyclerView = view.findViewById(R.id.listView1);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, activity.getColumnCount()));
        recyclerView.setAdapter(adapter);
        // Called last so overrides find the adapter already set. AllAppsFragment's version does
        // not call this one, so only this page sets enabledAppsFragmentRef.
        setUpPage(activity, (Button) view.findViewById(R.id.select_all_button1));
        return view;
    }

    // Binds the page's button and lets the activity reach this page.
    void setUpPage(final ActivitySelectFlashEnabledApps activity, Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectAll();
            }
        });
        // A weak reference, so the activity does not keep this fragment alive.
        activity.enabledAppsFragmentRef = new WeakReference<>(this);
    }

    void updateApp(String packageName) {
        if (adapter != null) {
            adapter.updateApp(packageName);
        }
    }

    @Override
    public void onDestroyView() {
        // With the adapter gone, updateApp does nothing until the view is created again.
        adapter = null;
        recyclerView = null;
        super.onDestroyView();
    }
}
