/*
 * Contract for balance accounts that live in two places: an in-memory set of registered accounts
 * and a persistent store. register and unregister move accounts into and out of memory, while save
 * and the storage finders touch only the store.
 */
package com.telrivia.telriviaEconomy.repository;

import com.telrivia.telriviaEconomy.Callback;
import com.telrivia.telriviaEconomy.accounts.PlayerBalance;

import java.util.List;
import java.util.UUID;

public interface EconomyRepository {

    List<PlayerBalance> findAllFromMemory();
    List<PlayerBalance> findAllFromStorage();

    PlayerBalance findFromMemory(UUID uuid);
    PlayerBalance findFromStorage(UUID uuid);
    void findFromStorageAsync(UUID uuid, Callback<PlayerBalance> callback);

    PlayerBalance createAccount(UUID uuid);
    void register(PlayerBalance playerBalance);
    PlayerBalance unregister(UUID uuid);

    void save(PlayerBalance playerBalance);
}
