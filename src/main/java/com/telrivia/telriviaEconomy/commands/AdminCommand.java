package com.telrivia.telriviaEconomy.commands;

import com.telrivia.telriviaEconomy.TelriviaEconomy;
import com.telrivia.telriviaEconomy.config.EconomyConfig;
import com.telrivia.telriviaEconomy.config.EconomyMessage;
import com.telrivia.telriviaEconomy.scheduler.BalanceTopRefresher;

import javax.annotation.Nonnull;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * AdminCommand class handles administrative commands for managing player economy.
 */
public class AdminCommand implements CommandExecutor {

    private final Economy economy;

    /**
     * Constructs a new AdminCommand object and initializes economy.
     */
    public AdminCommand() {
        // The economy is captured once, so the command must be built after onEnable has created
        // it.
        this.economy = TelriviaEconomy.getInst().getEconomy();
    }

    /**
     * Executes the command for administrative tasks related to player economy.
     *
     * @param sender  The CommandSender who sent the command.
     * @param command The command being executed.
     * @param label   The label of the command used.
     * @param args    The arguments passed with the command.
     * @return true if the command is successful, false otherwise.
     */
    @Override
    public boolean onCommand(@Nonnull CommandSender sender, @Nonnull Command command, @Nonnull String label, @Nonnull String[] args) {
        if (args.length == 0) {
            sender.sendMessage("/" + label + " give <player> <amount>");
            sender.sendMessage("/" + label + " set <player> <amount>");
            sender.sendMessage("/" + label + " take <player> <amount>");
            sender.sendMessage("/" + label + " reload");
            return false;
        }

        String action = args[0];
        // The permission node is built from the action exactly as typed, for example
        // economy.command.give. It is checked before the argument count.
        if (!sender.hasPermission("economy.command." + action)) {
            sender.sendMessage(TelriviaEconomy.getInst().getEcoConfig().getMessage().getNoPermission());
            return false;
        }

        // Reload needs no further arguments. Every other action needs a player and an amount.
        if (args.length < 3 && !action.equalsIgnoreCase("reload")) {
            sendUsageMessages(sender, label, action);
            return false;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            TelriviaEconomy inst = TelriviaEconomy.getInst();
            int balanceTopTask = inst.getBalanceTopTask();
            // The old refresher is cancelled before the new one starts, so only one timer runs.
            // The new timer uses the reloaded interval.
            Bukkit.getScheduler().cancelTask(balanceTopTask);
            inst.loadConfig();
            EconomyConfig config = inst.getEcoConfig();
            int taskId = new BalanceTopRefresher().runTaskTimer(inst, 0, config.getAutoSaveInterval() * 20L).getTaskId();
            inst.setBalanceTopTask(taskId);
            return true;
        }

        String nickname = args[1];
        // Any text that Double.parseDouble accepts gets through here, including negative values.
        Double amount = toDouble(args[2]);
        if (amount == null) {
            sender.sendMessage("§c숫자(double)를 입력해 주세요.");
            return false;
        }
        // The match is by exact, case-sensitive name, not by UUID.
        OfflinePlayer offlinePlayer = getOfflinePlayerByName(nickname);
        if (offlinePlayer == null) {
            sender.sendMessage(TelriviaEconomy.getInst().getEcoConfig().getMessage().getNoAccount().replace("%player%", nickname));
            return false;
        }
        return handleEconomyAction(action, sender, nickname, amount, offlinePlayer);
    }

    /**
     * Sends usage messages for the command.
     *
     * @param sender The CommandSender who sent the command.
     * @param label  The label of the command used.
     * @param action The action being performed.
     */
    private void sendUsageMessages(CommandSender sender, String label, String action) {
        sender.sendMessage("/" + label + " " + action + " <player> <amount>");
    }

    /**
     * Retrieves an OfflinePlayer object by the nickname provided.
     *
     * @param nickname The nickname of the player to retrieve.
     * @return The OfflinePlayer object associated with the nickname.
     */
    private OfflinePlayer getOfflinePlayerByName(String nickname) {
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (nickname.equals(offlinePlayer.getName())) {
                return offlinePlayer;
            }
        }
        // No player known to the server has this name.
        return null;
    }

    /**
     * Handles economy actions such as giving, setting, or taking money from a player.
     *
     * @param action        The economy action to be performed.
     * @param sender        The CommandSender who sent the command.
     * @param nickname      The nickname of the player receiving the action.
     * @param amount        The amount of money involved in the action.
     * @param offlinePlayer The OfflinePlayer object associated with the nickname.
     * @return true if the action is successful, false otherwise.
     */
    private boolean handleEconomyAction(String action, CommandSender sender, String nickname, Double amount, OfflinePlayer offlinePlayer) {
        EconomyMessage message = TelriviaEconomy.getInst().getEcoConfig().getMessage();
        // The switch is case-sensitive, so an action such as "GIVE" falls through to default and
        // returns false.
        switch (action) {
            case "give":
                economy.depositPlayer(offlinePlayer, amount);
                String giveMessage = message.getGive().replace("%player%", nickname)
                        .replace("%balance%", economy.format(amount));
                sender.sendMessage(giveMessage);
                break;
            case "set":
                // "set" withdraws the whole current balance and then deposits the amount, so the
                // final balance equals the amount. For example, 120 goes to 0 and then to 50 for
                // "set 50".
                economy.withdrawPlayer(offlinePlayer, economy.getBalance(offlinePlayer));
                economy.depositPlayer(offlinePlayer, amount);
                String setMessage = message.getSetter().replace("%player%", nickname)
                        .replace("%balance%", economy.format(amount));
                sender.sendMessage(setMessage);
                break;
            case "take":
                // A withdraw that fails, such as one of more than the balance, is reported as it is.
                EconomyResponse response = economy.withdrawPlayer(offlinePlayer, amount);
                if (response.type == EconomyResponse.ResponseType.FAILURE) {
                    sender.sendMessage("§c" + response.errorMessage);
                    return false;
                }
                String takeMessage = message.getTake().replace("%player%", nickname)
                        .replace("%balance%", economy.format(amount));
                sender.sendMessage(takeMessage);
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * Converts a String to a Double value.
     *
     * @param arg The String to convert to a Double.
     * @return The Double value of the input String, or null if the String is not a valid number.
     */
    private Double toDouble(String arg) {
        try {
            return Double.parseDouble(arg);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
