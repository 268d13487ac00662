package com.telrivia.telriviaEconomy;

import com.telrivia.telriviaEconomy.accounts.PlayerBalance;
import com.telrivia.telriviaEconomy.commands.AdminCommand;
import com.telrivia.telriviaEconomy.commands.TopCommand;
import com.telrivia.telriviaEconomy.commands.UserCommand;
import com.telrivia.telriviaEconomy.config.EconomyConfig;
import com.telrivia.telriviaEconomy.economy.MongoEconomy;
import com.telrivia.telriviaEconomy.listeners.PlayerListener;
import com.telrivia.telriviaEconomy.repository.EconomyRepository;
import com.telrivia.telriviaEconomy.repository.MongoDBRepository;
import com.telrivia.telriviaEconomy.scheduler.BalanceTopRefresher;
import com.telrivia.binggreapi.utils.file.FileManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point that registers the economy service, listeners and commands.
 */
public final class TelriviaEconomy extends JavaPlugin {

    private static TelriviaEconomy instance;

    private Economy economy;
    private EconomyRepository repository;
    private EconomyConfig ecoConfig;
    private int balanceTopTask;

    /**
     * Returns the instance of the plugin.
     *
     * @return TelriviaEconomy The instance of the plugin
     */
    public static TelriviaEconomy getInst() {
        return instance;
    }

    /**
     * Returns the Economy instance.
     *
     * @return Economy instance
     */
    public Economy getEconomy() {
        return economy;
    }

    /**
     * Returns the EconomyConfig instance.
     *
     * @return EconomyConfig instance
     */
    public EconomyConfig getEcoConfig() {
        return ecoConfig;
    }

    /**
     * Returns the EconomyRepository instance.
     *
     * @return EconomyRepository instance
     */
    public EconomyRepository getRepository() {
        return repository;
    }

    /**
     * Method called when the plugin is enabled.
     */
    @Override
    public void onEnable() {
        // The instance must be set before the command executors below are built, because their
        // constructors read getInst().getEconomy().
        instance = this;
        // The economy is created before setupEconomy so that there is a non-null provider to hand
        // to Vault.
        economy = new MongoEconomy();
        setupEconomy();
        // This writes config.yml when it is missing, so loadConfig below always has a file to
        // read.
        this.saveDefaultConfig();
        this.loadConfig();

        getServer().getPluginManager().registerEvents(new PlayerListener(), this);

        getCommand("economy").setExecutor(new AdminCommand());
        getCommand("money").setExecutor(new UserCommand());
        getCommand("balancetop").setExecutor(new TopCommand());

        // The repository and the refresher are set up on the first server tick, not during enable.
        // Until then getRepository() returns null.
        getServer().getScheduler().runTask(this, () -> {
            repository = new MongoDBRepository();
            // The interval is in seconds and is multiplied by 20 ticks per second, so 300 gives
            // 6000 ticks. The delay of 0 fills the ranking at once. The task id is kept so the
            // reload command can cancel this timer.
            balanceTopTask = new BalanceTopRefresher().runTaskTimer(this, 0, ecoConfig.getAutoSaveInterval() * 20L).getTaskId();

            // importSQLData only schedules the import and returns. loadPlayers does not wait for
            // the import to finish.
            importSQLData();
            loadPlayers();
        });
    }

    /**
     * Returns the task ID of the BalanceTop refresher.
     *
     * @return int The task ID of the BalanceTop refresher
     */
    public int getBalanceTopTask() {
        return balanceTopTask;
    }

    /**
     * Sets the task ID of the BalanceTop refresher.
     *
     * @param balanceTopTask The task ID of the BalanceTop refresher
     */
    public void setBalanceTopTask(int balanceTopTask) {
        this.balanceTopTask = balanceTopTask;
    }

    /**
     * Method called when the plugin is disabled.
     */
    @Override
    public void onDisable() {
        // Every balance in memory is saved and then removed from memory.
        unloadPlayers();
    }

    /**
     * Loads the plugin configuration from the config file.
     */
    public void loadConfig() {
        File file = new File(this.getDataFolder().getPath() + "/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ecoConfig = new EconomyConfig(config);
    }

    /**
     * Sets up the Vault API for the economy.
     */
    private void setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            // Without Vault the economy is never registered, but the commands still use it
            // directly.
            return;
        }
        // Highest priority makes Vault lookups prefer this provider over any other registered
        // Economy.
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Highest);
    }

    /**
     * Loads online players' balances into memory.
     */
    private void loadPlayers() {
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            UUID uuid = onlinePlayer.getUniqueId();
            PlayerBalance player = repository.findFromStorage(uuid);
            // An online player with no stored record gets a new account before being registered.
            if (player == null) {
                player = repository.createAccount(uuid);
            }
            repository.register(player);
        }
    }

    /**
     * Saves all balances held in memory and unloads them.
     */
    private void unloadPlayers() {
        for (PlayerBalance player : repository.findAllFromMemory()) {
            repository.save(player);
            repository.unregister(player.getUUID());
        }
    }

    /**
     * Imports SQL data from sql-data.json file.
     */
    private void importSQLData() {
        File file = new File(this.getDataFolder().getPath() + "/sql-data.json");
        // With no export file there is nothing to import.
        if (!file.exists()) {
            return;
        }
        // A single-thread executor keeps file reading and the saves off the main thread. It is
        // shut down once the import is handed to it, so its thread ends even if the import fails.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        getServer().getScheduler().runTask(this, () -> {
            executorService.execute(() -> {
                JsonObject object = FileManager.read(file);
                JsonArray economyJsonArray = object.getAsJsonArray("economy");
                int max = economyJsonArray.size();
                int count = 0;
                for (JsonElement jsonElement : economyJsonArray) {
                    JsonObject economyJson = jsonElement.getAsJsonObject();
                    // Each entry needs a "UUID" string and a numeric "Balance". A malformed UUID
                    // makes UUID.fromString throw.
                    String uuid = economyJson.get("UUID").getAsString();
                    double balance = economyJson.get("Balance").getAsDouble();
                    repository.save(new PlayerBalance(UUID.fromString(uuid), balance));
                    // The counter is pre-incremented, so progress reads from [1/max] to [max/max],
                    // for example [1/250].
                    System.out.println("데이터 로드중.." + uuid + " , " + "[" + ++count + "/" + max + "]");
                }
                // Renamed once imported, so a later start does not save the old balances again.
                file.renameTo(new File(file.getPath() + ".imported"));
            });
            executorService.shutdown();
        });
    }
}
