/*
 * Runs one game round inside a Street View panorama. It loads the game named by the activity's
 * gameId extra and moves the panorama to a restored position or to the round's start point. When
 * the first location reported after such a move has no panorama, it asks the host activity to
 * start a special round. Map messages (text, sound or photo) live in
 * gameService.currentMap.mapMessages; each position change re-measures their distance from the
 * camera, and only those within 20 m get a visible row. Messages from the floating menu dialogs
 * and from ON_UPDATE_MAP_MESSAGE broadcasts both reach updateMapMessageListView, which re-sorts
 * that shared list and refreshes the adapter built over it. Sound rows get a SoundHandler owning a
 * MediaPlayer and visualizer until onDestroy releases them.
 */
package de.elvavel.geoduell.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.maps.android.SphericalUtil;
import com.pheelicks.utils.TunnelPlayerWorkaround;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.LineRenderer;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.communication.Response;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapMessageEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.ui.animation.CollapseAnimation;
import de.elvavel.geoduell.ui.animation.ExpandAnimation;
import de.elvavel.geoduell.ui.dialog.ExtendedDialog;
import de.elvavel.geoduell.ui.dialog.GameHintsDialog;
import de.elvavel.geoduell.ui.dialog.MapSoundMessageDialog;
import de.elvavel.geoduell.ui.dialog.MapTextMessageDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class StreetViewFragment extends ExtendedFragment implements OnStreetViewPanoramaReadyCallback, StreetViewPanorama.OnStreetViewPanoramaChangeListener {

    /**
     * One cut-off serves both determineMapMessagesDistance and the adapter's blank rows. A message
     * 20.0 m away still counts; one at 20.1 m does not.
     */
    private static final int MAP_MESSAGE_RADIUS_IN_METER = 20;
    private FrameLayout view;
    private StreetViewPanorama svp;
    /**
     * Set by setPosition and cleared by the next panorama change event, so only the first location
     * reported after a move decides whether a special round starts. It survives recreation through
     * the saved instance state.
     */
    private boolean streetViewCheck;
    /**
     * Reference point for all message distances and the spot where new messages are placed. It is
     * restored from the instance state, seeded in initIfLogin and replaced by every non-null
     * panorama location.
     */
    private LatLng currentPosition;
    private LooperThread looperThread;
    private FrameLayout mapMessageListViewContainer;
    private ListView mapMessageListView;
    private ToggleButton mapMessageListToggleButton;
    private FloatingActionMenu floatingMenu;
    private StreetViewFragmentListener callback;
    /**
     * Every SoundHandler adds itself here on construction, so onDestroy can release all players,
     * including those whose rows were later replaced by newly inflated ones.
     */
    private List<SoundHandler> soundHandlers = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread creates its Handler inside run, so getHandler returns null until the new
        // thread has reached that point.
        looperThread = new LooperThread();
        looperThread.start();
    }

    @Override
    public void onDestroy() {
        // Dereferences the handler directly, so the looper thread must have created it by the time
        // the fragment is destroyed.
        looperThread.getHandler().getLooper().quit();
        for (SoundHandler soundHandler : soundHandlers) {
            soundHandler.cleanUp();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            streetViewCheck = savedInstanceState.getBoolean("streetViewCheck");
            // -1 is the default for a missing key, so a saved coordinate of exactly -1 is also
            // read as absent and currentPosition stays null.
            double latitude = savedInstanceState.getDouble("latitude", -1);
            double longitude = savedInstanceState.getDouble("longitude", -1);
            if (latitude != -1 && longitude != -1) {
                currentPosition = new LatLng(latitude, longitude);
            }
        }

        view = (FrameLayout) inflater.inflate(R.layout.fragment_street_view, container, false);
        progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setTitle("Loading");
        progress.setMessage("Spiel wird vorbereitet...");

        SupportStreetViewPanoramaFragment streetViewPanoramaFragment =
                (SupportStreetViewPanoramaFragment) getChildFragmentManager().findFragmentById(R.id.streetView);
        // The panorama arrives later through onStreetViewPanoramaReady; until then svp is null and
        // setPosition only records the coordinate.
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);

        mapMessageListViewContainer = (FrameLayout) view.findViewById(R.id.mapMessageListViewContainer);
        // List and toggle start hidden. Later the list shows once the weighted message count is
        // above zero, and the toggle once it is above one.
        mapMessageListViewContainer.setVisibility(View.GONE);
        mapMessageListToggleButton = (ToggleButton) view.findViewById(R.id.mapMessageListToggleButton);
        mapMessageListToggleButton.setVisibility(View.GONE);
        mapMessageListToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewGroup.LayoutParams params = mapMessageListViewContainer.getLayoutParams();
                // Checked expands the container with the fragment's current height as the target;
                // unchecked collapses it with 140 as the target. Both animations run for 600.
                if (isChecked) {
                    mapMessageListViewContainer.startAnimation(new ExpandAnimation(mapMessageListViewContainer, 600, 0, view.getHeight()));
                } else {
                    mapMessageListViewContainer.startAnimation(new CollapseAnimation(mapMessageListViewContainer, 600, 0, 140));
                }
                mapMessageListViewContainer.setLayoutParams(params);
            }
        });

        mapMessageListView = (ListView) view.findViewById(R.id.mapMessageListView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the view and its child buttons already exist for menu and
        // tutorial setup.
        buildFloatMenu();
        buildTutorial();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("streetViewCheck", streetViewCheck);

        // Coordinates are written only when the panorama has a location. Otherwise the restore in
        // onCreateView sees the -1 defaults and leaves currentPosition unset.
        if (svp != null && svp.getLocation() != null) {
            outState.putDouble("latitude",  svp.getLocation().position.latitude);
            outState.putDouble("longitude",  svp.getLocation().position.longitude);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The hosting activity must implement StreetViewFragmentListener. startSpecialRound is
            // called on it when no panorama exists.
            callback = (StreetViewFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement StreetViewFragmentListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog stays up until onStreetViewPanoramaReady hides it. It is not cancelable, so
        // the user waits for the panorama; once that is ready, a later start shows no dialog.
        if (svp == null) {
            progress.show();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Response.ON_UPDATE_MAP_MESSAGE.name());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void initIfLogin() {
        super.initIfLogin();

        // The activity's intent must carry a gameId extra in UUID form; UUID.fromString throws on
        // a null or malformed value. currentMap is read only after openGame.
        Intent intent = getActivity().getIntent();
        gameService.openGame(UUID.fromString(intent.getStringExtra("gameId")));

        GameMapEntity gameMap = gameService.currentMap;
        // A restored camera position wins over the map's start point, so a recreated fragment
        // resumes where the player had moved. Either way currentPosition is non-null afterwards,
        // which the distance loop below needs.
        if (currentPosition != null) {
            setCurrentPosition();
        }
        else {
            setPosition(new LatLng(gameMap.getLatitude(), gameMap.getLongitude()));
        }

        // The toast shows the round index plus one, e.g. index 0 is shown as round 1.
        Toast.makeText(getActivity(), getString(R.string.label_round_nr, gameService.getRoundIndex() + 1), Toast.LENGTH_SHORT).show();
        if (gameService.isLastRound()) {
            Toast.makeText(getActivity(), getString(R.string.label_last_round), Toast.LENGTH_SHORT).show();
        }
        if (gameMap.getMapTypesNotice() != null) {
            Toast.makeText(getActivity(), getString(R.string.label_map_types_notice, gameMap.getMapTypesNotice()), Toast.LENGTH_LONG).show();
        }

        for (GameMapMessageEntity mapMessage : gameService.currentMap.mapMessages) {
            LatLng mapMessagePosition = new LatLng(mapMessage.getLatitude(), mapMessage.getLongitude());
            double distanceInMeter = SphericalUtil.computeDistanceBetween(currentPosition, mapMessagePosition);
            mapMessage.setDistanceInMeter(distanceInMeter);
        }
        // Example count: a text message 8 m away and a photo message 15 m away give 1 + 2 = 3, so
        // both the list and its toggle button are shown.
        int visibleMapMessageCounter = determineMapMessagesDistance();

        mapMessageListViewContainer.setVisibility(visibleMapMessageCounter > 0 ? View.VISIBLE : View.GONE);
        mapMessageListToggleButton.setVisibility(visibleMapMessageCounter > 1 ? View.VISIBLE : View.GONE);
        // The adapter receives the map's own message list object. Later additions and sorts of
        // that list are followed by notifyDataSetChanged in updateMapMessageListView.
        mapMessageListView.setAdapter(new MapMessageArrayAdapter(gameService.currentMap.mapMessages));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        try {
            // Only map message updates are handled. An update for a map other than the one being
            // played is ignored.
            if (intent.getAction().equals(Response.ON_UPDATE_MAP_MESSAGE.name())) {
                UUID mapId = UUID.fromString(intent.getStringExtra("mapId"));
                if (gameService.currentMap.getId().equals(mapId)) {
                    UUID mapMessageId = UUID.fromString(intent.getStringExtra("mapMessageId"));
                    // Loads the new message from the local database by id and appends it before
                    // re-sorting and refreshing. Any failure, including a malformed id extra, goes
                    // to handleException.
                    gameService.currentMap.mapMessages.add(gameService.db.mapMessageDao.queryForId(mapMessageId));
                    updateMapMessageListView();
                }
            }
        } catch (Exception e) {
            gameService.handleException(e);
        }
    }

    private void buildTutorial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // The swipe hint follows a user preference that is off unless set.
        boolean swipe = prefs.getBoolean(getString(R.string.pref_key_tutorial_swipe), false);
        ImageView swipeTutorial = (ImageView) view.findViewById(R.id.swipeTutorial);
        swipeTutorial.setVisibility(swipe ? View.VISIBLE : View.GONE);

        // The initial tutorial text appears only once. Its marker preference is stored right away,
        // so later views skip it even if it was never touched.
        if (!SettingsFragment.hasPref(getActivity(), "initialTutorial")) {
            final TextView initialTutorial = (TextView) view.findViewById(R.id.initialTutorial);
            initialTutorial.setVisibility(View.VISIBLE);
            initialTutorial.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    initialTutorial.setVisibility(View.GONE);
                    // Returning false leaves the touch unconsumed, so it also reaches the other
                    // touch handlers while the hint disappears.
                    return false;
                }
            });
            SettingsFragment.storePref(getActivity(), "initialTutorial");
        }
    }

    private void buildFloatMenu() {
        floatingMenu = (FloatingActionMenu) view.findViewById(R.id.floatingMenu);

        final FloatingActionButton menuItemTextMessage = (FloatingActionButton) view.findViewById(R.id.menuItemTextMessage);
        menuItemTextMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapTextMessageDialog dialog = new MapTextMessageDialog();
                dialog.setResultListener(new ExtendedDialog.ResultListener<String, Void>() {
                    @Override
                    public void onOk(String result) {
                        // A text message needs a known position and non-empty text. Otherwise the
                        // dialog result is dropped without feedback.
                        if (currentPosition != null && result != null && !result.isEmpty()) {
                            GameMapMessageEntity mapMessage = new GameMapMessageEntity(
                                    gameService.currentMap.getId(), gameService.currentGamePlayer.getId(),
                                    currentPosition.latitude, currentPosition.longitude, false, true);
                            mapMessage.setTextMessage(result);
                            createOrUpdate(mapMessage);
                        }
                    }

                    @Override
                    public void onCancel(Void result) {

                    }
                });
                dialog.show(getFragmentManager(), "mapTextMessage");
            }
        });

        final FloatingActionButton menuItemSoundMessage = (FloatingActionButton) view.findViewById(R.id.menuItemSoundMessage);
        menuItemSoundMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapSoundMessageDialog dialog = new MapSoundMessageDialog();
                dialog.setResultListener(new ExtendedDialog.ResultListener<Integer, Void>() {
                    @Override
                    public void onOk(Integer result) {
                        // Unlike the text path, a missing position or sound choice here shows an
                        // error toast. The Integer result becomes the sound message, which
                        // SoundHandler later passes to MediaPlayer.create as a resource id.
                        if (currentPosition != null && result != null) {
                            GameMapMessageEntity mapMessage = new GameMapMessageEntity(
                                    gameService.currentMap.getId(), gameService.currentGamePlayer.getId(),
                                    currentPosition.latitude, currentPosition.longitude, false, true);
                            mapMessage.setSoundMessage(result);
                            createOrUpdate(mapMessage);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.error_map_message), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancel(Void result) {

                    }
                });
                dialog.show(getFragmentManager(), "mapSoundMessage");
            }
        });

        final FloatingActionButton menuItemGameHints = (FloatingActionButton) view.findViewById(R.id.menuItemGameHints);
        menuItemGameHints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameHintsDialog dialog = new GameHintsDialog();
                dialog.show(getFragmentManager(), "gameHints");
            }
        });

        final FloatingActionButton menuItemStartPosition = (FloatingActionButton) view.findViewById(R.id.menuItemStartPosition);
        menuItemStartPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (svp != null) {
                    GameMapEntity gameMap = gameService.currentMap;
                    // Jumps back to the round's start point, searching within 100 m.
                    // streetViewCheck is not set here, so this jump never starts a special round.
                    // The change event still updates currentPosition and the list.
                    svp.setPosition(new LatLng(gameMap.getLatitude(), gameMap.getLongitude()), 100);
                }
            }
        });

        floatingMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // On the first menu toggle, four showcase tutorials are registered under their
                // keys, one per menu button.
                addTutorial("tutorialTextMessage", new ShowcaseView.Builder(getActivity(), true)
                        .setTarget(new ViewTarget(menuItemTextMessage))
                        .setContentTitle(getString(R.string.title_tutorial_text_message))
                        .setContentText(getString(R.string.text_tutorial_text_message))
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setShowcaseEventListener(StreetViewFragment.this));
                addTutorial("tutorialSoundMessage", new ShowcaseView.Builder(getActivity(), true)
                        .setTarget(new ViewTarget(menuItemSoundMessage))
                        .setContentTitle(getString(R.string.title_tutorial_sound_message))
                        .setContentText(getString(R.string.text_tutorial_sound_message))
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setShowcaseEventListener(StreetViewFragment.this));
                addTutorial("tutorialGameHints", new ShowcaseView.Builder(getActivity(), true)
                        .setTarget(new ViewTarget(menuItemGameHints))
                        .setContentTitle(getString(R.string.title_tutorial_game_hints))
                        .setContentText(getString(R.string.text_tutorial_game_hints))
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setShowcaseEventListener(StreetViewFragment.this));
                addTutorial("tutorialStartPosition", new ShowcaseView.Builder(getActivity(), true)
                        .setTarget(new ViewTarget(menuItemStartPosition))
                        .setContentTitle(getString(R.string.title_tutorial_start_position))
                        .setContentText(getString(R.string.text_tutorial_start_position))
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setShowcaseEventListener(StreetViewFragment.this));
                // The tutorials are shown 700 ms later. Removing the listener right away makes
                // this setup run only on the first toggle.
                floatingMenu.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTutorial();
                    }
                }, 700);
                floatingMenu.setOnMenuToggleListener(null);
            }
        });
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama svp) {
        // Street names are hidden, and the change listener is installed before the first move so
        // that move's outcome gets checked.
        progress.hide();
        this.svp = svp;
        this.svp.setStreetNamesEnabled(false);
        this.svp.setOnStreetViewPanoramaChangeListener(this);
        // initIfLogin and this callback may come in either order. Whichever comes first lacks
        // either the panorama or the position, and the later one performs the actual move.
        setCurrentPosition();
    }

    /**
     * Always records the coordinate. Only when the panorama exists does it reset the camera at
     * once to zero zoom, tilt and bearing, then search for a panorama within 100 m of the
     * coordinate. A null coordinate clears currentPosition without moving.
     */
    public void setPosition(LatLng coordinate) {
        currentPosition = coordinate;
        if (svp != null && coordinate != null) {
            // reset user view and render the scene again;
            // the next change event checks whether a panorama exists here
            streetViewCheck = true;
            svp.animateTo(new StreetViewPanoramaCamera(0, 0, 0), 0);
            svp.setPosition(coordinate, 100);
        }
    }

    /**
     * Re-applies the recorded position, e.g. once the panorama becomes ready after initIfLogin has
     * set it.
     */
    public void setCurrentPosition() {
        setPosition(currentPosition);
    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
        // Only the first event after setPosition is checked. A null location means no panorama was
        // found, and the activity is asked to start a special round at the map's start point
        // rather than the requested coordinate.
        if (streetViewCheck) {
            if (streetViewPanoramaLocation == null) {
                GameMapEntity gameMap = gameService.currentMap;
                callback.startSpecialRound(new LatLng(gameMap.getLatitude(), gameMap.getLongitude()));
            }
            streetViewCheck = false;
        }

        // Every non-null location, including ones the user reaches by walking, becomes the new
        // reference point for message distances.
        if (streetViewPanoramaLocation != null) {
            this.currentPosition = streetViewPanoramaLocation.position;
            updateMapMessageListView();
        }
    }

    /**
     * Persists the message first, then adds it locally and refreshes the list on the UI thread.
     */
    private void createOrUpdate(GameMapMessageEntity mapMessage) {
        gameService.createOrUpdate(mapMessage);
        gameService.currentMap.mapMessages.add(mapMessage);
        updateMapMessageListView();
    }

    /**
     * Recomputes every message's distance from currentPosition, which must be non-null. It returns
     * a weighted count of messages within the radius, where each counts once and a photo message
     * twice. For example, a single photo message yields 2, which shows the expand toggle as well
     * as the list.
     */
    private int determineMapMessagesDistance() {
        int visibleMapMessageCounter = 0;
        for (GameMapMessageEntity mapMessage : gameService.currentMap.mapMessages) {
            LatLng mapMessagePosition = new LatLng(mapMessage.getLatitude(), mapMessage.getLongitude());
            double distanceInMeter = SphericalUtil.computeDistanceBetween(currentPosition, mapMessagePosition);
            mapMessage.setDistanceInMeter(distanceInMeter);
            if (distanceInMeter <= MAP_MESSAGE_RADIUS_IN_METER) {
                visibleMapMessageCounter++;
                if (mapMessage.getPhotoMessage() != null) {
                    visibleMapMessageCounter++;
                }
            }
        }
        return visibleMapMessageCounter;
    }

    private void updateMapMessageListView() {
        if (currentPosition != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final int visibleMapMessageCounter = determineMapMessagesDistance();
                    // The comparator returns 1 when lhs is closer, so the list runs from farthest
                    // to nearest, with equal distances ordered by id. For example, messages at 5 m
                    // and 30 m end up as 30 m, then 5 m.
                    Collections.sort(gameService.currentMap.mapMessages, new Comparator<GameMapMessageEntity>() {
                        @Override
                        public int compare(GameMapMessageEntity lhs, GameMapMessageEntity rhs) {
                            int result = lhs.getDistanceInMeter() < rhs.getDistanceInMeter() ? 1 :
                                    lhs.getDistanceInMeter() > rhs.getDistanceInMeter() ? -1 :
                                            lhs.getId().compareTo(rhs.getId());
                            return result;
                        }
                    });

                    // This code is already on the UI thread, so the block runs at once. It uses
                    // the same thresholds as initIfLogin and dims the floating menu to 75% opacity
                    // while any message is in range.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list view must already hold the adapter set in initIfLogin.
                            MapMessageArrayAdapter arrayAdapter = (MapMessageArrayAdapter) mapMessageListView.getAdapter();
                            arrayAdapter.notifyDataSetChanged();
                            mapMessageListViewContainer.setVisibility(visibleMapMessageCounter > 0 ? View.VISIBLE : View.GONE);
                            mapMessageListToggleButton.setVisibility(visibleMapMessageCounter > 1 ? View.VISIBLE : View.GONE);
                            floatingMenu.setAlpha(visibleMapMessageCounter > 0 ? 0.75f : 1f);
                        }
                    });
                }
            };
            // Runs on the UI thread, the only one that changes the shared list, while the
            // adapter reads it there too.
            getActivity().runOnUiThread(runnable);
        }
    }

    private class MapMessageArrayAdapter extends ExtendedArrayAdapter<GameMapMessageEntity> {

        public MapMessageArrayAdapter(List<GameMapMessageEntity> objects) {
            super(getActivity(), 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GameMapMessageEntity mapMessage = getItem(position);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;

            // Messages beyond the radius get a blank, untagged view, so no in-range message will
            // ever accept it as a recycled row.
            if (mapMessage.getDistanceInMeter() > MAP_MESSAGE_RADIUS_IN_METER) {
                // empty view hides messages outside the radius
                convertView = new View(getActivity());
            }
            else if (convertView == null || !mapMessage.getId().equals(convertView.getTag())) {

                // Only one content type is shown per row: text takes precedence over sound, and
                // sound over photo.
                if (mapMessage.getTextMessage() != null) {
                    view = inflater.inflate(R.layout.list_item_text_message, parent, false);
                    TextView textMessageView = (TextView) view.findViewById(R.id.textMessage);
                    textMessageView.setText(mapMessage.getTextMessage());
                } else if (mapMessage.getSoundMessage() != null) {
                    view = inflater.inflate(R.layout.list_item_sound_message, parent, false);
                    ToggleButton playButton = (ToggleButton) view.findViewById(R.id.playButton);
                    VisualizerView visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);
                    // The handler wires itself to the play button and registers in soundHandlers,
                    // so no reference is kept here.
                    new SoundHandler(playButton, visualizerView, mapMessage.getSoundMessage());
                } else if (mapMessage.getPhotoMessage() != null) {
                    view = inflater.inflate(R.layout.list_item_photo_message, parent, false);
                    ImageView imageView = (ImageView) view.findViewById(R.id.photoMessage);
                    // The photo bytes are decoded again each time this row is inflated.
                    Bitmap bm = BitmapFactory.decodeByteArray(mapMessage.getPhotoMessage(), 0, mapMessage.getPhotoMessage().length);
                    imageView.setImageBitmap(bm);
                }

                if (view != null) {
                    GamePlayerEntity messageOwner = null;
                    try {
                        // The owner is loaded from the database for every inflated row. The avatar
                        // name is resolved as a drawable resource; getIdentifier returns 0 for an
                        // unknown name, and 0 leaves the top drawable empty, as does a missing
                        // avatar.
                        messageOwner = gameService.db.gamePlayerDao.queryForId(mapMessage.getGamePlayerId());
                        int avatarDrawable = 0;
                        if (messageOwner.getAvatar() != null && !messageOwner.getAvatar().isEmpty()) {
                            Resources resources = getActivity().getResources();
                            avatarDrawable = resources.getIdentifier(messageOwner.getAvatar(), "drawable", getActivity().getPackageName());
                        }
                        TextView avatarView = (TextView) view.findViewById(R.id.avatar);
                        avatarView.setText(messageOwner.getJid());
                        avatarView.setCompoundDrawablesWithIntrinsicBounds(0, avatarDrawable, 0, 0);
                    } catch (SQLException e) {
                        gameService.handleException(e);
                    }

                    // The tag is what lets the reuse check above recognise this row for the same
                    // message.
                    view.setTag(mapMessage.getId());
                }
                convertView = view;
            }
            return convertView;
        }
    }


    /**
     * Controls playback of one sound message row. It owns the MediaPlayer, handles play button
     * clicks and feeds the linked visualizer, and the fragment releases it via cleanUp in
     * onDestroy.
     */
    private class SoundHandler implements View.OnClickListener, MediaPlayer.OnCompletionListener {
        private MediaPlayer player;
        private MediaPlayer silentPlayer;
        private ToggleButton playButton;
        private VisualizerView visualizerView;

        public SoundHandler(ToggleButton playButton, VisualizerView visualizerView, int soundResourceId) {
            this.playButton = playButton;
            this.visualizerView = visualizerView;
            // MediaPlayer.create returns an already prepared player, so playSound can call start
            // directly.
            this.player = MediaPlayer.create(getActivity(), soundResourceId);
            soundHandlers.add(this);
            playButton.setOnClickListener(this);
            visualizerView.link(player);
            initTunnelPlayerWorkaround();
            addLineRenderer();
        }

        @Override
        public void onClick(View v) {
            // The toggle button flips its own checked state on click; this only decides whether to
            // start or rewind playback.
            if (player.isPlaying()) {
                stopSound();
            } else {
                playSound();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Unchecks the button when playback ends so it returns to its play state; posted to
            // the UI thread because it touches a view.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playButton.setChecked(false);
                }
            });
        }

        private void playSound() {
            player.start();
            player.setOnCompletionListener(this);
        }

        private void stopSound() {
            if (player.isPlaying()) {
                // Paused and rewound rather than stopped, so the next start plays from the
                // beginning without a new prepare.
                player.pause();
                player.seekTo(0);
            }
        }

        /**
         * Adds a {@link LineRenderer} to the visualizer
         */
        private void addLineRenderer() {
            // The first paint is a thin translucent line; the second, wider and white, is passed
            // to the renderer as its flash paint.
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(1f);
            linePaint.setAntiAlias(true);
            linePaint.setColor(Color.argb(88, 0, 128, 255));

            Paint lineFlashPaint = new Paint();
            lineFlashPaint.setStrokeWidth(5f);
            lineFlashPaint.setAntiAlias(true);
            lineFlashPaint.setColor(Color.argb(80, 255, 255, 255));

            LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
            visualizerView.addRenderer(lineRenderer);
        }

        /**
         * Creates a silent player when tunnel decoding is enabled, so the visualizer still receives data.
         */
        private void initTunnelPlayerWorkaround() {
            if (TunnelPlayerWorkaround.isTunnelDecodeEnabled(getActivity())) {
                silentPlayer = TunnelPlayerWorkaround.createSilentMediaPlayer(getActivity());
            }
        }

        private void cleanUp() {
            if (player != null) {
                // The visualizer is released before the player it was linked to. Null checks make
                // repeated calls harmless for both players.
                visualizerView.release();
                player.release();
                player = null;
            }
            if (silentPlayer != null) {
                silentPlayer.release();
                silentPlayer = null;
            }
            visualizerView.clearRenderers();
        }

    }


    /**
     * A background thread with its own Looper, quit in onDestroy.
     */
    private class LooperThread extends Thread {
        /**
         * Assigned on the looper thread inside run and read from other threads through getHandler.
         */
        private Handler handler;

        @Override
        public void run() {
            // prepare must come before the Handler is created, because a Handler binds to the
            // current thread's looper. loop then blocks until the looper is quit.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }

        public Handler getHandler() {
            return handler;
        }
    }


    /**
     * Must be implemented by the hosting activity, which onAttach enforces.
     */
    public interface StreetViewFragmentListener {
        /**
         * Receives the map's start point when no panorama was found after a position change.
         */
        void startSpecialRound(LatLng streetViewLocation);
    }
}
