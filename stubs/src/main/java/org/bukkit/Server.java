// Stand-in for the Bukkit API (no registry serves it): what a server offers its plugins.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /** Every player who has ever joined. */
    OfflinePlayer[] getOfflinePlayers();

    OfflinePlayer getOfflinePlayer(String name);

    /** A player never seen has a null name. */
    OfflinePlayer getOfflinePlayer(UUID uuid);
}
