/*
 * Implements Vault's Economy interface on top of the plugin's repository, which can return a
 * player's balance from memory or from storage. Each operation looks in memory first. A balance
 * found there is changed in place and not saved by this class. Otherwise the balance is loaded
 * from storage, changed, and saved at once. Every name-based and world-based overload resolves the
 * player to a UUID through Bukkit offline players and ignores the world, so there is one global
 * account per player. Banks are not supported: hasBankSupport is false and every bank method
 * returns null or an empty list.
 */
package com.telrivia.telriviaEconomy.economy;

import com.telrivia.telriviaEconomy.TelriviaEconomy;
import com.telrivia.telriviaEconomy.accounts.PlayerBalance;
import com.telrivia.telriviaEconomy.repository.EconomyRepository;

import java.text.NumberFormat;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class MongoEconomy implements Economy {

    @Override
    public boolean isEnabled() {
        // The only check is that the static plugin instance exists. Every other method reads the
        // repository and configuration through that instance.
        return TelriviaEconomy.getInst() != null;
    }

    @Override
    public String getName() {
        return "TelriviaEconomy";
    }

    @Override
    public String currencyNamePlural() {
        return TelriviaEconomy.getInst().getEcoConfig().getCurrencyNamePlural();
    }

    @Override
    public String currencyNameSingular() {
        return TelriviaEconomy.getInst().getEcoConfig().getCurrencyNameSingular();
    }


    @Override
    public String format(double money) {
        // NumberFormat.getInstance follows the default locale and adds no currency name, e.g.
        // 1234.5678 becomes "1,234.568" in an English locale.
        return NumberFormat.getInstance().format(money);
    }

    @Override
    public boolean createPlayerAccount(String name) {
        // The name is turned into an OfflinePlayer by Bukkit, and only that player's UUID is used
        // from here on.
        return createAccount(Bukkit.getOfflinePlayer(name));
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer offlinePlayer) {
        return createAccount(offlinePlayer);
    }

    @Override
    public boolean createPlayerAccount(String name, String world) {
        // The world argument is dropped, because accounts are not kept per world.
        return createAccount(Bukkit.getOfflinePlayer(name));
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer offlinePlayer, String world) {
        return createAccount(offlinePlayer);
    }

    private boolean createAccount(OfflinePlayer offlinePlayer) {
        return createAccount(offlinePlayer.getUniqueId());
    }

    private boolean createAccount(UUID uuid) {
        // An existing account is left as it is, so its balance is not reset to the starting one.
        if (hasAccount(uuid)) return false;
        // Success is reported only when the repository returns a non-null result for the new
        // account.
        return TelriviaEconomy.getInst().getRepository().createAccount(uuid) != null;
    }



    @Override
    public EconomyResponse depositPlayer(String name, double amount) {
        return depositPlayer(Bukkit.getOfflinePlayer(name), amount);
    }

    @Override
    public EconomyResponse depositPlayer(String name, String world, double amount) {
        return depositPlayer(Bukkit.getOfflinePlayer(name), amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer offlinePlayer, String world, double amount) {
        return depositPlayer(offlinePlayer, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer offlinePlayer, double amount) {
        return deposit(offlinePlayer.getUniqueId(), amount);
    }

    /**
     * A balance found in memory is changed in place and is not saved here. Any later lookup that
     * finds the same in-memory object sees the new total.
     */
    private EconomyResponse deposit(UUID uuid, double amount) {
        EconomyRepository repository = TelriviaEconomy.getInst().getRepository();
        PlayerBalance playerBalance = repository.findFromMemory(uuid);
        if (playerBalance != null) {
            playerBalance.addBalance(amount);
            return createSuccessResponse(amount, playerBalance.getBalance());
        }

        // This branch is reached only when the player is not in memory. The loaded copy is not
        // kept by this method, so it is saved immediately or the deposit would be lost.
        PlayerBalance findDB = repository.findFromStorage(uuid);
        if (findDB != null) {
            findDB.addBalance(amount);
            repository.save(findDB);
            return createSuccessResponse(amount, findDB.getBalance());
        }

        // When neither memory nor storage has the player, nothing is changed and the failure
        // message names the UUID.
        return createFailureResponse(uuid, amount, "존재하지 않는 데이터 : " + uuid);
    }

    @Override
    public boolean has(String name, double amount) {
        return has(Bukkit.getOfflinePlayer(name), amount);
    }

    @Override
    public boolean has(String name, String world, double amount) {
        return has(Bukkit.getOfflinePlayer(name), amount);
    }

    @Override
    public boolean has(OfflinePlayer offlinePlayer, String world, double amount) {
        return has(offlinePlayer, amount);
    }

    @Override
    public boolean has(OfflinePlayer offlinePlayer, double amount) {
        return has(offlinePlayer.getUniqueId(), amount);
    }

    /**
     * Gives true only when an account exists and its balance covers the amount. For example, a
     * balance of 100 passes a check for 100, and a player with no account fails even for 0.
     */
    private boolean has(UUID uuid, double amount) {
        EconomyRepository repository = TelriviaEconomy.getInst().getRepository();
        PlayerBalance playerBalance = repository.findFromMemory(uuid);
        if (playerBalance == null) {
            playerBalance = repository.findFromStorage(uuid);
        }
        return playerBalance != null && playerBalance.getBalance() >= amount;
    }

    @Override
    public boolean hasAccount(String name) {
        return hasAccount(Bukkit.getOfflinePlayer(name));
    }

    @Override
    public boolean hasAccount(OfflinePlayer offlinePlayer) {
        return hasAccount(offlinePlayer.getUniqueId());
    }

    @Override
    public boolean hasAccount(String name, String world) {
        return hasAccount(Bukkit.getOfflinePlayer(name));
    }

    @Override
    public boolean hasAccount(OfflinePlayer offlinePlayer, String world) {
        return hasAccount(offlinePlayer.getUniqueId());
    }

    private boolean hasAccount(UUID uuid) {
        EconomyRepository repository = TelriviaEconomy.getInst().getRepository();
        // Storage is queried only when memory has no entry, because || stops at the first true
        // operand.
        return repository.findFromMemory(uuid) != null || repository.findFromStorage(uuid) != null;
    }

    @Override
    public EconomyResponse withdrawPlayer(String name, double amount) {
        return withdrawPlayer(Bukkit.getOfflinePlayer(name), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String name, String world, double amount) {
        return withdrawPlayer(Bukkit.getOfflinePlayer(name), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer offlinePlayer, double amount) {
        // The empty world string is passed on and then ignored.
        return withdrawPlayer(offlinePlayer, "", amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer offlinePlayer, String world, double amount) {
        return withdraw(offlinePlayer.getUniqueId(), amount);
    }

    private EconomyResponse withdraw(UUID uuid, double amount) {
        EconomyRepository repository = TelriviaEconomy.getInst().getRepository();
        PlayerBalance playerBalance = repository.findFromMemory(uuid);
        if (playerBalance != null) {
            // The check comes before the subtraction, so an insufficient balance is left
            // untouched. For example, a balance of 50 with a withdrawal of 80 fails and stays 50,
            // while a withdrawal of exactly 50 succeeds and leaves 0.
            if (playerBalance.getBalance() < amount) return createFailureResponse(uuid, amount, "잔액 부족 : " + uuid);
            playerBalance.subtractBalance(amount);
            return createSuccessResponse(amount, playerBalance.getBalance());
        }

        PlayerBalance findDB = repository.findFromStorage(uuid);
        if (findDB != null) {
            // The same check is made on the stored copy. Save runs only after a successful
            // subtraction, so a failed withdrawal writes nothing.
            if (findDB.getBalance() < amount) return createFailureResponse(uuid, amount, "잔액 부족 : " + uuid);
            findDB.subtractBalance(amount);
            repository.save(findDB);
            return createSuccessResponse(amount, findDB.getBalance());
        }

        return createFailureResponse(uuid, amount, "존재하지 않는 데이터 : " + uuid);
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        // In Vault, -1 means amounts are not rounded to a fixed number of decimal digits.
        return -1;
    }

    @Override
    public double getBalance(String name) {
        return getBalance(Bukkit.getOfflinePlayer(name));
    }

    @Override
    public double getBalance(String name, String world) {
        return getBalance(Bukkit.getOfflinePlayer(name));
    }

    @Override
    public double getBalance(OfflinePlayer offlinePlayer) {
        return getBalance(offlinePlayer, "");
    }

    @Override
    public double getBalance(OfflinePlayer offlinePlayer, String world) {
        return getBalance(offlinePlayer.getUniqueId());
    }

    private double getBalance(UUID uuid) {
        EconomyRepository repository = TelriviaEconomy.getInst().getRepository();
        PlayerBalance playerBalance = repository.findFromMemory(uuid);
        if (playerBalance != null) return playerBalance.getBalance();
        PlayerBalance fromDB = repository.findFromStorage(uuid);
        if (fromDB != null) return fromDB.getBalance();
        // -1 marks a player found neither in memory nor in storage. Any real balance is returned
        // as stored.
        return -1;
    }

    @Override
    public EconomyResponse createBank(String name, String player) {
        // Like every bank operation here, this returns null. Callers are expected to check
        // hasBankSupport, which reports false, before calling bank methods.
        return null;
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        return null;
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return null;
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return null;
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return null;
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return null;
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return null;
    }

    @Override
    public EconomyResponse isBankOwner(String name, String player) {
        return null;
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        return null;
    }

    @Override
    public EconomyResponse isBankMember(String name, String player) {
        return null;
    }

    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        return null;
    }

    @Override
    public List<String> getBanks() {
        // List.of() returns an immutable empty list, so callers cannot add banks to it.
        return List.of();
    }

    /**
     * The amount field holds the requested amount, the balance field the resulting balance.
     */
    private EconomyResponse createSuccessResponse(double amount, double balance) {
        // The error message is empty on success.
        return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, "");
    }

    private EconomyResponse createFailureResponse(UUID uuid, double amount, String message) {
        // Both the amount field and the balance field carry the requested amount, not the player's
        // balance. The reason and the UUID are in the message.
        return new EconomyResponse(amount, amount, EconomyResponse.ResponseType.FAILURE, message);
    }
}
