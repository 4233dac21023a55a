/*
 * GeoDuell game-server stand-in (NOT the real game server): logs into prosody as
 * gameserver@gameserver.example/GameServer, answers the clients' JsonCommand chat messages (see
 * Games) and XEP-0055 user search IQs. For local development and tests; started by
 * stubs/start-servers.sh.
 */
package de.elvavel.geoduell.gameserver;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.search.UserSearch;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Entry point of the stand-in. System properties (all optional): geoduell.xmpp.host (127.0.0.1),
 * geoduell.xmpp.port (5222), geoduell.readyFile (written once logged in and ready).
 */
public final class GameServer {

    static final String DOMAIN = "gameserver.example";
    static final String USER = "gameserver";
    static final String PASSWORD = "gameserver";
    static final String RESOURCE = "GameServer";

    private final Games games;
    private final String host;
    private final int port;
    /** Exists while the stand-in is logged in (start-servers.sh waits for it); may be null. */
    private final Path readyFile;

    private GameServer(Games games, String host, int port, Path readyFile) {
        this.games = games;
        this.host = host;
        this.port = port;
        this.readyFile = readyFile;
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("geoduell.xmpp.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("geoduell.xmpp.port", "5222"));
        String readyFile = System.getProperty("geoduell.readyFile");

        Games games = new Games(DOMAIN, MapTypes.load("maptypes.json"));
        GameServer server = new GameServer(games, host, port, readyFile == null ? null : Paths.get(readyFile));
        AbstractXMPPConnection connection = server.connectAndLogin();
        connection.sendStanza(new Presence(Presence.Type.available));
        log("logged in as " + connection.getUser() + " at " + host + ":" + port);
        server.markReady(connection.getUser());
        // Smack's threads are daemons; keep the process alive.
        new CountDownLatch(1).await();
    }

    /** Connects (retrying while prosody is not up yet) and logs in; registers the account first if needed. */
    private AbstractXMPPConnection connectAndLogin() throws Exception {
        AbstractXMPPConnection connection = connectWithRetry();
        try {
            connection.login();
            return connection;
        } catch (SASLErrorException e) {
            log("login failed (" + e.getMessage() + "), registering " + USER + " in-band");
            connection.disconnect();
        }
        connection = connectWithRetry();
        AccountManager accountManager = AccountManager.getInstance(connection);
        accountManager.sensitiveOperationOverInsecureConnection(true);
        try {
            accountManager.createAccount(USER, PASSWORD);
        } catch (XMPPException.XMPPErrorException e) {
            // conflict: the account exists after all (then the password is wrong and login fails)
            log("registration failed: " + e.getMessage());
        }
        connection.login();
        return connection;
    }

    private AbstractXMPPConnection connectWithRetry() throws Exception {
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(DOMAIN)
                .setHost(host)
                .setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(USER, PASSWORD)
                .setResource(RESOURCE)
                .setSendPresence(true)
                .build();
        Exception last = null;
        for (int attempt = 0; attempt < 60; attempt++) {
            XMPPTCPConnection connection = new XMPPTCPConnection(config);
            connection.setPacketReplyTimeout(30000);
            setUp(connection);
            try {
                connection.connect();
                return connection;
            } catch (SmackException | IOException | XMPPException e) {
                last = e;
                Thread.sleep(1000);
            }
        }
        throw new IOException("cannot connect to " + host + ":" + port, last);
    }

    /** Listeners for requests, user search and connection state. */
    private void setUp(XMPPTCPConnection connection) {
        connection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                onMessage(connection, (Message) stanza);
            }
        }, StanzaTypeFilter.MESSAGE);
        connection.registerIQRequestHandler(new SearchHandler(IQ.Type.get));
        connection.registerIQRequestHandler(new SearchHandler(IQ.Type.set));
        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection c) {
            }

            @Override
            public void authenticated(XMPPConnection c, boolean resumed) {
                markReady(c.getUser());
            }

            @Override
            public void connectionClosed() {
                log("connection closed");
                markReady(null);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                log("connection closed on error: " + e);
                markReady(null);
            }

            @Override
            public void reconnectionSuccessful() {
                log("reconnected");
            }

            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionFailed(Exception e) {
                log("reconnection failed: " + e);
            }
        });
        ReconnectionManager reconnection = ReconnectionManager.getInstanceFor(connection);
        reconnection.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        reconnection.setFixedDelay(1);
        reconnection.enableAutomaticReconnection();
    }

    /** Writes the ready file with the full JID when logged in, deletes it when not (user null). */
    private synchronized void markReady(String user) {
        if (readyFile == null) {
            return;
        }
        try {
            if (user == null) {
                Files.deleteIfExists(readyFile);
            } else {
                Files.write(readyFile, (user + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            log("cannot update " + readyFile + ": " + e);
        }
    }

    private void onMessage(XMPPConnection connection, Message message) {
        if (message.getType() == Message.Type.error || message.getBody() == null || message.getFrom() == null) {
            return;
        }
        try {
            Games.Result result = games.handle(message.getFrom(), message.getBody());
            log(result.log);
            for (Games.Outgoing outgoing : result.out) {
                Message answer = new Message(outgoing.to, Message.Type.chat);
                answer.setBody(outgoing.command.toJson());
                connection.sendStanza(answer);
            }
        } catch (Exception e) {
            log("failed to handle a message from " + message.getFrom() + ": " + e);
            e.printStackTrace(System.out);
        }
    }

    /** XEP-0055 user search over the accounts that sent LOGIN: a form for get, results for set. */
    private final class SearchHandler extends AbstractIqRequestHandler {

        SearchHandler(IQ.Type type) {
            super(UserSearch.ELEMENT, UserSearch.NAMESPACE, type, IQRequestHandler.Mode.sync);
        }

        @Override
        public IQ handleIQRequest(IQ request) {
            try {
                UserSearch response = new UserSearch();
                response.setType(IQ.Type.result);
                response.setTo(request.getFrom());
                response.setStanzaId(request.getStanzaId());
                if (request.getType() == IQ.Type.get) {
                    DataForm form = new DataForm(DataForm.Type.form);
                    form.setTitle("GeoDuell user search");
                    form.addInstruction("Part of the name to look for; empty lists everyone.");
                    FormField search = new FormField("search");
                    search.setType(FormField.Type.text_single);
                    search.setLabel("Search");
                    form.addField(search);
                    response.addExtension(form);
                    log(Games.localpart(request.getFrom()) + " search form");
                    return response;
                }
                DataForm submitted = DataForm.from(request);
                String text = "";
                if (submitted != null && submitted.getField("search") != null
                        && !submitted.getField("search").getValues().isEmpty()) {
                    text = submitted.getField("search").getValues().get(0);
                }
                List<String> jids = games.search(text);
                DataForm results = new DataForm(DataForm.Type.result);
                FormField column = new FormField("jid");
                column.setType(FormField.Type.jid_single);
                column.setLabel("JID");
                results.setReportedData(new DataForm.ReportedData(Collections.singletonList(column)));
                for (String jid : jids) {
                    FormField value = new FormField("jid");
                    value.addValue(jid);
                    List<FormField> fields = new ArrayList<>();
                    fields.add(value);
                    results.addItem(new DataForm.Item(fields));
                }
                response.addExtension(results);
                log(Games.localpart(request.getFrom()) + " search '" + text + "' -> " + jids.size() + " result(s)");
                return response;
            } catch (RuntimeException e) {
                log("search failed: " + e);
                return IQ.createErrorResponse(request, new XMPPError(XMPPError.Condition.internal_server_error));
            }
        }
    }

    static void log(String line) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        System.out.println(time + " " + line);
        System.out.flush();
    }
}
