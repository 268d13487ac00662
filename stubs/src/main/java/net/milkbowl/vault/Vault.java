// Stand-in for the Vault plugin (no registry serves it): loaded so that other plugins find Vault.
package net.milkbowl.vault;

import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {
}
