/*
 * Builds the game setup screen: a player list, a map list with a footer button to add rows, an
 * only-cities check box and a start button. Player rows hold roster entries, with null meaning a
 * random player; map rows hold GameMapEntity objects whose null or empty map-type list means a
 * random map. Row clicks go to the hosting activity through GameCreatorFragmentListener, which
 * later calls replacePlayer or replaceMap with the choice. Starting copies both lists into the
 * game, shows a blocking progress dialog and asks gameService to create the game. The
 * ON_CREATE_GAME broadcast then closes this screen and opens GameActivity with the returned game
 * id.
 */
package de.elvavel.geoduell.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.communication.Response;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;
import de.elvavel.geoduell.model.MapTypeEntity;
import de.elvavel.geoduell.model.RosterEntryWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jxmpp.util.XmppStringUtils;

public class GameCreatorFragment extends ExtendedFragment {
    /**
     * Implemented by the hosting activity and checked in onAttach; each method receives the
     * adapter position of the row to change.
     */
    public interface GameCreatorFragmentListener {
        void onChangePlayerClicked(int index);

        void onChangeMapClicked(int index);
    }

    /**
     * Kept across onCreateView calls so the lists and their adapters, with any choices made,
     * survive when the view is requested again.
     */
    private View view;

    private GameCreatorFragmentListener callback;

    /**
     * Game being set up; its id is stamped onto every map row and player entity, and its map and
     * player lists are cleared and refilled on each start click.
     */
    private GameEntity game = new GameEntity();
    private PlayerArrayAdapter playerListAdapter;
    private MapArrayAdapter mapListAdapter;
    private ImageButton addMapButton;
    private Button startGameButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the layout and adapters only once; later calls just refresh the buttons and
        // return the cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_game_creator, container, false);

            // ### PLAYERS ####################
            ListView playerListView = (ListView) view.findViewById(R.id.playerList);
            final List<RosterEntryWrapper> playerList = new ArrayList<>();
            // The list starts with one null entry, shown as a random player slot.
            playerList.add(null);

            playerListAdapter = new PlayerArrayAdapter(getActivity(), playerList);
            playerListView.setAdapter(playerListAdapter);

            // ### MAP ####################
            ListView mapListView = (ListView) view.findViewById(R.id.mapList);
            List<GameMapEntity> gameMapList = new ArrayList<>();
            // One map row with no map types, shown as a random map.
            gameMapList.add(new GameMapEntity(game.getId(), null));
            mapListAdapter = new MapArrayAdapter(getActivity(), gameMapList);
            mapListView.setAdapter(mapListAdapter);

            View footerView =  inflater.inflate(R.layout.list_footer_add_map, mapListView, false);
            addMapButton = (ImageButton) footerView.findViewById(R.id.addMapButton);
            addMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click appends another random map row; refreshButtons hides this button
                    // once there are more than three rows.
                    mapListAdapter.add(new GameMapEntity(game.getId(), null));
                    refreshButtons();
                }
            });

            mapListView.addFooterView(footerView);

            // ### SPECIALS ###################
            final CheckBox onlyCitiesCheckBox = (CheckBox) view.findViewById(R.id.onlyCitiesCheckBox);

            // ### START BUTTON ###################
            startGameButton = (Button) view.findViewById(R.id.startGameButton);
            startGameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores the click until the inherited bound flag is set, so gameService
                    // below is only reached when it is.
                    if (bound) {
                        game.gameMaps.clear();
                        // The check box state is written onto every map row at start time, so it
                        // applies to all maps alike.
                        for (int i = 0; i < mapListAdapter.getCount(); i++) {
                            GameMapEntity gameMap = mapListAdapter.getItem(i);
                            gameMap.setOnlyCities(onlyCitiesCheckBox.isChecked());
                            game.gameMaps.add(gameMap);
                        }

                        game.gamePlayers.clear();
                        for (int i = 0; i < playerListAdapter.getCount(); i++) {
                            RosterEntryWrapper rosterEntryWrapper = playerListAdapter.getItem(i);
                            // A null row becomes a player with a null name, keeping the random
                            // slot in the game's player list.
                            String playerName = null;
                            if (rosterEntryWrapper != null) {
                                playerName = XmppStringUtils.parseLocalpart(rosterEntryWrapper.getRosterEntry().getUser());
                            }
                            // Every player, chosen or random, starts as INVITE_PENDING.
                            GamePlayerEntity gamePlayer = new GamePlayerEntity(playerName, game.getId(), GamePlayerStatus.INVITE_PENDING, false);
                            if (rosterEntryWrapper != null && rosterEntryWrapper.getAvatar() != null) {
                                gamePlayer.setAvatar(rosterEntryWrapper.getAvatar());
                            }
                            game.gamePlayers.add(gamePlayer);
                        }

                        // The user cannot dismiss this dialog; it is hidden again in onReceive
                        // once the game has been created.
                        progress = new ProgressDialog(getActivity());
                        progress.setCancelable(false);
                        progress.setCanceledOnTouchOutside(false);
                        progress.setTitle("Loading");
                        progress.setMessage("Spiel wird vorbereitet...");
                        progress.show();

                        gameService.startNewGame(game);

                    }
                }
            });
        }

        refreshButtons();

        return view;
    }

    private void refreshButtons() {
        // Start needs at least one player row and one map row. The map list can be emptied by its
        // remove buttons, but the player list keeps its length. The add button stays visible up to
        // three map rows: with 3 it shows, after adding a fourth it is gone, and removing one
        // brings it back.
        startGameButton.setEnabled(!playerListAdapter.isEmpty() && !mapListAdapter.isEmpty());
        addMapButton.setVisibility(mapListAdapter.getCount() > 3 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at once with a readable message when the host activity lacks the listener
            // interface.
            callback = (GameCreatorFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameCreatorFragmentListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        // Registers the inherited broadcastReceiver for the local broadcast whose action is the
        // name of the ON_CREATE_GAME response.
        intentFilter.addAction(Response.ON_CREATE_GAME.name());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Closes the setup screen and opens GameActivity, passing on the gameId extra of the
        // broadcast.
        if (intent.getAction().equals(Response.ON_CREATE_GAME.name())) {
            progress.hide();
            getActivity().finish();
            Intent gameActivityIntent = new Intent(getActivity(), GameActivity.class);
            gameActivityIntent.putExtra("gameId", intent.getStringExtra("gameId"));

            startActivity(gameActivityIntent);
        }
    }

    /**
     * Called from the host activity after a friend pick; removes the row's current item and
     * inserts the chosen one at the same index so the row keeps its place.
     */
    public void replacePlayer(int index, RosterEntryWrapper rosterEntryWrapper) {
        playerListAdapter.remove(playerListAdapter.getItem(index));
        playerListAdapter.insert(rosterEntryWrapper, index);
    }

    /**
     * Replaces the map row at index with a new GameMapEntity for the chosen types, so that row no
     * longer counts as random.
     */
    public void replaceMap(int index, List<MapTypeEntity> mapTypes) {
        mapListAdapter.remove(mapListAdapter.getItem(index));
        mapListAdapter.insert(new GameMapEntity(game.getId(), mapTypes), index);
    }

    /**
     * Renders player rows; a null item shows the random-player label and no remove button.
     */
    private class PlayerArrayAdapter extends ArrayAdapter<RosterEntryWrapper> {

        public PlayerArrayAdapter(Context context, List<RosterEntryWrapper> rosterList) {
            super(context, R.layout.list_item_player, rosterList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so nothing shown for another row can carry
            // over.
            View view = inflater.inflate(R.layout.list_item_player, parent, false);
            final RosterEntryWrapper player = getItem(position);

            Button nameButton = (Button) view.findViewById(R.id.name);
            String name;
            if (player == null) {
                name = getContext().getString(R.string.random_player);
            } else {
                name = XmppStringUtils.parseLocalpart(player.getRosterEntry().getUser());
                if (player.getAvatar() != null && !player.getAvatar().isEmpty()) {
                    ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatar);
                    int resourceId = getActivity().getResources().getIdentifier(player.getAvatar(), "drawable", getActivity().getPackageName());
                    // getIdentifier yields 0 for an unknown avatar name; in that case the layout's
                    // default image stays.
                    if (resourceId != 0) {
                        avatarImageView.setImageResource(resourceId);
                    }
                }
            }

            nameButton.setText(name);
            nameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured for each row, so the activity learns which row to
                    // replace.
                    callback.onChangePlayerClicked(position);
                }
            });

            ImageButton removePlayerButton = (ImageButton) view.findViewById(R.id.removePlayerButton);
            removePlayerButton.setVisibility(player != null ? View.VISIBLE : View.GONE);
            removePlayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing a player appends a null row, so the list keeps its length. Example:
                    // with rows [Anna-entry, null], removing the first gives [null, null], two
                    // random slots.
                    remove(player);
                    add(null);
                    refreshButtons();
                }
            });

            return view;
        }
    }

    /**
     * Renders map rows and reuses convertView. Both branches below set the flag, so a recycled row
     * never keeps a stale image.
     */
    private class MapArrayAdapter extends ArrayAdapter<GameMapEntity> {

        public MapArrayAdapter(Context context, List<GameMapEntity> mapsList) {
            super(context, R.layout.list_item_map, mapsList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_map, parent, false);
            }

            final GameMapEntity gameMap = getItem(position);

            ImageView flagImageView = (ImageView) view.findViewById(R.id.flag);
            String name = "";
            if (gameMap.mapTypes == null || gameMap.mapTypes.isEmpty()) {
                name = getContext().getString(R.string.random_map);
                flagImageView.setImageResource(R.drawable.flag_unknown);
            } else {
                // Joins the localized map-type names with commas, e.g. two types give
                // "NameA,NameB"; the flag comes from the first type only.
                for (int i = 0; i < gameMap.mapTypes.size(); i++) {
                    name += gameMap.mapTypes.get(i).getName(Locale.getDefault());
                    if (i < gameMap.mapTypes.size() - 1) {
                        name += ",";
                    }
                }

                int resourceId = getResources().getIdentifier("flag_" + gameMap.mapTypes.get(0).getCountryCode().toLowerCase(Locale.ROOT), "drawable", getActivity().getPackageName());
                // Without a drawable for this country code, the unknown flag is shown.
                flagImageView.setImageResource(resourceId != 0 ? resourceId : R.drawable.flag_unknown);
            }

            Button nameButton = (Button) view.findViewById(R.id.name);
            nameButton.setText(name);
            nameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onChangeMapClicked(position);
                }
            });

            ImageButton removeMapButton = (ImageButton) view.findViewById(R.id.removeMapButton);
            removeMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike players, removing a map shrinks the list, which can disable start and
                    // show the add button again.
                    remove(gameMap);
                    refreshButtons();
                }
            });

            return view;
        }
    }
}
