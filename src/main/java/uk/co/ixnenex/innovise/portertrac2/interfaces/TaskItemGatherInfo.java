/*
 * Host callbacks for requested task status changes and break requests; MealFragment passes true to
 * start a break and false to end it.
 */
package uk.co.ixnenex.innovise.portertrac2.interfaces;

import uk.co.ixnenex.innovise.portertrac2.model.TaskItem;

public interface TaskItemGatherInfo {

    void onUpdateTaskStatus(TaskItem task,
                            TaskItem.TaskItemRequestedState status);

    void onUpdateBreakStatus(boolean fullBreak,
                             boolean requestedStarted);
}
