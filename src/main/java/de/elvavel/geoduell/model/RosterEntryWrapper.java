/*
 * Pairs a Smack roster entry with its chat wrapper and an avatar value, so list code can carry all
 * three as one item.
 */
package de.elvavel.geoduell.model;

import org.jivesoftware.smack.roster.RosterEntry;

public class RosterEntryWrapper {

    private RosterEntry rosterEntry;
    /**
     * Stays null until setAvatar is called, because the constructor does not set it.
     */
    private String avatar;
    private ChatWrapper chatWrapper;

    public RosterEntryWrapper(RosterEntry rosterEntry, ChatWrapper chatWrapper) {
        this.rosterEntry = rosterEntry;
        this.chatWrapper = chatWrapper;
    }

    public RosterEntry getRosterEntry() {
        return rosterEntry;
    }

    public ChatWrapper getChatWrapper() {
        return chatWrapper;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
