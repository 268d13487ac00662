// Stand-in for the Bukkit API (no registry serves it): handlers run from the first to the last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL
}
