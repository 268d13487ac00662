package com.telrivia.telriviaEconomy.commands;

import com.telrivia.telriviaEconomy.TelriviaEconomy;
import com.telrivia.telriviaEconomy.accounts.PlayerBalance;
import com.telrivia.telriviaEconomy.accounts.RankerBalance;
import com.telrivia.telriviaEconomy.config.EconomyMessage;
import com.telrivia.telriviaEconomy.repository.EconomyRepository;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * This class handles the command responsible for displaying the top bank balances.
 * It implements the CommandExecutor interface to define the behavior when the command is executed.
 */
public class TopCommand implements CommandExecutor {

    private final Economy economy;

    /**
     * Constructs a new TopCommand object using the plugin's economy instance.
     */
    public TopCommand() {
        this.economy = TelriviaEconomy.getInst().getEconomy();
    }

    /**
     * This method is called when the top bank balance command is executed.
     * It retrieves and displays the top 10 bank balances, along with the player's own balance and ranking if applicable.
     *
     * @param sender  The CommandSender who sent the command.
     * @param command The command being executed.
     * @param label   The label of the command used.
     * @param args    The arguments passed with the command.
     * @return true if the command was executed successfully, false otherwise.
     */
    @Override
    public boolean onCommand(@Nonnull CommandSender sender, @Nonnull Command command, @Nonnull String label, @Nonnull String[] args) {
        // This reads the cached ranking that the refresher last filled, so it can lag behind live
        // balances.
        List<RankerBalance> all = RankerBalance.getAll();

        EconomyMessage message = TelriviaEconomy.getInst().getEcoConfig().getMessage();
        String topRanker = message.getTopRanker();
        String me = message.getTopMe();
        sender.sendMessage("");
        // Exactly 10 lines are always printed. Ranks past the end of the list show an empty player
        // and balance.
        for (int i = 0; i < 10; i++) {
            int rank = i + 1;
            if (i < all.size()) {
                RankerBalance rankerBalance = all.get(i);
                String ranker = topRanker.replace("%player%", rankerBalance.getNickname())
                        .replace("%balance%", economy.format(rankerBalance.getBalance()))
                        .replace("%rank%", String.valueOf(rank));
                sender.sendMessage(ranker);
                continue;
            }
            String emptyRanker = topRanker.replace("%player%", "").replace("%balance%", "")
                    .replace("%rank%", String.valueOf(rank));
            sender.sendMessage(emptyRanker);
        }
        sender.sendMessage("");
        // The console sees only the board.
        if (!(sender instanceof Player player)) {
            return true;
        }
        EconomyRepository repository = TelriviaEconomy.getInst().getRepository();
        List<PlayerBalance> allFromMemory = repository.findAllFromMemory().stream()
                .sorted(Comparator.comparingDouble(PlayerBalance::getBalance).reversed()).toList();
        // The player's own rank is their 1-based position among the balances in memory, highest
        // first. If the player is absent, rank ends at size + 1, and the lookup below takes the
        // not-found branch.
        int rank = 1;
        for (PlayerBalance playerBalance : allFromMemory) {
            if (playerBalance.getUUID().equals(player.getUniqueId())) {
                break;
            }
            rank++;
        }
        PlayerBalance playerBalance = repository.findFromMemory(player.getUniqueId());
        if (playerBalance != null) {
            sender.sendMessage(me.replace("%player%", player.getName())
                    .replace("%balance%", economy.format(playerBalance.getBalance()))
                    .replace("%rank%", String.valueOf(rank)));
            return true;
        }
        sender.sendMessage("플레이어 잔액 정보를 찾을 수 없습니다.");
        return true;
    }
}
