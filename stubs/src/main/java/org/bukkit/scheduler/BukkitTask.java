// Stand-in for the Bukkit API (no registry serves it): a task that the scheduler holds.
package org.bukkit.scheduler;

public final class BukkitTask {

    final int id;
    final Runnable runnable;
    final long period;
    final boolean async;
    long nextRun;

    BukkitTask(int id, Runnable runnable, long nextRun, long period, boolean async) {
        this.id = id;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
        this.async = async;
    }

    public int getTaskId() {
        return id;
    }
}
