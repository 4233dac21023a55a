/*
 * Hosts the game setup screen and slides in a friend picker or a map-type picker when the setup
 * fragment asks to change a player or map row. The index of the row being changed is remembered
 * and kept across recreation through the saved state. When a picked item's button is clicked, that
 * index is used to write the choice back into the setup fragment before the picker slides out.
 * buildItemView fills rows for both kinds of item, choosing how to fill them by the item's type.
 */
package de.elvavel.geoduell.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.MapTypeEntity;
import de.elvavel.geoduell.model.RosterEntryWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jxmpp.util.XmppStringUtils;

public class GameCreatorActivity extends AbstractSlideInFragmentActivity<GameCreatorFragment, Fragment> implements GameCreatorFragment.GameCreatorFragmentListener, ItemBuilder<Object> {
    /**
     * Row of the setup fragment's player list that the next friend pick replaces; changeMapIndex
     * plays the same role for map rows. Both are saved in onSaveInstanceState so a pick made after
     * recreation still targets the right row.
     */
    private int changePlayerIndex;
    private int changeMapIndex;

    public GameCreatorActivity() {
        super(false, false, false);
    }

    @Override
    public GameCreatorFragment createMainFragment() {
        return new GameCreatorFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_creator);

        // Only restored on recreation; on a first start both indices stay 0 until a row is
        // clicked.
        if (savedInstanceState != null) {
            changePlayerIndex = savedInstanceState.getInt("changePlayerIndex");
            changeMapIndex = savedInstanceState.getInt("changeMapIndex");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt("changePlayerIndex", changePlayerIndex);
        bundle.putInt("changeMapIndex", changeMapIndex);
    }

    @Override
    public void onChangePlayerClicked(int index) {
        changePlayerIndex = index;
        slideIn(new FriendsFragment(), true);
    }

    @Override
    public void onChangeMapClicked(int index) {
        changeMapIndex = index;
        slideIn(new MapTypesFragment(), true);
    }

    @Override
    public void buildItemView(View view, final Object item, ArrayAdapter itemAdapter, int position) {
        if (item instanceof RosterEntryWrapper) {
            final RosterEntryWrapper rosterEntryWrapper = (RosterEntryWrapper) item;
            // Avatar names are drawable resource names looked up at runtime; a null or empty name
            // keeps the layout's default image.
            if (rosterEntryWrapper.getAvatar() != null && !rosterEntryWrapper.getAvatar().isEmpty()) {
                ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatar);
                int resourceId = getResources().getIdentifier(rosterEntryWrapper.getAvatar(), "drawable", getPackageName());

                avatarImageView.setImageResource(resourceId);
            }

            Button nameButton = (Button) view.findViewById(R.id.name);
            // Shows only the local part of the friend's XMPP address, the text before the '@'.
            String friendTitle = XmppStringUtils.parseLocalpart(rosterEntryWrapper.getRosterEntry().getUser());

            nameButton.setText(friendTitle);
            nameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMainFragment().replacePlayer(changePlayerIndex, rosterEntryWrapper);
                    slideOut();
                }
            });
        } else
        if (item instanceof MapTypeEntity) {
            final MapTypeEntity mapType = (MapTypeEntity) item;
            ImageView flagImageView = (ImageView) view.findViewById(R.id.flag);
            // Builds the drawable name from the country code, e.g. "DE" becomes flag_de.
            // Locale.ROOT keeps the lower-casing independent of the device language, and
            // getIdentifier returns 0 when no such drawable exists.
            int resourceId = getResources().getIdentifier("flag_" + mapType.getCountryCode().toLowerCase(Locale.ROOT), "drawable", getPackageName());
            if (resourceId == 0) {
                resourceId = R.drawable.flag_unknown;
            }

            flagImageView.setImageResource(resourceId);

            Button nameButton = (Button) view.findViewById(R.id.name);
            nameButton.setText(mapType.getName(Locale.getDefault()));
            nameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // replaceMap takes a list of map types, so the single choice is wrapped in a
                    // one-element list.
                    List<MapTypeEntity> mapTypes = new ArrayList<>();
                    mapTypes.add(mapType);
                    getMainFragment().replaceMap(changeMapIndex, mapTypes);
                    slideOut();
                }
            });
        }
    }
}
