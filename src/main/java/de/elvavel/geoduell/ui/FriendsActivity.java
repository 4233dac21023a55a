/*
 * Screen that hosts FriendsFragment and also renders its rows, since the fragment hands this
 * activity to its adapter as the ItemBuilder. Each row shows the friend's avatar, the upper-cased
 * local part of the roster user with an unread-message line under it when there are unread
 * messages, a name button that opens the chat, and a remove button that deletes the friend through
 * GameService and from the adapter. Only the game service feature of the base class is enabled.
 */
package de.elvavel.geoduell.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.RosterEntryWrapper;
import de.elvavel.geoduell.utilities.CustomTypefaceSpan;

import org.jxmpp.util.XmppStringUtils;

public class FriendsActivity extends ExtendedActivity implements ItemBuilder<RosterEntryWrapper> {

    public FriendsActivity() {
        super(true, false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (findViewById(R.id.fragmentContainer) != null) {
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new FriendsFragment()).commit();
            }
        }
    }

    @Override
    public void buildItemView(View itemView, final RosterEntryWrapper rosterEntryWrapper, final ArrayAdapter listAdapter, int position) {
        if (rosterEntryWrapper.getAvatar() != null && !(rosterEntryWrapper.getAvatar().isEmpty())) {
            ImageView avatarImageView = (ImageView) itemView.findViewById(R.id.avatar);
            int resourceId = getResources().getIdentifier(rosterEntryWrapper.getAvatar(), "drawable", getPackageName());
            if (resourceId != 0) {
                avatarImageView.setImageResource(resourceId);
            }
        }
        final Button nameButton = (Button) itemView.findViewById(R.id.name);
        String friendTitle = XmppStringUtils.parseLocalpart(rosterEntryWrapper.getRosterEntry().getUser());
        Spannable span;
        int unreadMessageCount = rosterEntryWrapper.getChatWrapper().getUnreadMessageCount();
        // A single unread message uses a fixed singular label; larger counts are formatted into
        // the plural string.
        if (unreadMessageCount > 0) {
            String friendSubtitle;
            if (unreadMessageCount == 1) {
                friendSubtitle = getString(R.string.label_one_unread_message);
            } else {
                friendSubtitle = getString(R.string.label_unread_message_count, unreadMessageCount);
            }
            span = new SpannableString(friendTitle.toUpperCase() + "\n" + friendSubtitle.toUpperCase());
            CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("sans-serif", Typeface.DEFAULT);
            customTypefaceSpan.setRelativeFontSize(0.8f);
            // The smaller regular-weight span starts at the newline and runs to the end: for a
            // 4-character title and 10-character subtitle the text has 15 characters and the span
            // covers indices 4 to 15.
            span.setSpan(customTypefaceSpan, friendTitle.length(), friendTitle.length() + friendSubtitle.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            span = new SpannableString(friendTitle.toUpperCase());
        }
        // In both branches bold covers only the title, from index 0 to the title length.
        span.setSpan(new CustomTypefaceSpan("sans-serif", Typeface.DEFAULT_BOLD), 0, friendTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameButton.setText(span);
        // Clearing the transformation keeps the button from rewriting the text, which is already
        // upper-cased, so the spans apply as built.
        nameButton.setTransformationMethod(null);
        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat is identified by its thread id, passed as the chatId extra.
                startActivity(new Intent(FriendsActivity.this, ChatActivity.class).putExtra("chatId", rosterEntryWrapper.getChatWrapper().getChat().getThreadID()));
            }
        });
        final ImageButton removeFriendButton = (ImageButton) itemView.findViewById(R.id.removeFriendButton);
        removeFriendButton.setVisibility(View.VISIBLE);
        removeFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friend is removed on the service and from the adapter's own list at once,
                // then the list view is refreshed.
                gameService.removeFriend(rosterEntryWrapper.getRosterEntry());
                listAdapter.remove(rosterEntryWrapper);
                listAdapter.notifyDataSetChanged();
            }
        });
    }
}
