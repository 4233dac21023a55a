/*
 * Shows one chat's history and live messages, and sends what the user types. When initIfLogin
 * runs, it looks up the chat wrapper in the service's chat map using the chatId intent extra. It
 * then clears the unread count, registers this fragment as message listener, and builds the
 * adapter from a copy of the stored history. Incoming messages are posted to the UI thread before
 * they are added. Outgoing ones are sent over the chat, saved through the chat message DAO, and
 * appended to both the history and the adapter.
 */
package de.elvavel.geoduell.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.ChatMessageEntity;
import de.elvavel.geoduell.model.ChatWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;

public class ChatFragment extends ExtendedListFragment implements ChatMessageListener, TextView.OnEditorActionListener {

    private ChatItemsArrayAdapter listAdapter;

    private ImageButton sendButton;

    private EditText messageEditText;

    private String chatId;
    private ChatWrapper chatWrapper;

    public ChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        // ALWAYS_SCROLL keeps the newest message in view whenever the adapter grows.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setFastScrollEnabled(true);
        // With zero height and no divider, the bubbles sit without separator lines.
        listView.setDividerHeight(0);
        listView.setDivider(null);

        messageEditText = (EditText) view.findViewById(R.id.messageInput);
        messageEditText.setOnEditorActionListener(this);
        sendButton = (ImageButton) view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    @Override
    public void onStop() {
        // Messages count as read when the screen stops as well as on init; the screen stops
        // listening until initIfLogin adds it again.
        if (chatWrapper != null) {
            chatWrapper.setUnreadMessageCount(0);
            chatWrapper.getChat().removeMessageListener(this);
        }
        super.onStop();
    }

    @Override
    protected void initIfLogin() {
        Intent intent = getActivity().getIntent();
        chatId = intent.getStringExtra("chatId");
        // Null when the service holds no chat under this id; then no listener is registered and no
        // adapter is set.
        chatWrapper = gameService.chats.get(chatId);
        if (chatWrapper != null) {
            chatWrapper.setUnreadMessageCount(0);
            chatWrapper.getChat().addMessageListener(this);
            // The adapter gets a copy of the history, so adding to it does not also append to the
            // wrapper's history; sendMessage therefore adds to both.
            listAdapter = new ChatItemsArrayAdapter(getActivity(), new ArrayList<ChatMessageEntity>(chatWrapper.getHistory()));
            setListAdapter(listAdapter);
        }
    }

    @Override
    public void processMessage(Chat chat, final Message message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An incoming item is stamped with the local receive time and added to the adapter
                // only; this listener writes nothing to the history or the database.
                ChatMessageEntity chatItem = new ChatMessageEntity(chatId, message.getFrom(), new Date(), message.getBody());
                listAdapter.add(chatItem);
                getListView().invalidate();
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL with a key-down event is the Enter key. The actionId check runs first, so a
        // null event from other editor actions is never read. Returning true consumes every
        // action, including the key-up of the same press.
        if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
            sendMessage();
        }
        return true;
    }

    public void sendMessage() {
        try {
            // The sender is the account's own jid, so the adapter draws this message on the user's
            // side.
            ChatMessageEntity chatMessage = new ChatMessageEntity(chatId, gameService.getAccount().getJid(), new Date(), messageEditText.getText().toString());

            // Sending comes first, so a failed send skips saving and display; any exception goes
            // to the service's handler and leaves the text in the field.
            chatWrapper.getChat().sendMessage(chatMessage.getMessage());

            gameService.db.chatMessageDao.createOrUpdate(chatMessage);
            chatWrapper.getHistory().add(chatMessage);
            listAdapter.add(chatMessage);
            getListView().invalidate();
            // The input is cleared only after every earlier step has succeeded.
            messageEditText.getText().clear();
        } catch (Exception e) {
            gameService.handleException(e);
        }
    }

    public class ChatItemsArrayAdapter extends ExtendedArrayAdapter<ChatMessageEntity> {
        private String ownJid;

        public ChatItemsArrayAdapter(Context context, List<ChatMessageEntity> chatItems) {
            super(context, R.layout.list_item_chat, chatItems);
            // The own jid is read once, when the adapter is built, and used for every row.
            ownJid = gameService.getAccount().getJid();
        }


        @Override
        public void buildItemView(View itemView, ChatMessageEntity item, ArrayAdapter listAdapter, int position) {
            TextView messageTextView = (TextView) itemView.findViewById(R.id.message);
            messageTextView.setText(item.getMessage());
            // Removes any line limit so long messages wrap fully; this is set again each time a
            // row is bound, recycled or not.
            messageTextView.setMaxLines(Integer.MAX_VALUE);

            // A case-insensitive jid match decides the side: the user's own messages go left with
            // the left bubble, and all others go right.
            boolean left = item.getJid().equalsIgnoreCase(ownJid);
            messageTextView.setBackgroundResource(left ? R.drawable.bubbleleft : R.drawable.bubbleright);
            // Left bubbles get 20 px of padding on the left and right bubbles 20 px on the right,
            // given in raw pixels, not dp.
            messageTextView.setPadding(left ? 20 : 0, 0, left ? 0 : 20, 0);

            LinearLayout wrapper = (LinearLayout) itemView.findViewById(R.id.wrapper);
            wrapper.setGravity(left ? Gravity.LEFT : Gravity.RIGHT);
        }
    }

}
