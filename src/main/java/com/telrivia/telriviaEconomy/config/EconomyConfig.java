/*
 * Holds the economy settings read once from a YAML configuration at construction: the auto-save
 * interval, the currency names, the starting balance and the message set built from the same
 * configuration. The MongoDB connection string works differently, because each call re-reads
 * config.yml from the plugin's data folder.
 */
package com.telrivia.telriviaEconomy.config;

import com.telrivia.telriviaEconomy.TelriviaEconomy;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

public class EconomyConfig {

    private final int autoSaveInterval;
    private final String currencyNamePlural;
    private final String currencyNameSingular;
    private final double startingBalance;
    private final EconomyMessage message;

    public EconomyConfig(YamlConfiguration config) {
        // Bukkit's getInt and getDouble return 0 for a missing key, so an absent entry gives a
        // zero interval or a zero starting balance rather than an error.
        this.autoSaveInterval = config.getInt("autoSaveInterval");
        this.currencyNamePlural = config.getString("currencyNamePlural");
        this.currencyNameSingular = config.getString("currencyNameSingular");
        this.startingBalance = config.getDouble("startingBalance");
        this.message = new EconomyMessage(config);
    }

    public int getAutoSaveInterval() {
        return autoSaveInterval;
    }

    public String getMongoConnectionContent() {
        // The file is loaded again on every call, so edits to the mongodb section are seen without
        // rebuilding this object.
        File file = new File(TelriviaEconomy.getInst().getDataFolder().getPath() + "/config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);

        String url = yml.getString("mongodb.url");
        int port = yml.getInt("mongodb.port");
        String user = yml.getString("mongodb.user");
        String pass = yml.getString("mongodb.password");
        String address = yml.getString("mongodb.address");

        return String.format("%s%s:%s@%s:%s/", url, user, pass, address, port);
    }

    public EconomyMessage getMessage() {
        return message;
    }

    public double getStartingBalance() {
        return startingBalance;
    }

    public String getCurrencyNamePlural() {
        return currencyNamePlural;
    }

    public String getCurrencyNameSingular() {
        return currencyNameSingular;
    }
}
