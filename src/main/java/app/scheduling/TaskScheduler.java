/*
 * Declares binding a task class to a reminder spec, returning a TaskScheduler.
 */
package app.scheduling;

import app.model.ReminderSpec;

public interface TaskScheduler {
    public TaskScheduler bindTask(Class task, ReminderSpec reminderSpec);
}
