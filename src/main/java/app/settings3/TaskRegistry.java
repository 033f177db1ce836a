package app.settings3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent tasks the management console (and push messages) can ask for, by task type: each
 * registration names the task and holds the object that runs it.
 */
public class TaskRegistry {

    /** Registrations by task type. */
    public static final Map REGISTRY = new ConcurrentHashMap();

    /** The same registrations, as the push handler reads them. */
    public static final Map tasks = REGISTRY;

    public final String name;
    public final Object task;

    public TaskRegistry(String name, Object task) {
        this.name = name;
        this.task = task;
    }

    /** Registers (or replaces) the task run for the given task type; the type is also its name. */
    public static TaskRegistry register(String taskType, Object task) {
        TaskRegistry registration = new TaskRegistry(taskType, task);
        REGISTRY.put(taskType, registration);
        return registration;
    }

    public String getName() {
        return name;
    }

    public Object getTask() {
        return task;
    }
}
