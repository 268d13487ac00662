package com.telrivia.telriviaEconomy.commands;

import com.telrivia.telriviaEconomy.TelriviaEconomy;
import com.telrivia.telriviaEconomy.config.EconomyMessage;

import javax.annotation.Nonnull;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * This class handles user commands related to the economy system.
 * It implements the CommandExecutor interface to define the behavior when the command is executed.
 */
public class UserCommand implements CommandExecutor {

    private final Economy economy;

    /**
     * Constructs a new UserCommand object using the plugin's economy instance.
     */
    public UserCommand() {
        this.economy = TelriviaEconomy.getInst().getEconomy();
    }

    /**
     * This method is called when the user command is executed.
     * It displays the balance of the user if the command is executed by a player,
     * otherwise, it sends a message indicating that the command is only available to players.
     *
     * @param sender  The CommandSender who sent the command.
     * @param command The command being executed.
     * @param label   The label of the command used.
     * @param args    The arguments passed with the command.
     * @return true once the balance is shown, false otherwise.
     */
    @Override
    public boolean onCommand(@Nonnull CommandSender sender, @Nonnull Command command, @Nonnull String label, @Nonnull String[] args) {
        EconomyMessage message = TelriviaEconomy.getInst().getEcoConfig().getMessage();
        if (sender instanceof Player player) {
            // The balance is read through the Vault Economy interface, the same provider that the
            // other commands use.
            double balance = economy.getBalance(player);
            String viewMessage = message.getView().replace("%balance%", economy.format(balance));
            player.sendMessage(viewMessage);
            return true;
        }
        // Console and other non-player senders get the player-only message.
        sender.sendMessage(message.getPlayerOnly());
        return false;
    }
}
