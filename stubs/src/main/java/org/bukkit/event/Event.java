// Stand-in for the Bukkit API (no registry serves it): something that happens on the server.
package org.bukkit.event;

public abstract class Event {
}
