// Stand-in for the Bukkit API (no registry serves it): services that plugins offer each other, such
// as Vault's Economy.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class ServicesManager {

    private record Registration(Object provider, ServicePriority priority) {
    }

    private final Map<Class<?>, List<Registration>> registrations = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, JavaPlugin plugin, ServicePriority priority) {
        registrations.computeIfAbsent(service, key -> new ArrayList<>()).add(new Registration(provider, priority));
    }

    /** The provider of the highest priority, or null when none is registered. */
    public <T> T load(Class<T> service) {
        return registrations.getOrDefault(service, List.of()).stream()
                .max(Comparator.comparing(Registration::priority))
                .map(registration -> service.cast(registration.provider()))
                .orElse(null);
    }
}
