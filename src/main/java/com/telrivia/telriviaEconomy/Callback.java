package com.telrivia.telriviaEconomy;

/**
 * A functional interface for handling asynchronous callbacks with generic types.
 * @param <T> the type of the object passed to the callback method
 */
@FunctionalInterface
public interface Callback<T> {
    /**
     * Executes the callback method with the specified object.
     * @param o the object to pass to the callback method
     */
    void accept(T o);
}
