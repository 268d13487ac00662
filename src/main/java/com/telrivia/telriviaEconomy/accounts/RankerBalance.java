package com.telrivia.telriviaEconomy.accounts;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a ranker balance object containing information about a specific ranker's balance.
 */
public class RankerBalance {

    // Insertion order is kept so that the list order equals the ranking order
    private static final Map<UUID, RankerBalance> rankerBalances = new LinkedHashMap<>();
    private final UUID uuid;
    private final String nickname;
    private final double balance;

    /**
     * Retrieves a list of all ranker balances.
     * @return a list of RankerBalance objects
     */
    public static List<RankerBalance> getAll() {
        // This returns a snapshot in ranking order. Stream.toList gives an unmodifiable list.
        return rankerBalances.values().stream().toList();
    }

    /**
     * Updates the ranker balances with the provided list of RankerBalance objects.
     * @param rankers the list of RankerBalance objects to update the ranker balances with
     */
    public static void update(List<RankerBalance> rankers) {
        // Clearing first makes each update a full replacement of the ranking. If a UUID appears
        // twice in the input, it keeps its first position but takes the later value.
        rankerBalances.clear();
        for (RankerBalance ranker : rankers) {
            rankerBalances.put(ranker.getUUID(), ranker);
        }
    }

    /**
     * Constructs a RankerBalance object with the specified parameters.
     * @param uuid the UUID of the ranker
     * @param nickname the nickname of the ranker
     * @param balance the balance of the ranker
     */
    public RankerBalance(UUID uuid, String nickname, double balance) {
        this.uuid = uuid;
        this.nickname = nickname;
        this.balance = balance;
    }

    /**
     * Retrieves the nickname of the ranker.
     * @return the nickname of the ranker
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * Retrieves the UUID of the ranker.
     * @return the UUID of the ranker
     */
    public UUID getUUID() {
        return uuid;
    }

    /**
     * Retrieves the balance of the ranker.
     * @return the balance of the ranker
     */
    public double getBalance() {
        return balance;
    }
}
