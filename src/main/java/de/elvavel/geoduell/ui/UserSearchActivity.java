/*
 * Hosts the user search list and builds each row. Tapping a user who is not yet a friend ends the
 * activity with RESULT_OK and that user's jid under the "jid" extra, which is how the caller
 * receives the choice.
 */
package de.elvavel.geoduell.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvavel.geoduell.R;

public class UserSearchActivity extends ExtendedActivity implements ItemBuilder<UserSearchFragment.UserItem> {

    public enum RequestCode {USER_SEARCH}

    public UserSearchActivity() {
        super(false, false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (findViewById(R.id.fragmentContainer) != null) {
            // On recreation the fragment manager restores the fragment itself, so adding it again
            // would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new UserSearchFragment()).commit();
            }
        }
    }

    @Override
    public void buildItemView(View view, final UserSearchFragment.UserItem item, ArrayAdapter adapter, int position) {
        String label = item.getJid();
        // A friend's label gets a suffix, and tapping a friend's button does nothing.
        if (item.isFriend()) {
            label += getString(R.string.user_item_friend_suffix);
        }
        Button name = (Button) view.findViewById(R.id.name);
        name.setText(label);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!item.isFriend()) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("jid", item.getJid());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        });
    }

}
