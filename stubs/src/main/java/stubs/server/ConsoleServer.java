// Stand-in for the Minecraft server that hosts the plugin (none is served): loads every plugin whose
// plugin.yml is on the classpath, ticks 20 times a second and carries out console lines:
// join NAME, quit NAME, as NAME COMMAND ARGS..., stop, or COMMAND ARGS... from the console.
package stubs.server;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server {

    private record CachedUser(String name, String uuid) {
    }

    private final File folder;
    private final File userCacheFile;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, ServerPlayer> onlinePlayers = new ConcurrentHashMap<>();
    private final Map<UUID, String> userCache = new ConcurrentHashMap<>();
    private final ServerSender console = new ServerSender("");
    private volatile boolean running = true;

    /** A server in the folder that holds plugins/ and usercache.json. */
    public ConsoleServer(File folder) throws IOException {
        this.folder = folder;
        this.userCacheFile = new File(folder, "usercache.json");
        if (userCacheFile.isFile()) {
            for (CachedUser user : new Gson().fromJson(Files.readString(userCacheFile.toPath()), CachedUser[].class)) {
                userCache.put(UUID.fromString(user.uuid()), user.name());
            }
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("."));
        server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                .lines().forEach(lines::add), "Console reader");
        reader.setDaemon(true);
        reader.start();
        System.out.println("서버가 시작되었습니다. join NAME, quit NAME, as NAME COMMAND, COMMAND, stop");
        while (server.running) {
            try {
                server.scheduler.tick();
                for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
                    if (!line.isBlank()) {
                        server.dispatch(line);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            Thread.sleep(50);
        }
        System.exit(0);
    }

    /** Makes each plugin.yml's main class, registers it, then enables every plugin. */
    public void loadPlugins() throws IOException, ReflectiveOperationException {
        // Plugins are made and enabled in classpath order, without the depend and softdepend
        // ordering or the onLoad call of a Bukkit server. An exception from a constructor or
        // onEnable ends startup here, whereas Bukkit disables only that plugin.
        Enumeration<URL> descriptions = getClass().getClassLoader().getResources("plugin.yml");
        while (descriptions.hasMoreElements()) {
            Map<String, Object> description;
            try (InputStream in = descriptions.nextElement().openStream()) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                    .getDeclaredConstructor().newInstance();
            Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
            plugin.init(name, new File(folder, "plugins/" + name), commands.keySet().stream().map(String::valueOf).toList());
            pluginManager.addPlugin(plugin);
        }
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            plugin.onEnable();
        }
    }

    /** Carries out one console line. */
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> quit(words[1]);
            case "stop" -> stop();
            case "as" -> {
                ServerPlayer player = onlinePlayers.get(words[1]);
                if (player == null) {
                    console.sendMessage(words[1] + " 님은 접속해 있지 않습니다.");
                    return;
                }
                command(player, Arrays.copyOfRange(words, 2, words.length));
            }
            default -> command(console, words);
        }
    }

    private void command(CommandSender sender, String[] words) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                // The executor's result is ignored and no command permission is checked. Bukkit
                // checks the permission from plugin.yml and sends the command's usage message when
                // onCommand returns false.
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        console.sendMessage("알 수 없는 명령어입니다: " + words[0]);
    }

    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(offlineUuid(name), name);
        onlinePlayers.put(name, player);
        userCache.put(player.getUniqueId(), name);
        CachedUser[] users = userCache.entrySet().stream()
                .map(entry -> new CachedUser(entry.getValue(), entry.getKey().toString())).toArray(CachedUser[]::new);
        try {
            // Entries carry only name and uuid, while Minecraft's usercache.json also has an
            // expiresOn field for each.
            Files.writeString(userCacheFile.toPath(), new Gson().toJson(users));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        ServerPlayer player = onlinePlayers.get(name);
        if (player != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            onlinePlayers.remove(name);
        }
    }

    /** Disables every plugin; the main loop then ends. */
    public void stop() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        running = false;
    }

    public ServerSender getConsole() {
        return console;
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<ServerPlayer> getOnlinePlayers() {
        return onlinePlayers.values();
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return userCache.entrySet().stream()
                .map(entry -> new ServerPlayer(entry.getKey(), entry.getValue())).toArray(OfflinePlayer[]::new);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return new ServerPlayer(offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return new ServerPlayer(uuid, userCache.get(uuid));
    }
}
