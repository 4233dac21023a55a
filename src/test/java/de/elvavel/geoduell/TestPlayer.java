/*
 * Connects with plain TCP to port 5222 of the host named by a system property, registers the
 * account if asked, logs in, sends LOGIN and blocks until ON_LOGIN arrives, so a constructed
 * player is ready. A listener on Smack's own thread sorts each incoming message with a body into
 * one of two lists. Game-server messages become JsonCommands, which await takes out one at a time.
 * All others go to chatMessages. close ends the connection.
 */
package de.elvavel.geoduell;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.elvavel.geoduell.communication.JsonCommand;
import de.elvavel.geoduell.communication.Request;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other player in a test: a plain XMPP client that registers a fresh account, talks to the
 * game server with JsonCommands and chats, as a second device would.
 */
public class TestPlayer {
    public final String name;
    public final XMPPTCPConnection connection;
    /**
     * Copy-on-write because the listener thread adds while await iterates and removes on the test
     * thread; iteration works on a snapshot, so it never throws ConcurrentModificationException.
     */
    public final List<JsonCommand> received = new CopyOnWriteArrayList<>();
    public final List<Message> chatMessages = new CopyOnWriteArrayList<>();

    public TestPlayer(String prefix) throws Exception {
        this(uniqueName(prefix), "secret", true);
    }

    public TestPlayer(String name, String password, boolean register) throws Exception {
        this.name = name;
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(AppHelper.SERVER_DOMAIN)
                .setHost(System.getProperty(GameService.SERVER_HOST_PROPERTY))
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(name, password)
                .setResource("TestPlayer")
                .build());
        // Accepts every presence subscription request without asking, so the app's user can add
        // this player as a friend.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // Registered before connect, so the ON_LOGIN reply cannot arrive unseen.
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                // The cast holds because the filter passes only Message stanzas.
                Message message = (Message) stanza;
                if (message.getBody() == null) {
                    return;
                }
                // startsWith rather than equals, so a sender address that carries a resource still
                // counts as the game server.
                if (message.getFrom().startsWith(GameService.GAME_SERVER_JID)) {
                    received.add(new Gson().fromJson(message.getBody(), JsonCommand.class));
                } else {
                    chatMessages.add(message);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        connection.connect();
        if (register) {
            AccountManager accountManager = AccountManager.getInstance(connection);
            // Needed because the security mode is disabled; without it Smack refuses to create an
            // account over the unencrypted connection.
            accountManager.sensitiveOperationOverInsecureConnection(true);
            accountManager.createAccount(name, password);
        }
        connection.login();
        send(new JsonCommand(Request.LOGIN.name()));
        await("ON_LOGIN");
    }

    public static String uniqueName(String prefix) {
        // Eight characters of a random UUID, so the prefix "bob" gives an 11-character name that
        // differs on each run.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    public JsonCommand send(JsonCommand command) throws Exception {
        Message message = new Message(GameService.GAME_SERVER_JID, Message.Type.chat);
        message.setBody(command.toJson());
        connection.sendStanza(message);
        return command;
    }

    /**
     * One command named after the request, carrying the object under that name, serialised with
     * the type token.
     */
    public <T> JsonCommand send(Request request, String name, TypeToken<T> typeToken, T object) throws Exception {
        JsonCommand command = new JsonCommand(request.name());
        command.addObject(name, typeToken, object);
        return send(command);
    }

    /**
     * The first command received under that Response name, waiting up to 20 seconds.
     */
    public JsonCommand await(String response) throws Exception {
        // 400 rounds of 50 ms give the 20 seconds.
        for (int i = 0; i < 400; i++) {
            for (JsonCommand command : received) {
                if (command.getCommand().equals(response)) {
                    // Removed so that a later await for the same response waits for a new one;
                    // other commands stay for their own await.
                    received.remove(command);
                    return command;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + " got no " + response);
    }

    public Chat chat(String localpart, String threadId) {
        // The thread id groups the messages into one chat; no listener is attached, so replies
        // reach chatMessages only through the stanza listener.
        return ChatManager.getInstanceFor(connection).createChat(localpart + "@" + AppHelper.SERVER_DOMAIN, threadId, null);
    }

    public void close() {
        connection.disconnect();
    }
}
