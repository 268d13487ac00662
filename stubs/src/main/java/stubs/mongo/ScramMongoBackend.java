// Stand-in for a MongoDB server (none can be installed here): mongo-java-server's in-memory backend,
// with the SCRAM-SHA-1 login of one user and password (RFC 5802, as MongoDB uses it) that it lacks.
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ScramMongoBackend extends MemoryBackend {

    private static final int ITERATIONS = 4096;

    private record Conversation(String clientFirstBare, String serverFirst, byte[] saltedPassword) {
    }

    private final String user;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

    public ScramMongoBackend(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Binds a server on the host and port; port 0 takes a free one. */
    public static MongoServer start(String host, int port, String user, String password) {
        MongoServer server = new MongoServer(new ScramMongoBackend(user, password));
        server.bind(host, port);
        return server;
    }

    /** Arguments: port, user, password; by default those of the plugin's default config.yml. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        String user = args.length > 1 ? args[1] : "telrivia";
        String password = args.length > 2 ? args[2] : "telrivia";
        start("127.0.0.1", port, user, password);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port + " for user " + user);
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        try {
            // Every saslStart is treated as SCRAM-SHA-1 for the one user, whatever the mechanism
            // or database. Other commands run whether or not the connection has logged in. A
            // MongoDB server with access control checks users per authentication database and
            // refuses unauthenticated commands.
            return switch (command) {
                case "saslStart" -> saslStart(channel, payload(query));
                case "saslContinue" -> saslContinue(channel, payload(query));
                default -> super.handleCommand(channel, database, command, query);
            };
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** client-first "n,,n=USER,r=NONCE": answers with the nonce, the salt and the iterations. */
    private Document saslStart(Channel channel, String clientFirst) throws GeneralSecurityException {
        String clientFirstBare = clientFirst.substring(clientFirst.indexOf("n="));
        String[] attributes = clientFirstBare.split(",");
        if (!attributes[0].equals("n=" + user)) {
            throw authenticationFailed();
        }
        // A fresh salt is drawn for each login here, whereas MongoDB keeps one salt per user with
        // its stored credentials.
        byte[] salt = randomBytes(16);
        String serverFirst = attributes[1] + base64(randomBytes(18)) + ",s=" + base64(salt) + ",i=" + ITERATIONS;
        String mongoPassword = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
        byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(mongoPassword.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
        conversations.put(channel, new Conversation(clientFirstBare, serverFirst, saltedPassword));
        return reply(false, serverFirst);
    }

    /** client-final "c=biws,r=NONCE,p=PROOF": checks the proof and answers with the server's signature. */
    private Document saslContinue(Channel channel, String clientFinal) throws GeneralSecurityException {
        Conversation conversation = conversations.remove(channel);
        int proofStart = clientFinal.indexOf(",p=");
        String authMessage = conversation.clientFirstBare() + "," + conversation.serverFirst() + ","
                + clientFinal.substring(0, proofStart);
        byte[] proof = Base64.getDecoder().decode(clientFinal.substring(proofStart + 3));
        byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(conversation.saltedPassword(), "Client Key"));
        byte[] clientSignature = hmac(storedKey, authMessage);
        for (int i = 0; i < proof.length; i++) {
            proof[i] ^= clientSignature[i];
        }
        if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(proof), storedKey)) {
            throw authenticationFailed();
        }
        byte[] serverKey = hmac(conversation.saltedPassword(), "Server Key");
        // The reply is done at once, unlike MongoDB, which answers done false with the signature
        // and waits for one more empty saslContinue.
        return reply(true, "v=" + base64(hmac(serverKey, authMessage)));
    }

    private static String payload(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static byte[] hmac(byte[] key, String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
