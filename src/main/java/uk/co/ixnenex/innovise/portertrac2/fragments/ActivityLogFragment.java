/*
 * Shows stored activity-log entries in a list filtered by sync status, with radio buttons
 * switching between pending (failed) and processed (successful) entries. A filter change fetches
 * the matching entries and installs a new adapter, while the Observer update callback refetches
 * with the current filter into the existing adapter. Tapping an entry puts its text on the
 * clipboard. showSyncStatus is the shared state between these paths: it is set from the arguments,
 * overwritten by the filter buttons, and read by both reload paths.
 */
package uk.co.ixnenex.innovise.portertrac2.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Observable;
import java.util.Observer;

import uk.co.ixnenex.innovise.portertrac2.R;
import uk.co.ixnenex.innovise.portertrac2.adapters.ActivityLogAdapter;
import uk.co.ixnenex.innovise.portertrac2.model.ActivityLog;

public class ActivityLogFragment extends Fragment implements Observer {
    private static final String ARG_SYNC_STATUS = "sync_status_type";
    private ListView list;
    /**
     * Sync status value passed to ActivityLog.fetchActivities; it starts from the fragment
     * argument and changes with the selected filter.
     */
    private int showSyncStatus;
    private ActivityLogAdapter activityLogAdapter;

    public ActivityLogFragment() {

    }

    /**
     * Stores the status in the arguments bundle so it is read back in onCreate, including when the
     * fragment is recreated.
     */
    public static ActivityLogFragment newInstance(int val) {
        ActivityLogFragment fragment = new ActivityLogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SYNC_STATUS, val);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showSyncStatus = getArguments().getInt(ARG_SYNC_STATUS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_activity_log, container,
                false);

        list = view.findViewById(R.id.activityLogList);

        // Tapping an entry copies it to the clipboard
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from whichever adapter the last filter change installed, so the position
                // matches the list currently shown.
                ActivityLog activityLog
                        = activityLogAdapter.getItem(position);
                ClipboardManager clipboard = (ClipboardManager)
                        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is the app name followed by " Activity Log", and the copied text
                // is the entry's toString.
                ClipData clip = ClipData.newPlainText(
                        getResources().getString(R.string.app_name)
                                + " Activity Log",
                        activityLog.toString());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getActivity(),
                        getResources().getString(R.string.hint_activity_log_copied),
                        Toast.LENGTH_LONG).show();
            }
        });

        RadioGroup btnsFilter = view.findViewById(R.id.rg_activity_log_filter);

        btnsFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id keeps the previous status, and the list is still reloaded
                // with it.
                switch (checkedId) {
                    case R.id.btn_show_pending_errors:
                        showSyncStatus = ActivityLog.SYNC_STATUS_FAIL;
                        break;
                    case R.id.btn_show_processed_errors:
                        showSyncStatus = ActivityLog.SYNC_STATUS_SUCCESS;
                        break;
                }

                // A new adapter is built on each change rather than updating the old one, so the
                // click handler and update both reach this instance through the field.
                activityLogAdapter = new ActivityLogAdapter(
                        view.getContext(),
                        R.layout.listview_item_activity_log,
                        ActivityLog.fetchActivities(showSyncStatus),
                        true);

                list.setAdapter(activityLogAdapter);
            }
        });

        // Checking the pending-errors button lets the listener above load the first list, showing
        // failed entries.
        btnsFilter.check(R.id.btn_show_pending_errors);

        return view;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Until a filter change has built an adapter there is nothing to refresh, so the
        // notification is ignored; otherwise the existing adapter receives the refetched entries.
        if (activityLogAdapter != null) {
            activityLogAdapter.updateList(ActivityLog.fetchActivities(showSyncStatus));
        }
    }
}
