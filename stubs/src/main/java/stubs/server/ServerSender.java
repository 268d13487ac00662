// Stand-in for the server's console sender (part of the host, not served): prints each message and
// keeps it for a test to read. The console has every permission; players are not operators.
package stubs.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ServerSender implements CommandSender {

    private final String prefix;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    ServerSender(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(prefix + message);
    }

    @Override
    public boolean hasPermission(String name) {
        return !(this instanceof Player);
    }

    public List<String> getMessages() {
        return messages;
    }
}
