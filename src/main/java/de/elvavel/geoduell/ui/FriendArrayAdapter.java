/*
 * Row adapter for the friends list that renders each roster entry with its avatar and its user
 * name.
 */
package de.elvavel.geoduell.ui;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.RosterEntryWrapper;

import java.util.List;

import org.jxmpp.util.XmppStringUtils;

public class FriendArrayAdapter extends ExtendedArrayAdapter<RosterEntryWrapper> {

    public FriendArrayAdapter(Context context, List<RosterEntryWrapper> friendsList) {
        this(context, friendsList, null);
    }

    public FriendArrayAdapter(Context context, List<RosterEntryWrapper> friendsList, ItemBuilder itemBuilder) {
        super(context, R.layout.list_item_friend, friendsList, itemBuilder);
    }

    @Override
    public void buildItemView(View itemView, RosterEntryWrapper rosterEntryWrapper, ArrayAdapter listAdapter, int position) {
        // The avatar string names a drawable resource; getIdentifier returns 0 when none matches,
        // and then the default avatar is shown.
        ImageView avatarImageView = (ImageView) itemView.findViewById(R.id.avatar);
        avatarImageView.setImageResource(R.drawable.ic_avatar_default);
        if (rosterEntryWrapper.getAvatar() != null && !(rosterEntryWrapper.getAvatar().isEmpty())) {
            int resourceId = getContext().getResources().getIdentifier(rosterEntryWrapper.getAvatar(), "drawable", getContext().getPackageName());
            if (resourceId != 0) {
                avatarImageView.setImageResource(resourceId);
            }
        }
        Button nameButton = (Button) itemView.findViewById(R.id.name);
        // Only the local part of the roster user is shown, e.g. "player1@server" becomes
        // "player1".
        String name = XmppStringUtils.parseLocalpart(rosterEntryWrapper.getRosterEntry().getUser());
        nameButton.setText(name);
    }
}
