/*
 * Drives the economy plugin end to end through the console server from the stubs package and an
 * in-process MongoDB server. Each test gets a new data folder and database, loads the plugins,
 * points config.yml at the database's port and ticks the scheduler until the plugin has a
 * repository. Tests then act through dispatched commands, joins, quits and the Vault Economy
 * service. They check balances in memory and in storage and the messages each sender received.
 * Waits poll with tickUntil, because the plugin's work only shows up after scheduler ticks.
 */
package com.telrivia.telriviaEconomy;

import com.telrivia.telriviaEconomy.accounts.PlayerBalance;
import com.telrivia.telriviaEconomy.accounts.RankerBalance;
import com.telrivia.telriviaEconomy.config.EconomyMessage;
import com.telrivia.telriviaEconomy.repository.EconomyRepository;
import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongo.ScramMongoBackend;
import stubs.server.ConsoleServer;
import stubs.server.ServerPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the plugin as the server stand-in loads it, against the MongoDB stand-in on a free port.
 */
class TelriviaEconomyTest {

    /**
     * JUnit gives each test a new empty folder, so every test starts without config.yml or
     * sql-data.json; the restart test keeps it across its own restarts.
     */
    @TempDir
    File folder;
    private MongoServer mongo;
    /**
     * These fields are set again by each startServer call, so after a restart they refer to the
     * newly loaded plugin and its services.
     */
    private ConsoleServer server;
    private TelriviaEconomy plugin;
    private Economy economy;
    private EconomyRepository repository;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which startServer reads back through
        // getLocalAddress.
        mongo = ScramMongoBackend.start("127.0.0.1", 0, "telrivia", "telrivia");
        // Has to come after the database start, since the config is rewritten with that database's
        // port.
        startServer();
    }

    @AfterEach
    void stopMongo() {
        mongo.shutdownNow();
    }

    /** Loads the plugins, points the written config.yml at the stand-in, then runs the first tick. */
    private void startServer() throws Exception {
        server = new ConsoleServer(folder);
        // config.yml already exists once this returns, or the read on the next lines would throw.
        server.loadPlugins();
        plugin = TelriviaEconomy.getInst();
        Path config = configFile();
        // Done before any tick, because the repository only appears once the scheduler runs. With
        // a database on port 51234, port: 27017 becomes port: 51234; a file that no longer holds
        // port: 27017 is left as it is.
        Files.writeString(config, Files.readString(config).replace("port: 27017", "port: " + mongo.getLocalAddress().getPort()));
        tickUntil(() -> plugin.getRepository() != null);
        // Taken from the ServicesManager, the same way another plugin would get it.
        economy = server.getServicesManager().load(Economy.class);
        repository = plugin.getRepository();
    }

    private Path configFile() {
        return new File(plugin.getDataFolder(), "config.yml").toPath();
    }

    private void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall-clock time, not a count of ticks.
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is checked before the first tick, so one that already holds runs no tick.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            server.getScheduler().tick();
            // The pause lets work on other threads finish between ticks.
            Thread.sleep(5);
        }
    }

    private ServerPlayer join(String name) throws InterruptedException {
        ServerPlayer player = server.join(name);
        // The account load ends on a later tick, not inside server.join.
        tickUntil(() -> repository.findFromMemory(player.getUniqueId()) != null);
        return player;
    }

    private double stored(ServerPlayer player) {
        // Reads the stored document, not the copy in memory; with no stored account this throws a
        // NullPointerException.
        return repository.findFromStorage(player.getUniqueId()).getBalance();
    }

    private double inMemory(ServerPlayer player) {
        // Throws a NullPointerException for a player not held in memory, such as one who has quit.
        return repository.findFromMemory(player.getUniqueId()).getBalance();
    }

    private String last(List<String> messages) {
        // Throws IndexOutOfBoundsException when no message has been sent yet.
        return messages.get(messages.size() - 1);
    }

    private EconomyMessage message() {
        return plugin.getEcoConfig().getMessage();
    }

    @Test
    void enableWritesConfigAndRegistersEconomyWithVault() {
        assertTrue(Files.isRegularFile(configFile()));
        assertSame(plugin.getEconomy(), economy);
    }

    @Test
    void joinLoadsOrCreatesAccountAndQuitSavesAndDropsIt() throws Exception {
        ServerPlayer alice = join("Alice");
        // A new account starts at 1000 and is written to storage straight away.
        assertEquals(1000, inMemory(alice));
        assertEquals(1000, stored(alice));

        server.dispatch("economy give Alice 250");
        // For an online player give changes only memory. Storage keeps 1000 until the quit saves
        // 1000 + 250 = 1250.
        assertEquals(1000, stored(alice));
        server.dispatch("quit Alice");
        assertNull(repository.findFromMemory(alice.getUniqueId()));
        assertEquals(1250, stored(alice));

        // The second join loads the saved 1250 instead of creating a new account.
        assertEquals(1250, inMemory(join("Alice")));

        // Bob quits without waiting for his load, so the load and the quit race.
        ServerPlayer bob = server.join("Bob");
        server.dispatch("quit Bob");
        tickUntil(() -> repository.findFromStorage(bob.getUniqueId()) != null);
        // The extra wait gives a late load time to finish, and the check below shows it did not
        // put Bob back into memory.
        Thread.sleep(200);
        assertNull(repository.findFromMemory(bob.getUniqueId()));
    }

    @Test
    void moneyShowsTheBalanceToAPlayerOnly() throws Exception {
        ServerPlayer alice = join("Alice");
        server.dispatch("as Alice money");
        assertEquals(message().getView().replace("%balance%", economy.format(1000)), last(alice.getMessages()));

        server.dispatch("money");
        // The console is not a player, so money answers with the playerOnly message.
        assertEquals(message().getPlayerOnly(), last(server.getConsole().getMessages()));
    }

    @Test
    void economyGiveSetAndTakeChangeTheBalance() throws Exception {
        ServerPlayer alice = join("Alice");
        List<String> console = server.getConsole().getMessages();
        server.dispatch("economy give Alice 100");
        // give adds: 1000 + 100 = 1100.
        assertEquals(1100, inMemory(alice));
        // The message reports the command's amount, 100, not the new balance.
        assertEquals(message().getGive().replace("%player%", "Alice").replace("%balance%", economy.format(100)), last(console));
        server.dispatch("economy set Alice 50");
        assertEquals(50, inMemory(alice));
        assertEquals(message().getSetter().replace("%player%", "Alice").replace("%balance%", economy.format(50)), last(console));
        server.dispatch("economy take Alice 20");
        // set replaced the balance with 50, and take subtracts: 50 - 20 = 30.
        assertEquals(30, inMemory(alice));
        assertEquals(message().getTake().replace("%player%", "Alice").replace("%balance%", economy.format(20)), last(console));
    }

    @Test
    void economyRefusesWhatItCannotCarryOut() throws Exception {
        ServerPlayer alice = join("Alice");
        List<String> console = server.getConsole().getMessages();
        server.dispatch("economy");
        // With no arguments, economy prints four usage lines, one for each subcommand.
        assertEquals(List.of("/economy give <player> <amount>", "/economy set <player> <amount>",
                "/economy take <player> <amount>", "/economy reload"), console.subList(console.size() - 4, console.size()));
        server.dispatch("as Alice economy give Alice 5");
        assertEquals(message().getNoPermission(), last(alice.getMessages()));
        server.dispatch("economy give Alice");
        assertEquals("/economy give <player> <amount>", last(console));
        server.dispatch("economy give Alice abc");
        // A non-numeric amount gets a fixed text that does not come from config.
        assertEquals("§c숫자(double)를 입력해 주세요.", last(console));
        server.dispatch("economy give Nobody 5");
        assertEquals(message().getNoAccount().replace("%player%", "Nobody"), last(console));
        // None of the refused commands changed Alice's 1000.
        assertEquals(1000, inMemory(alice));
    }

    @Test
    void reloadReadsChangedMessagesAndKeepsOneRefresher() throws Exception {
        ServerPlayer alice = join("Alice");
        // Changes the view text on disk, so only a real reload can make it show.
        Files.writeString(configFile(), Files.readString(configFile()).replace("view: '%prefix% 잔액:", "view: '%prefix% 보유 금액:"));
        server.dispatch("economy reload");
        server.dispatch("as Alice money");
        assertTrue(last(alice.getMessages()).contains("보유 금액:"));
        // Exactly one task is pending after the reload, and its id is the one the plugin holds.
        assertEquals(1, server.getScheduler().getPendingTasks().size());
        assertEquals(plugin.getBalanceTopTask(), server.getScheduler().getPendingTasks().get(0).getTaskId());
    }

    @Test
    void balancetopShowsTheBoardAndThePlayersOwnRank() throws Exception {
        join("Alice");
        ServerPlayer bob = join("Bob");
        join("Carol");
        server.dispatch("economy set Alice 500");
        server.dispatch("economy set Bob 100");
        server.dispatch("economy set Carol 300");
        server.dispatch("economy reload");
        // The board is read only once the ranking lists all three players with 500 on top, so it
        // reflects the set commands.
        tickUntil(() -> RankerBalance.getAll().size() == 3 && RankerBalance.getAll().get(0).getBalance() == 500);

        server.dispatch("as Bob balancetop");
        // These 13 messages form one board: entries 1 to 10 hold ranks 1 to 10, and entry 12 holds
        // the sender's own rank.
        List<String> lines = bob.getMessages().subList(bob.getMessages().size() - 13, bob.getMessages().size());
        String ranker = message().getTopRanker();
        // Sorted by balance: Alice 500 is rank 1, Carol 300 is rank 2 and Bob 100 is rank 3.
        assertEquals(ranker.replace("%player%", "Alice").replace("%balance%", economy.format(500)).replace("%rank%", "1"), lines.get(1));
        assertEquals(ranker.replace("%player%", "Carol").replace("%balance%", economy.format(300)).replace("%rank%", "2"), lines.get(2));
        // With only three accounts, rank 10 is still printed, with an empty name and balance.
        assertEquals(ranker.replace("%player%", "").replace("%balance%", "").replace("%rank%", "10"), lines.get(10));
        assertEquals(message().getTopMe().replace("%player%", "Bob").replace("%balance%", economy.format(100)).replace("%rank%", "3"), lines.get(12));

        server.dispatch("balancetop");
        assertEquals("", last(server.getConsole().getMessages()));
    }

    @Test
    void refresherSavesOnlineBalancesAndRanksTheTopTenFromStorage() throws Exception {
        for (int i = 1; i <= 11; i++) {
            // Eleven stored accounts of 100 to 1100 that are never online.
            repository.save(new PlayerBalance(UUID.randomUUID(), i * 100));
        }
        ServerPlayer alice = join("Alice");
        server.dispatch("economy give Alice 5000");
        // 300 * 20 ticks is 300 seconds of server time at 20 ticks a second.
        for (int tick = 0; tick < 300 * 20; tick++) {
            server.getScheduler().tick();
        }
        tickUntil(() -> !RankerBalance.getAll().isEmpty() && RankerBalance.getAll().get(0).getBalance() == 6000);
        // The refresher saved Alice's in-memory 1000 + 5000 = 6000 to storage.
        assertEquals(6000, stored(alice));
        assertEquals(10, RankerBalance.getAll().size());
        // The top ten is 6000, then 1100 down to 300, so 200 and 100 drop out and entry 9 holds
        // 300.
        assertEquals(300, RankerBalance.getAll().get(9).getBalance());
    }

    @Test
    void sqlDataIsStoredOnEnable() throws Exception {
        server.stop();
        UUID uuid = UUID.randomUUID();
        File file = new File(plugin.getDataFolder(), "sql-data.json");
        Files.writeString(file.toPath(), "{\"economy\": [{\"UUID\": \"" + uuid + "\", \"Balance\": 4321.5}]}");
        startServer();
        tickUntil(() -> repository.findFromStorage(uuid) != null);
        assertEquals(4321.5, repository.findFromStorage(uuid).getBalance());

        // The plugin deletes the file once it has stored its contents.
        tickUntil(() -> !file.exists());
        // This player has never joined, so the withdrawal acts on the stored account: 4321.5 -
        // 21.5 = 4300.
        economy.withdrawPlayer(server.getOfflinePlayer(uuid), 21.5);
        server.stop();
        startServer();
        // The restart finds no file, so the imported 4321.5 does not overwrite 4300.
        assertEquals(4300, repository.findFromStorage(uuid).getBalance());
    }

    @Test
    void vaultEconomyServesOnlineOfflineAndUnknownAccounts() throws Exception {
        ServerPlayer alice = join("Alice");
        // has compares against the whole balance: 1000 is enough and 1000.5 is not.
        assertTrue(economy.has("Alice", 1000));
        assertFalse(economy.has("Alice", 1000.5));
        assertEquals(EconomyResponse.ResponseType.SUCCESS, economy.depositPlayer("Alice", 50).type);
        economy.withdrawPlayer(alice, 20);
        // 1000 + 50 - 20 = 1030, held only in memory while Alice is online.
        assertEquals(1030, economy.getBalance(alice));
        assertEquals(1000, stored(alice));
        // A withdrawal above the balance fails and leaves the balance unchanged.
        assertEquals(EconomyResponse.ResponseType.FAILURE, economy.withdrawPlayer(alice, 1030.5).type);
        assertEquals(1030, economy.getBalance(alice));

        assertTrue(economy.createPlayerAccount("Bob"));
        assertTrue(economy.hasAccount("Bob"));
        economy.depositPlayer("Bob", 10);
        economy.withdrawPlayer("Bob", 4);
        // Bob's account was created in storage with 1000: 1000 + 10 - 4 = 1006.
        assertEquals(1006, repository.findFromStorage(server.getOfflinePlayer("Bob").getUniqueId()).getBalance());
        assertEquals(EconomyResponse.ResponseType.FAILURE, economy.withdrawPlayer("Bob", 1006.5).type);
        assertFalse(economy.createPlayerAccount("Bob"));
        assertEquals(1006, economy.getBalance("Bob"));

        assertFalse(economy.hasAccount("Nobody"));
        // A missing account reports a balance of -1 instead of throwing.
        assertEquals(-1, economy.getBalance("Nobody"));
        assertEquals(EconomyResponse.ResponseType.FAILURE, economy.depositPlayer("Nobody", 1).type);
        assertEquals(EconomyResponse.ResponseType.FAILURE, economy.withdrawPlayer("Nobody", 1).type);
    }

    @Test
    void disableSavesEveryBalanceInMemory() throws Exception {
        ServerPlayer alice = join("Alice");
        server.dispatch("economy give Alice 77");
        // Stopping the server saves each balance held in memory and empties memory.
        server.dispatch("stop");
        assertEquals(1077, stored(alice));
        assertTrue(repository.findAllFromMemory().isEmpty());
    }

    @Test
    void configWithoutAMessageFailsToLoad() throws Exception {
        Files.writeString(configFile(), Files.readString(configFile()).replace("    take:", "    taken:"));
        // With the take key renamed, the reload's NullPointerException comes out of dispatch.
        assertThrows(NullPointerException.class, () -> server.dispatch("economy reload"));
    }
}
