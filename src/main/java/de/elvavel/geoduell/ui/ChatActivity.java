package de.elvavel.geoduell.ui;

import android.os.Bundle;

import de.elvavel.geoduell.R;

/**
 * Hosts ChatFragment, which reads the chat to show from this activity's "chatId" extra.
 */
public class ChatActivity extends ExtendedActivity {

    public ChatActivity() {
        super(false, false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // After recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new ChatFragment()).commit();
        }
    }
}
