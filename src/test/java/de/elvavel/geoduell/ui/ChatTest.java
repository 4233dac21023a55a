/*
 * Robolectric tests of chats between the app's user and a TestPlayer. One test chats with a friend
 * in both directions, then checks the unread badge, the unread label on the friend's row, and that
 * the history comes back after a new login. The other test opens a game's chat from the game
 * screen and from the result screen. In both cases the chat id comes from the game id. The helpers
 * here start ChatActivity with a chatId extra, read the messages its list shows, type and send a
 * message, and wait for a message to arrive at the player.
 */
package de.elvavel.geoduell.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;
import de.elvavel.geoduell.Utilities;
import de.elvavel.geoduell.model.ChatMessageEntity;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends FriendsBase {

    /**
     * The adapter is set only after the activity has its chat, so waiting for it keeps later reads
     * of the list from seeing an empty screen.
     */
    private ChatActivity openChat(String chatId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chatId", chatId);
        ChatActivity activity = start(ChatActivity.class, intent);
        waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        return activity;
    }

    /**
     * Lists the message texts in adapter order. It casts every item to ChatMessageEntity.
     */
    private static List<String> shown(ChatActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            messages.add(((ChatMessageEntity) adapter.getItem(i)).getMessage());
        }
        return messages;
    }

    /**
     * Fills the input field and clicks send. It does not wait, so callers wait on the receiving
     * side.
     */
    private void send(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageInput)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
    }

    /**
     * Polls the player's collected messages until one has exactly this body, then returns the
     * first such message so the caller can check its thread.
     */
    private Message received(TestPlayer player, String body) throws Exception {
        waitFor(() -> player.chatMessages.stream().anyMatch(m -> body.equals(m.getBody())));
        return player.chatMessages.stream().filter(m -> body.equals(m.getBody())).findFirst().get();
    }

    @Test
    public void friendsChatBothWaysWithUnreadBadgesAndTheHistoryAfterANewLogin() throws Exception {
        String name = registerAndLogin("cha");
        TestPlayer bob = player("chb");
        befriend(name, bob);
        // The chat id is the thread id of the Smack chat the service keeps for bob.
        String chatId = gameService.friends.get(bob.name).getChatWrapper().getChat().getThreadID();
        ChatActivity chat = openChat(chatId);
        send(chat, "hello from app");
        // The app's message has to arrive at bob in that same thread.
        assertEquals(chatId, received(bob, "hello from app").getThread());
        // The chat is closed before bob writes. The test then expects an unread badge on the main
        // screen and an unread label on bob's row.
        close(chat);
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.findViewById(R.id.noOpenGamesLabel) != null);

        // Bob writes in a chat that has the same thread id, so his messages join the app's history
        // for it.
        Chat bobsChat = bob.chat(name, chatId);
        bobsChat.sendMessage("hi from bob");
        waitFor(() -> shown(main.findViewById(R.id.actionShowUnreadMessages)));
        FriendsActivity friends = start(FriendsActivity.class, null);
        waitFor(() -> row(friends, bob.name.toUpperCase()) != null);
        // The row text is the name, a newline and the one-unread label, all upper-cased.
        assertEquals((bob.name + "\n" + friends.getString(R.string.label_one_unread_message)).toUpperCase(),
                row(friends, bob.name.toUpperCase()).getText().toString());

        ((ListView) friends.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.name).performClick();
        // The intent the click started is used to start a real ChatActivity.
        ChatActivity again = start(ChatActivity.class, shadowOf(friends).getNextStartedActivity());
        waitFor(() -> shown(again).contains("hi from bob"));
        // The history keeps the order in which the messages were sent.
        assertEquals(Arrays.asList("hello from app", "hi from bob"), shown(again));
        bobsChat.sendMessage("bye from bob");
        waitFor(() -> shown(again).contains("bye from bob"));

        // A new login: a fresh service logs in as the same user (the server replaces the old session).
        closeActivities();
        // A new service instance logs in as the same user. The wait holds until it is logged in
        // and has restored the chat with this id.
        startService();
        gameService.login(name, "secret");
        waitFor(() -> gameService.isLoggedIn() && gameService.chats.containsKey(chatId));
        ChatActivity later = openChat(chatId);
        // All three earlier messages come back in order after the new login.
        assertEquals(Arrays.asList("hello from app", "hi from bob", "bye from bob"), shown(later));
        // two messages of the same moment both stay in the history
        Date now = new Date();
        // Both entries have the same chat, sender and timestamp, and differ only in text.
        gameService.chats.get(chatId).getHistory().add(new ChatMessageEntity(chatId, bob.name, now, "one"));
        gameService.chats.get(chatId).getHistory().add(new ChatMessageEntity(chatId, bob.name, now, "two"));
        // Three earlier messages plus these two make 5, so neither new entry replaced the other.
        assertEquals(5, gameService.chats.get(chatId).getHistory().size());
    }

    @Test
    public void aGamesChatOpensFromTheGameAndFromTheResultScreen() throws Exception {
        registerAndLogin("chc");
        TestPlayer bob = player("chd");
        GameEntity game = new GameEntity();
        game.gameMaps.add(new GameMapEntity(game.getId(), null));
        game.gamePlayers.add(new GamePlayerEntity(bob.name, game.getId(), GamePlayerStatus.INVITE_PENDING, false));
        gameService.startNewGame(game);
        // The service keeps a game's chat under an id computed from the game id, and creates it
        // after startNewGame.
        String chatId = Utilities.computeChatId(game.getId());
        waitFor(() -> gameService.chats.containsKey(chatId));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("gameId", game.getId().toString());
        GameActivity gameActivity = start(GameActivity.class, intent);
        waitFor(() -> gameService.currentGame != null);
        gameActivity.flipCard(true);
        // The chat button is expected to be shown once the card has been flipped.
        waitFor(() -> shown(gameActivity.findViewById(R.id.chatButton)));
        gameActivity.findViewById(R.id.chatButton).performClick();
        Intent fromGame = shadowOf(gameActivity).getNextStartedActivity();
        // The game screen's chat button starts ChatActivity with the game's chat id.
        assertEquals(chatId, fromGame.getStringExtra("chatId"));

        ChatActivity chat = start(ChatActivity.class, fromGame);
        waitFor(() -> ((ListView) chat.findViewById(android.R.id.list)).getAdapter() != null);
        send(chat, "good luck");
        assertEquals(chatId, received(bob, "good luck").getThread());

        // The result screen needs the game id and the user's game player id, which is read from
        // openGames.
        intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("gameId", game.getId().toString())
                .putExtra("gamePlayerId", gameService.openGames.get(game.getId()).getId().toString());
        ResultActivity result = start(ResultActivity.class, intent);
        waitFor(() -> shown(result.findViewById(R.id.chatButton)));
        result.findViewById(R.id.chatButton).performClick();
        Intent fromResult = shadowOf(result).getNextStartedActivity();
        assertNotNull(fromResult);
        // The result screen's chat button leads to the same chat id as the game screen's.
        assertEquals(chatId, fromResult.getStringExtra("chatId"));
    }
}
