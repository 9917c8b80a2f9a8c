package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit scheduler: tasks run on the main thread at the tick they are due. */
public class BukkitScheduler {
    private record Task(long due, Plugin plugin, Runnable task) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private volatile long currentTick;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    /** Any thread may schedule; a disabled plugin may not. */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        synchronized (tasks) {
            tasks.add(new Task(currentTick + Math.max(1, delay), plugin, task));
        }
    }

    /** One tick of the main thread: runs the tasks now due. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(task -> task.due() <= currentTick && due.add(task));
        }
        for (Task task : due) {
            // Only RuntimeException is caught, so an Error stops the tick; Bukkit logs any
            // Throwable.
            try {
                task.task().run();
            } catch (RuntimeException e) {
                task.plugin().getLogger().log(Level.SEVERE, "Task failed", e);
            }
        }
    }
}
