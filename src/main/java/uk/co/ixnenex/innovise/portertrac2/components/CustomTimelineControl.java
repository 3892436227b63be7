/*
 * Provides a panel that shows a task's planned, maximum, estimated and actual start and end times.
 * setTask stores the task, fills the fields from it through updateDisplay and makes the panel
 * visible. Any time the task lacks is shown as three dashes through ApplicationData.IfNull. The
 * panel holds only the last task given and does not refresh on its own, so changed task data needs
 * another setTask call.
 */
package uk.co.ixnenex.innovise.portertrac2.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.ixnenex.innovise.portertrac2.ApplicationData;
import uk.co.ixnenex.innovise.portertrac2.R;
import uk.co.ixnenex.innovise.portertrac2.model.TaskItem;

public class CustomTimelineControl extends LinearLayout {

    /**
     * The last task passed to setTask; null until then.
     */
    private TaskItem mTask;

    private Context context;

    private TextView tvPlannedStart;
    private TextView tvPlannedEnd;
    private TextView tvMaxStart;
    private TextView tvMaxEnd;
    private TextView tvEstimatedStart;
    private TextView tvEstimatedEnd;
    private TextView tvActualStart;
    private TextView tvActualEnd;

    public CustomTimelineControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_timeline_control, this, true);

        tvPlannedStart = findViewById(R.id.txt_planned_start);
        tvPlannedEnd = findViewById(R.id.txt_planned_end);
        tvMaxStart = findViewById(R.id.txt_max_start);
        tvMaxEnd = findViewById(R.id.txt_max_end);
        tvEstimatedStart = findViewById(R.id.txt_estimated_start);
        tvEstimatedEnd = findViewById(R.id.txt_estimated_end);
        tvActualStart = findViewById(R.id.txt_actual_start);
        tvActualEnd = findViewById(R.id.txt_actual_end);
    }

    //----------------------------------------------------------------------------------------------
    // TASK ITEM

    public void setTask(TaskItem task) {
        // The task must not be null, because updateDisplay reads it directly.
        mTask = task;
        updateDisplay();
        // Shows the panel whether or not it was hidden before, so a layout can keep it hidden
        // until a task exists.
        setVisibility(VISIBLE);
    }

    public TaskItem getTask() {
        return mTask;
    }

    //----------------------------------------------------------------------------------------------
    // WIDGET DISPLAY

    private void updateDisplay() {
        // Each time falls back to "---" when the task returns null for it, so a task with no start
        // time recorded shows dashes in that field.
        tvPlannedStart.setText(ApplicationData.IfNull(mTask.getPlannedStartTime(), "---"));
        tvPlannedEnd.setText(ApplicationData.IfNull(mTask.getPlannedEndTime(), "---"));
        tvMaxStart.setText(ApplicationData.IfNull(mTask.getMaxStartTime(), "---"));
        tvMaxEnd.setText(ApplicationData.IfNull(mTask.getMaxEndTime(), "---"));
        tvActualStart.setText(ApplicationData.IfNull(mTask.getStartTime(), "---"));
        tvActualEnd.setText(ApplicationData.IfNull(mTask.getEndTime(), "---"));
        // The estimated end is shown only for a started task with an estimated time, and is "---"
        // otherwise, which also clears a value left from an earlier task.
        if (mTask.getStatus().id == TaskItem.TASK_STATUS_STARTED && mTask.isTimeEstimated()) tvEstimatedEnd.setText(mTask.getNextDeadline());
        else tvEstimatedEnd.setText("---");
    }

}
