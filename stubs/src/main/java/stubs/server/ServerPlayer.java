// Stand-in for the server's players (part of the host, not served): messages print as [NAME] message.
package stubs.server;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ServerPlayer extends ServerSender implements Player {

    private final UUID uuid;
    private final String name;

    ServerPlayer(UUID uuid, String name) {
        super("[" + name + "] ");
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Online from the join until the quit's listeners have run. */
    @Override
    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().stream().anyMatch(player -> player.getUniqueId().equals(uuid));
    }
}
