/*
 * Loads a player's balance from storage when they join and keeps it in the repository's in-memory
 * map while they are online. A stored account with the starting balance is created first if none
 * exists. On quit the entry is taken out of memory and written back to storage.
 */
package com.telrivia.telriviaEconomy.listeners;

import com.telrivia.telriviaEconomy.TelriviaEconomy;
import com.telrivia.telriviaEconomy.accounts.PlayerBalance;
import com.telrivia.telriviaEconomy.repository.EconomyRepository;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        EconomyRepository economyRepository = TelriviaEconomy.getInst().getRepository();
        // With the MongoDB repository this callback runs in an async task about two ticks later,
        // not on the main thread.
        economyRepository.findFromStorageAsync(uuid, playerBalance -> {
            if (playerBalance == null) {
                // A first-time player has no stored document, so one is created and saved right
                // away with the starting balance.
                playerBalance = economyRepository.createAccount(uuid);
            }
            // A player who quit before the load ended is not registered, as no quit would save it.
            if (event.getPlayer().isOnline()) {
                economyRepository.register(playerBalance);
            }
        });
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        EconomyRepository economyRepository = TelriviaEconomy.getInst().getRepository();
        // The result is null if the player never got registered, for example when the load was
        // still pending, and then nothing is saved.
        PlayerBalance playerBalance = economyRepository.unregister(event.getPlayer().getUniqueId());
        if (playerBalance != null) {
            economyRepository.save(playerBalance);
        }
    }
}
