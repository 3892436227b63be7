/*
 * Binds TaskItem entries to list rows using two layouts, a compact one and a detailed one, chosen
 * per row by expandAll or by whether the task's id is in expandedTasks. getView gets a matching
 * row from initializeViewHolder. It then sets the row's text and colours, and the visibility of
 * the start, end, hold, resume and upcoming buttons, from the task's state and the UserSession
 * permissions. Each action button carries its row position as a tag. The button's listener looks
 * the task up with getItem and passes the requested state to the TaskItemGatherInfo callback.
 * toggleDetails flips a task's expansion and clears its sync highlight.
 */
package uk.co.ixnenex.innovise.portertrac2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.ixnenex.innovise.portertrac2.R;
import uk.co.ixnenex.innovise.portertrac2.components.CustomLabeledTextView;
import uk.co.ixnenex.innovise.portertrac2.components.CustomTimelineControl;
import uk.co.ixnenex.innovise.portertrac2.interfaces.TaskItemGatherInfo;
import uk.co.ixnenex.innovise.portertrac2.model.DatabaseHandler;
import uk.co.ixnenex.innovise.portertrac2.model.TaskItem;
import uk.co.ixnenex.innovise.portertrac2.model.UserSession;

public class TaskListAdapter extends ArrayAdapter<TaskItem> {
    private Context context;
    private List<TaskItem> tasks;
    private boolean expandAll;
    /**
     * Holds the ids of tasks expanded one at a time; toggleDetails adds and removes them, and
     * expandAll overrides the list for every row.
     */
    private List<Integer> expandedTasks;
    /**
     * Receives every button action and the acknowledge request sent from toggleDetails.
     */
    private TaskItemGatherInfo taskItemGatherInfo;

    public boolean isExpandAll() {
        return expandAll;
    }

    public void setExpandAll(boolean expandAll) {
        this.expandAll = expandAll;
    }

    public TaskListAdapter(Context context, int resource, List<TaskItem> tasks, boolean expandAll, TaskItemGatherInfo taskItemGatherInfo) {
        super(context, resource, tasks);
        this.context = context;
        this.tasks = tasks;
        this.expandAll = expandAll;
        this.expandedTasks = new ArrayList<>();
        this.taskItemGatherInfo = taskItemGatherInfo;
    }

    /**
     * Only this adapter's field is replaced, and getCount and getItem read that field rather than
     * the superclass's list.
     */
    public void updateList(List<TaskItem> tasks) {
        this.tasks = tasks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public TaskItem getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        boolean showDetails;
        TaskItem task = tasks.get(position);
        if (expandAll) {
            showDetails = true;
        }
        else {
            // Membership is tested by Integer value, so a task stays expanded across list
            // refreshes as long as its id stays the same.
            showDetails = expandedTasks.contains(task.getId()) ;
        }
        convertView = initializeViewHolder(showDetails, convertView);
        DefaultViewHolder dvh = (DefaultViewHolder)convertView.getTag();

        dvh.txtTaskId.setText("Task ID:" + task.getId());
        // A tick after the id marks a task that needs no acknowledgement.
        if (!task.isAcknowledgementRequired()) {
            dvh.txtTaskId.append(" ✓");
        }
        dvh.txtTaskType.setText(task.getTaskType().toString(false));
        // New and updated tasks each get their own row colour; every other sync status gets the
        // normal colour.
        switch (task.getSyncStatus()) {
            case TaskItem.TASK_SYNC_NEW:
                convertView.setBackgroundColor(context.getResources().getColor(R.color.task_sync_new, null));
                break;
            case TaskItem.TASK_SYNC_UPDATE:
                convertView.setBackgroundColor(context.getResources().getColor(R.color.task_sync_update, null));
                break;
            default:
                convertView.setBackgroundColor(context.getResources().getColor(R.color.task_sync_ok, null));
                break;
        }

        // The priority or normal title colour is set first, and the held check then overwrites
        // either one. So a held high-priority task shows the held colour but keeps its priority
        // icon.
        if (task.isHighPriority()) {
            dvh.taskTitle.setBackgroundColor(convertView.getResources().getColor(R.color.task_assigned_priority, null));
            dvh.imgPriorityIcon.setVisibility(View.VISIBLE);
        }
        else {
            dvh.taskTitle.setBackgroundColor(convertView.getResources().getColor(R.color.task_assigned, null));
            dvh.imgPriorityIcon.setVisibility(View.GONE);
        }

        if (task.isHeld()) {
            dvh.taskTitle.setBackgroundColor(convertView.getResources().getColor(R.color.task_held, null));
        }

        // toString receives !showDetails, so compact rows pass true and detailed rows pass false.
        // Room text is passed only when the session uses rooms; otherwise the second value is
        // null.
        dvh.txtFrom.setValue(task.getFromLocation().toString(!showDetails), UserSession.getInstance().useRooms() ? task.getFromRoom().toString(!showDetails) : null);
        dvh.txtTo.setValue(task.getToLocation().toString(!showDetails), UserSession.getInstance().useRooms() ? task.getToRoom().toString(!showDetails) : null);
        dvh.txtVia.setValue(task.getTransportType().toString(!showDetails), null);
        // A view missing from the inflated layout comes back null from findViewById. Without a
        // patient field, a non-empty name is appended to the task type text instead.
        if (dvh.txtPatient == null) {
            if (!task.getPatientName().isEmpty()) {
                dvh.txtTaskType.append("\r\nPatient: " + task.getPatientName());
            }
        }
        else {
            dvh.txtPatient.setValue(task.getPatientName(), null);
        }
        // The porter, category, comments, deadline, verification type and timeline views are each
        // optional per layout and are skipped when absent.
        if (dvh.txtPorter != null) {
            dvh.txtPorter.setValue(task.getPorter().toString(!showDetails), task.getAssistant().toString(!showDetails));
        }
        if (dvh.txtCategory != null) {
            dvh.txtCategory.setValue(task.getCategoryType().toString(!showDetails), null);
        }
        if (dvh.txtComments != null) {
            dvh.txtComments.setValue(task.getSupervisorComment(), null);
        }
        if (dvh.txtDeadline != null) {
            dvh.txtDeadline.setValue(task.getNextDeadline(), null);
        }
        if (dvh.txtVerificationType != null) {
            dvh.txtVerificationType.setValue(task.getVerificationType().toString(), null);
        }

        // The notice shows only when an assistant is required and the assistant's id is 0.
        if (task.getAssistant().id == 0 && task.isAssistantRequired()) {
            dvh.txtAssistantRequired.setVisibility(View.VISIBLE);
        }
        else {
            dvh.txtAssistantRequired.setVisibility(View.GONE);
        }

        String timerText = task.getTimerText();
        if (timerText == "" && !UserSession.getInstance().isOnline()) {
            timerText = "N/A - OFFLINE";
        }
        dvh.txtTaskTimer.setText(timerText);
        // A negative timer turns the text to the overdue colour. Otherwise the colour is reset to
        // black, because a recycled row may still carry the overdue colour.
        if (task.getTimer() < 0) {
            dvh.txtTaskTimer.setTextColor(convertView.getResources().getColor(R.color.task_overdue, null));
        }
        else {
            dvh.txtTaskTimer.setTextColor(convertView.getResources().getColor(R.color.black, null));
        }

        if (dvh.timelineControl != null && UserSession.getInstance().allowPDASettings()) {
            dvh.timelineControl.setTask(task);
        }

        // Position tags are rewritten on every bind because a recycled row may have shown another
        // task, and the listeners read them back to find the task.
        dvh.btnStartTask.setTag(position);
        dvh.btnEndTask.setTag(position);
        dvh.btnHoldTask.setTag(position);
        dvh.btnResumeTask.setTag(position);
        // Button visibility is decided in layers, and each later step can only override earlier
        // ones: started state, then held, then permissions, then creation time. Example: for a
        // started, held task, this step shows End, then the held step hides Start and End and
        // shows Resume.
        if (task.isStarted()) {
            dvh.btnStartTask.setVisibility(View.GONE);
            dvh.btnEndTask.setVisibility(View.VISIBLE);
        }
        else {
            dvh.btnStartTask.setVisibility(View.VISIBLE);
            dvh.btnEndTask.setVisibility(View.GONE);
        }
        if (task.isHeld()) {
            dvh.btnResumeTask.setVisibility(View.VISIBLE);
            dvh.btnHoldTask.setVisibility(View.GONE);
            dvh.btnStartTask.setVisibility(View.GONE);
            dvh.btnEndTask.setVisibility(View.GONE);
        }
        else {
            dvh.btnResumeTask.setVisibility(View.GONE);
            dvh.btnHoldTask.setVisibility(View.VISIBLE);
        }

        // Permission checks only hide buttons; they never show a button that the task state hid.
        if (!UserSession.getInstance().allowPDATimeManagement()) {
            dvh.btnStartTask.setVisibility(View.GONE);
            dvh.btnEndTask.setVisibility(View.GONE);
        }
        if (!UserSession.getInstance().allowPDAResume()) {
            dvh.btnResumeTask.setVisibility(View.GONE);
        }
        if (!UserSession.getInstance().allowPDAHold()) {
            dvh.btnHoldTask.setVisibility(View.GONE);
        }

        // A task created in the future greys its timer, copies the timer text onto the upcoming
        // button and hides all four action buttons, whatever the earlier steps chose.
        if (task.getCreatedAt().getTime() > new Date().getTime()) {
            dvh.txtTaskTimer.setTextColor(convertView.getResources().getColor(R.color.grey, null));
            dvh.btnUpcomingTask.setText(dvh.txtTaskTimer.getText());
            dvh.btnUpcomingTask.setVisibility(View.VISIBLE);
            dvh.btnStartTask.setVisibility(View.GONE);
            dvh.btnEndTask.setVisibility(View.GONE);
            dvh.btnHoldTask.setVisibility(View.GONE);
            dvh.btnResumeTask.setVisibility(View.GONE);
        }
        else {
            dvh.btnUpcomingTask.setVisibility(View.GONE);
        }
        return convertView;
    }

    private View initializeViewHolder(boolean detailed, View convertView) {
        // A recycled row is reused only if its layout matches the requested detail level
        boolean createNew = false;
        // A null row always causes an inflate; otherwise the row's root id shows which layout it
        // was inflated from.
        if (convertView != null) {
            if (detailed && convertView.getId() != R.id.listview_expanded) {
                createNew = true;
            }
            if (!detailed && convertView.getId() != R.id.listview_compact) {
                createNew = true;
            }
        }
        else {
            createNew = true;
        }
        if (createNew){
            DefaultViewHolder viewHolder = new DefaultViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (detailed) {
                // The lookups below use one set of ids for either layout. An id absent from the
                // inflated layout leaves its holder field null, which getView checks for the
                // optional fields.
                convertView = inflater.inflate(R.layout.listview_item_task_detailed, null, true);
            }
            else {
                convertView = inflater.inflate(R.layout.listview_item_task, null, true);
            }

            viewHolder.taskTitle = convertView.findViewById(R.id.lvi_task_title);
            viewHolder.txtTaskId = convertView.findViewById(R.id.lvi_task_id);
            viewHolder.txtTaskType = convertView.findViewById(R.id.lvi_task_type);
            viewHolder.txtTaskTimer = convertView.findViewById(R.id.lvi_task_timer);
            viewHolder.imgPriorityIcon = convertView.findViewById(R.id.img_priority_icon);
            viewHolder.txtFrom = convertView.findViewById(R.id.txt_from);
            viewHolder.txtTo = convertView.findViewById(R.id.txt_to);
            viewHolder.txtVia = convertView.findViewById(R.id.txt_via);
            viewHolder.txtPatient = convertView.findViewById(R.id.txt_patient);
            viewHolder.txtComments = convertView.findViewById(R.id.txt_comments);
            viewHolder.txtPorter = convertView.findViewById(R.id.txt_porter);
            viewHolder.txtAssistant = convertView.findViewById(R.id.txt_assistant);
            viewHolder.txtCategory = convertView.findViewById(R.id.txt_category);
            viewHolder.txtDeadline = convertView.findViewById(R.id.txt_deadline);
            viewHolder.txtVerificationType = convertView.findViewById(R.id.txt_verification_type);
            viewHolder.txtAssistantRequired = convertView.findViewById(R.id.txt_assistant_required);
            viewHolder.btnStartTask = convertView.findViewById(R.id.btn_start_task);
            viewHolder.btnEndTask = convertView.findViewById(R.id.btn_end_task);
            viewHolder.btnHoldTask = convertView.findViewById(R.id.btn_hold_task);
            viewHolder.btnResumeTask = convertView.findViewById(R.id.btn_resume_task);
            viewHolder.btnUpcomingTask = convertView.findViewById(R.id.btn_upcoming_task);
            viewHolder.timelineControl = convertView.findViewById(R.id.tc_timeline);
            // Listeners are attached once per inflated row and are shared adapter fields that find
            // their task through the button tag, so rebinding a row only needs a new tag.
            viewHolder.btnStartTask.setOnClickListener(startTask);
            viewHolder.btnEndTask.setOnClickListener(endTask);
            viewHolder.btnHoldTask.setOnClickListener(holdTask);
            viewHolder.btnResumeTask.setOnClickListener(resumeTask);

            convertView.setTag(viewHolder);
        }
        return convertView;
    }

    /**
     * Always returns true. A task flagged new or updated is first marked OK and saved. If it also
     * needs acknowledgement and the session allows that, the acknowledge request is sent and the
     * expansion is left unchanged. Otherwise the id is toggled in expandedTasks.
     */
    public boolean toggleDetails(TaskItem task) {
        Integer taskId = task.getId();
        if (task.getSyncStatus() != TaskItem.TASK_SYNC_OK) {
            task.setSyncStatus(TaskItem.TASK_SYNC_OK);
            task.save(DatabaseHandler.getInstance());
            if (task.isAcknowledgementRequired() && UserSession.getInstance().allowAcknowledgeTask()) {
                taskItemGatherInfo.onUpdateTaskStatus(task, TaskItem.TaskItemRequestedState.TASK_ACKNOWLEDGE);
                return true;
            }
        }
        if (expandedTasks.contains(taskId)) {
            // taskId is a boxed Integer, so remove(Object) deletes the id by value instead of
            // treating it as an index.
            expandedTasks.remove(taskId);
        }
        else {
            expandedTasks.add(taskId);
        }
        // The refresh rebinds the rows, so the toggled task gets the other layout through
        // initializeViewHolder.
        notifyDataSetChanged();
        return true;
    }

    private View.OnClickListener startTask = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the position set in getView, and it indexes the current tasks list.
            final int position = (Integer)v.getTag();
            TaskItem task = getItem(position);
            taskItemGatherInfo.onUpdateTaskStatus(task, TaskItem.TaskItemRequestedState.TASK_START);
        }
    };

    private View.OnClickListener endTask = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (Integer)v.getTag();
            TaskItem task = getItem(position);
            taskItemGatherInfo.onUpdateTaskStatus(task, TaskItem.TaskItemRequestedState.TASK_END);
        }
    };

    private View.OnClickListener holdTask = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (Integer)v.getTag();
            TaskItem task = getItem(position);
            taskItemGatherInfo.onUpdateTaskStatus(task, TaskItem.TaskItemRequestedState.TASK_HOLD);
        }
    };

    private View.OnClickListener resumeTask = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (Integer)v.getTag();
            TaskItem task = getItem(position);
            taskItemGatherInfo.onUpdateTaskStatus(task, TaskItem.TaskItemRequestedState.TASK_RESUME);
        }
    };

    /**
     * Holds the looked-up views of one row and is stored as the row's tag, so the lookups run once
     * per inflation.
     */
    private static class DefaultViewHolder {
        LinearLayout taskTitle;
        TextView txtTaskId;
        TextView txtTaskType;
        TextView txtTaskTimer;
        TextView txtAssistantRequired;
        ImageView imgPriorityIcon;
        CustomLabeledTextView txtFrom;
        CustomLabeledTextView txtTo;
        CustomLabeledTextView txtVia;
        CustomLabeledTextView txtPatient;
        CustomLabeledTextView txtComments;
        CustomLabeledTextView txtPorter;
        CustomLabeledTextView txtAssistant;
        CustomLabeledTextView txtCategory;
        CustomLabeledTextView txtDeadline;
        CustomLabeledTextView txtVerificationType;
        Button btnStartTask;
        Button btnEndTask;
        Button btnHoldTask;
        Button btnResumeTask;
        Button btnUpcomingTask;
        CustomTimelineControl timelineControl;
    }
}
