/*
 * Binds ActivityLog entries to rows of an Android list view. getView takes the entry at a position
 * and gets a row from initializeViewHolder, either a recycled row or a newly inflated one whose
 * TextViews are cached in a DefaultViewHolder tag. It then fills in the log ID, URL and payload
 * text. The adapter reads its own items field, which updateList replaces before it notifies the
 * list.
 */
package uk.co.ixnenex.innovise.portertrac2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.ixnenex.innovise.portertrac2.R;
import uk.co.ixnenex.innovise.portertrac2.model.ActivityLog;

public class ActivityLogAdapter extends ArrayAdapter<ActivityLog> {
    private Context context;
    private List<ActivityLog> items;
    private boolean expandAll;
    private List<Integer> expandedActivities;

    public boolean isExpandAll() {
        return expandAll;
    }

    public void setExpandAll(boolean expandAll) {
        this.expandAll = expandAll;
    }

    public ActivityLogAdapter(Context context, int resource, List<ActivityLog> items, boolean expandAll) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.expandAll = expandAll;
        this.expandedActivities = new ArrayList<>();
    }

    /**
     * Only this adapter's field changes. The list held by the ArrayAdapter superclass stays the
     * one passed to the constructor, so getCount and getItem are overridden to read items and the
     * list view sees the new data.
     */
    public void updateList(List<ActivityLog> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ActivityLog getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ActivityLog activityLog = items.get(position);
        convertView = initializeViewHolder(expandAll || expandedActivities.contains(activityLog.getId()), convertView);
        // initializeViewHolder sets the tag whenever it inflates a row, so every row that reaches
        // this line already carries a holder.
        DefaultViewHolder dvh = (DefaultViewHolder)convertView.getTag();

        dvh.txtActivityId.setText("Log ID:" + activityLog.getId());
        dvh.txtActivityURL.setText(activityLog.getActivityURL());
        dvh.txtActivityPayload.setText(activityLog.getActivityPayloadString(true));

        return convertView;
    }

    private View initializeViewHolder(boolean detailed, View convertView) {
        // A recycled row keeps its looked-up TextViews in its tag, so findViewById runs only once
        // for each inflated row.
        if (convertView == null){
            DefaultViewHolder viewHolder = new DefaultViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (detailed) {
                // With a null root the attach flag is ignored, and the inflated row is returned
                // unattached.
                convertView = inflater.inflate(R.layout.listview_item_activity_log, null, true);
            } else {
                // There is one row layout, so a compact row uses it too.
                convertView = inflater.inflate(R.layout.listview_item_activity_log, null, true);
            }

            viewHolder.txtActivityId = convertView.findViewById(R.id.txt_activity_id);
            viewHolder.txtActivityURL = convertView.findViewById(R.id.txt_activity_url);
            viewHolder.txtActivityPayload = convertView.findViewById(R.id.txt_activity_payload);
            convertView.setTag(viewHolder);
        }
        return convertView;
    }

    private static class DefaultViewHolder {
        TextView txtActivityId;
        TextView txtActivityURL;
        TextView txtActivityPayload;
    }
}
