/*
 * Periodically flushes every in-memory balance to storage and then rebuilds the top-ten ranking
 * from the database. The Bukkit timer tick only hands the work to a private single-thread
 * executor, so slow database calls stay off the server thread.
 */
package com.telrivia.telriviaEconomy.scheduler;

import com.telrivia.telriviaEconomy.TelriviaEconomy;
import com.telrivia.telriviaEconomy.accounts.PlayerBalance;
import com.telrivia.telriviaEconomy.accounts.RankerBalance;
import com.telrivia.telriviaEconomy.repository.EconomyRepository;
import com.telrivia.telriviaEconomy.repository.MongoDBRepository;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.Document;
import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class BalanceTopRefresher extends BukkitRunnable {

    /**
     * One thread means a refresh that overruns its period queues behind the previous one instead
     * of running alongside it.
     */
    private final ExecutorService service = Executors.newSingleThreadExecutor();

    @Override
    public void run() {
        service.execute(() -> {
            EconomyRepository repository = TelriviaEconomy.getInst().getRepository();
            List<PlayerBalance> allFromMemory = repository.findAllFromMemory();
            for (PlayerBalance playerBalance : allFromMemory) {
                // Saving first makes the ranking query see online players' current balances rather
                // than those last stored.
                repository.save(playerBalance);
            }
            List<RankerBalance> list = new ArrayList<>();
            // Only the MongoDB repository exposes a database to query. With any other repository
            // the list stays empty.
            if (repository instanceof MongoDBRepository mongoDBRepository) {
                MongoCollection<Document> collection = mongoDBRepository.getDatabase().getCollection(MongoDBRepository.COLLECTION);
                // Highest balances first, capped at ten documents. For example, stored balances
                // 50, 900 and 300 come back in the order 900, 300, 50.
                List<Document> documents = collection.find()
                        .sort(Sorts.descending("balance"))
                        .limit(10)
                        .into(new ArrayList<>());
                for (Document document : documents) {
                    UUID uuid = UUID.fromString(document.getString("uuid"));
                    double balance = document.getDouble("balance");
                    // Names are resolved through Bukkit's offline-player lookup, so ranked players
                    // need not be online.
                    RankerBalance rankerBalance = new RankerBalance(uuid, Bukkit.getOfflinePlayer(uuid).getName(), balance);
                    list.add(rankerBalance);
                }
            }
            // Called even when the list is empty.
            RankerBalance.update(list);
        });
    }
}
