// Stand-in for the Bukkit API (no registry serves it): tasks run as the server ticks, on its main
// thread or, for the asynchronous ones, on another thread. Delays and periods are in ticks.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((failed, e) -> e.printStackTrace());
        return thread;
    });
    private volatile long currentTick;

    /** Runs the task on the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(task, 0, 0, false);
    }

    public BukkitTask runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0, true);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period, false);
    }

    public void cancelTask(int taskId) {
        tasks.removeIf(task -> task.id == taskId);
    }

    public List<BukkitTask> getPendingTasks() {
        return List.copyOf(tasks);
    }

    /** Called by the server on its main thread, 20 times a second: runs the tasks that are due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks) {
            if (task.nextRun > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                asyncExecutor.execute(task.runnable);
            } else {
                task.runnable.run();
            }
        }
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period, boolean async) {
        BukkitTask task = new BukkitTask(nextId.getAndIncrement(), runnable, currentTick + delay, period, async);
        tasks.add(task);
        return task;
    }
}
