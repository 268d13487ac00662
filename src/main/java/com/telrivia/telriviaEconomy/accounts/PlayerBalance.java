package com.telrivia.telriviaEconomy.accounts;

import java.util.UUID;

/**
 * Represents a player's balance, kept in memory while the player is online and stored as a
 * document with the fields uuid and balance.
 */
public class PlayerBalance {

    private final UUID uuid;
    private double balance;

    /**
     * Constructs a PlayerBalance object with the specified parameters.
     * @param uuid the UUID of the player
     * @param balance the balance of the player
     */
    public PlayerBalance(UUID uuid, double balance) {
        this.uuid = uuid;
        this.balance = balance;
    }

    /**
     * Retrieves the UUID of the player.
     * @return the UUID of the player
     */
    public UUID getUUID() {
        return uuid;
    }

    /**
     * Retrieves the balance of the player.
     * @return the balance of the player
     */
    public double getBalance() {
        return balance;
    }

    /**
     * Adds the amount to the balance.
     * @param amount the amount to add
     */
    public void addBalance(double amount) {
        balance += amount;
    }

    /**
     * Subtracts the amount from the balance; the balance may go below zero.
     * @param amount the amount to subtract
     */
    public void subtractBalance(double amount) {
        balance -= amount;
    }
}
