/*
 * Keeps online players' balances in a concurrent map and persists them to a MongoDB collection as
 * documents holding a uuid string and a double balance. The client and database are opened once in
 * the constructor from the configured connection string. Storage reads and writes block the
 * calling thread, and findFromStorageAsync moves a lookup onto a Bukkit async task. Other classes
 * reach the raw database through getDatabase to run their own queries.
 */
package com.telrivia.telriviaEconomy.repository;

import com.telrivia.telriviaEconomy.TelriviaEconomy;
import com.telrivia.telriviaEconomy.Callback;
import com.telrivia.telriviaEconomy.accounts.PlayerBalance;
import com.telrivia.binggreapi.utils.file.GsonManager;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitScheduler;

public class MongoDBRepository implements EconomyRepository {

    public final static String DATABASE = "TelriviaEconomy";
    public final static String COLLECTION = "PlayerBalance";
    private final MongoClient mongoClient;
    private final MongoDatabase database;
    /**
     * Upsert makes save insert a document when no document has a matching uuid, so createAccount
     * and later saves share one write path.
     */
    private final ReplaceOptions options = new ReplaceOptions().upsert(true);
    /**
     * Written both from async join callbacks and from main-thread quit handling, hence the
     * concurrent map.
     */
    private final ConcurrentMap<UUID, PlayerBalance> playerBalances
            = new ConcurrentHashMap<>();

    public MongoDBRepository() {
        String atlasString = TelriviaEconomy.getInst().getEcoConfig().getMongoConnectionContent();
        ConnectionString connectionString = new ConnectionString(atlasString);
        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(connectionString)
                .build();
        mongoClient = MongoClients.create(settings);
        database = mongoClient.getDatabase(DATABASE);
    }

    public MongoDatabase getDatabase() {
        return database;
    }

    @Override
    public List<PlayerBalance> findAllFromMemory() {
        // Returns an unmodifiable snapshot, so callers can iterate it while players join or quit.
        return playerBalances.values().stream().toList();
    }

    @Override
    public List<PlayerBalance> findAllFromStorage() {
        List<PlayerBalance> list = new ArrayList<>();
        // Reads fields directly and expects balance to be stored as a double, as save writes it.
        database.getCollection(COLLECTION).find().forEach(document -> {
            UUID uuid = UUID.fromString(document.getString("uuid"));
            double balance = document.getDouble("balance");
            PlayerBalance playerBalance = new PlayerBalance(uuid, balance);
            list.add(playerBalance);
        });
        return list;
    }

    @Nullable
    @Override
    public PlayerBalance findFromMemory(UUID uuid) {
        return playerBalances.get(uuid);
    }

    @Nullable
    @Override
    public PlayerBalance findFromStorage(UUID uuid) {
        MongoCollection<Document> mongoCollection = database.getCollection(COLLECTION);
        // Exact, case-insensitive match on the stored uuid string
        String valueRegex = "^" + Pattern.quote(uuid.toString()) + "$";
        Bson filter = Filters.regex("uuid", valueRegex, "i");
        Document findDocument = mongoCollection.find(filter).first();
        // Converts the whole document to JSON and lets Gson map it onto PlayerBalance, so the
        // stored field names must match that class's fields.
        return findDocument == null ? null : GsonManager.getDefaultGson().fromJson(findDocument.toJson(), PlayerBalance.class);
    }

    @Override
    public void findFromStorageAsync(UUID uuid, Callback<PlayerBalance> callback) {
        BukkitScheduler scheduler = Bukkit.getScheduler();
        // A delay of 2 ticks is about 100 ms at the normal 20 ticks per second. The callback is
        // called on the async thread, with null when no document exists.
        scheduler.runTaskLaterAsynchronously(TelriviaEconomy.getInst(), () -> {
            PlayerBalance fromStorage = findFromStorage(uuid);
            callback.accept(fromStorage);
        }, 2L);
    }

    @Override
    public PlayerBalance createAccount(UUID uuid) {
        // Saved before it is returned, so the account exists in storage even if it is never
        // registered in memory.
        PlayerBalance newAccount = new PlayerBalance(uuid, TelriviaEconomy.getInst().getEcoConfig().getStartingBalance());
        save(newAccount);
        return newAccount;
    }

    @Override
    public void register(PlayerBalance playerBalance) {
        // A second register for the same UUID replaces the earlier object.
        playerBalances.put(playerBalance.getUUID(), playerBalance);
    }

    @Override
    public PlayerBalance unregister(UUID uuid) {
        // Returns the removed account, or null when none was registered.
        return playerBalances.remove(uuid);
    }


    @Override
    public void save(PlayerBalance playerBalance) {
        Document document = new Document("uuid", playerBalance.getUUID().toString());
        document.put("balance", playerBalance.getBalance());
        // Matches the exact string from UUID.toString, which is lowercase. For example, account
        // 1b4e… is replaced only in the document whose uuid is the same lowercase text.
        Bson bson = Filters.eq("uuid", playerBalance.getUUID().toString());
        database.getCollection(COLLECTION).replaceOne(bson, document, options);
    }

}
