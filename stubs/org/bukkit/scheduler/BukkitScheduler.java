// Stand-in for the Paper server API: runs tasks as the server's tick count advances. "Asynchronous"
// tasks run on the thread that advances the tick here.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs the tasks due in it. */
    public void tick() {
        currentTick++;
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : List.copyOf(tasks)) {
            if (!task.isCancelled() && task.nextTick <= currentTick) {
                task.nextTick += task.period;
                task.runnable.run();
            }
        }
    }
}
