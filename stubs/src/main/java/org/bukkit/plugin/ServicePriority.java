// Stand-in for the Bukkit API (no registry serves it): the rank of a service provider.
package org.bukkit.plugin;

public enum ServicePriority {
    Highest
}
