/*
 * Checks that the main screen's share menu item starts an ACTION_SEND intent of type text/plain
 * whose text invites the receiver and gives the name registerAndLogin returned.
 */
package de.elvavel.geoduell.ui;

import android.content.Intent;

import de.elvavel.geoduell.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends FriendsBase {

    @Test
    public void sharingSendsTheInvitationWithTheOwnName() throws Exception {
        String name = registerAndLogin("sha");
        MainActivity main = start(MainActivity.class, null);
        // The menu is clicked only once the main layout, with its no-open-games label, is in
        // place.
        waitFor(() -> main.findViewById(R.id.noOpenGamesLabel) != null);
        shadowOf(main).clickMenuItem(R.id.actionShare);
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Play GeoDuell with me! My user name is " + name + ".", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
