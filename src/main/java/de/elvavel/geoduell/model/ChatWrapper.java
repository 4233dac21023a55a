package de.elvavel.geoduell.model;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.jivesoftware.smack.chat.Chat;

/**
 * Holds a Smack chat together with its in-memory message history and an unread counter. Nothing
 * here is persisted.
 */
public class ChatWrapper {

    // region attributes
    private int unreadMessageCount = 0;
    private Set<ChatMessageEntity> history;
    private Chat chat;
    // endregion

    public ChatWrapper(Chat chat) {
        // The set orders by timestamp, then by id, so only the same message is kept once; a null
        // timestamp throws on insertion.
        this.history = new TreeSet<>(new Comparator<ChatMessageEntity>() {
            @Override
            public int compare(ChatMessageEntity lhs, ChatMessageEntity rhs) {
                int order = lhs.getTimestamp().compareTo(rhs.getTimestamp());
                return order != 0 ? order : lhs.getId().compareTo(rhs.getId());
            }
        });
        this.chat = chat;
    }

    // region getter/setter
    public Chat getChat() {
        return chat;
    }

    /**
     * Returns the live set, so callers that add to it share its ordering rule.
     */
    public Set<ChatMessageEntity> getHistory() {
        return history;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }
    // endregion
}
