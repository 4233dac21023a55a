/*
 * Front side of the result card: a map showing each round's real location next to every player's
 * guess, with chat, home and revenge buttons. onCreateView assigns the buttons and the map, and
 * initIfLogin later relies on them when it loads the game, sets chatId and decides which buttons
 * show. The revenge handler opens the progress dialog and asks the service for a new game.
 * onReceive closes that dialog when the ON_CREATE_GAME broadcast, registered in onStart, arrives
 * and then switches to the new game's screen.
 */
package de.elvavel.geoduell.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.Utilities;
import de.elvavel.geoduell.communication.Response;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapPlayerEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;
import de.elvavel.geoduell.model.GameStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ResultMapFragment extends ExtendedFragment {

	private GoogleMap map;

	private ViewGroup view;

	/**
	 * Filled in initIfLogin; the revenge handler does nothing while it is still null.
	 */
	private GameEntity game;
	/**
	 * Set in initIfLogin from the game id and passed to ChatActivity by the chat button.
	 */
	private String chatId;
	
	private ImageButton chatButton;
	private ImageButton homeButton;
	private ImageButton revengeButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = (ViewGroup) inflater.inflate(R.layout.fragment_result_map, container, false);
		
		this.chatButton = (ImageButton) this.view.findViewById(R.id.chatButton);
		this.chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Failures while starting the chat screen go to the service's exception
					// handler instead of propagating out of the click.
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("chatId", chatId);
					startActivity(intent);
				} catch (Exception e) {
					gameService.handleException(e);
				}
			}
		});
		
		this.homeButton = (ImageButton) this.view.findViewById(R.id.homeButton);
		this.homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
		
		this.revengeButton = (ImageButton) this.view.findViewById(R.id.revengeButton);
		this.revengeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// bound is inherited and checked here together with the loaded game before the
				// service is used.
				if (bound && game != null) {
					// Allows at most 5 open games. With 5 already open, only a toast that names
					// the limit is shown.
					if (gameService.openGames.size() < 5) {
						progress = new ProgressDialog(getActivity());
						progress.setCancelable(false);
						progress.setCanceledOnTouchOutside(false);
						progress.setTitle("Loading");
						progress.setMessage("Spiel wird vorbereitet...");
						progress.show();

						GameEntity revengeGame = new GameEntity();

						// The revenge game gets one new map per original map, carrying over the
						// same map types under the new game's id, in the same order.
						for (int i = 0; i < game.gameMaps.size(); i++) {
							revengeGame.gameMaps.add(new GameMapEntity(revengeGame.getId(), game.gameMaps.get(i).mapTypes));
						}

						for (GamePlayerEntity gamePlayer : game.gamePlayers) {
							// Every player except the logged-in account, matched on jid ignoring
							// case, is invited again as INVITE_PENDING with the same avatar. A
							// player with a null jid never matches, so that player is invited as
							// well.
							if (!gameService.getAccount().getJid().equalsIgnoreCase(gamePlayer.getJid())) {
								GamePlayerEntity revengeGamePlayer = new GamePlayerEntity(gamePlayer.getJid(), revengeGame.getId(),
										GamePlayerStatus.INVITE_PENDING, false);
								revengeGamePlayer.setAvatar(gamePlayer.getAvatar());
								revengeGame.gamePlayers.add(revengeGamePlayer);
							}
						}

						revengeGame.setName(game.getName());
						// The dialog stays open until onReceive gets ON_CREATE_GAME.
						gameService.startNewGame(revengeGame);
					} else {
						Toast.makeText(getActivity(), getString(R.string.label_max_open_game_count, 5), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// The map comes from the SupportMapFragment nested in this fragment's layout. Rotation and
		// the map toolbar are switched off.
		this.map = ((SupportMapFragment)this.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		this.map.getUiSettings().setRotateGesturesEnabled(false);
		this.map.getUiSettings().setMapToolbarEnabled(false);
		
		return this.view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.buildTutorial();
	}
	
	private void buildTutorial() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		
		// The swipe hint image is shown only when this preference is set; it defaults to false.
		boolean swipe = prefs.getBoolean(getString(R.string.pref_key_tutorial_swipe), false);
		
		ImageView swipeTutorial = (ImageView) this.view.findViewById(R.id.swipeTutorial);
		swipeTutorial.setVisibility(swipe ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		IntentFilter intentFilter = new IntentFilter();
		// The only action this fragment listens for, answering the revenge request started by the
		// revenge button.
		intentFilter.addAction(Response.ON_CREATE_GAME.name());
		
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.broadcastReceiver, intentFilter);
	}

	@Override
	protected void initIfLogin() {
		super.initIfLogin();

		UUID gameId = UUID.fromString(this.getActivity().getIntent().getStringExtra("gameId"));
		UUID gamePlayerId = UUID.fromString(this.getActivity().getIntent().getStringExtra("gamePlayerId"));

		// The home tutorial is always registered. The revenge tutorial further down is added only
		// when the revenge button is visible.
		this.addTutorial("tutorialHome", new ShowcaseView.Builder(this.getActivity(), true)
				.setTarget(new ViewTarget(this.homeButton))
				.setContentTitle(getString(R.string.title_tutorial_home))
				.setContentText(getString(R.string.text_tutorial_home))
				.setStyle(R.style.CustomShowcaseTheme)
				.setShowcaseEventListener(this));
		
		try {
			this.game = this.gameService.db.loadFullGame(gameId);

			// Bei offenen Spielen darf keine Revanche gestartet werden.
			boolean openGame = GameStatus.PENDING.equals(this.game.getStatus()) || GameStatus.RUNNING.equals(this.game.getStatus());
			this.revengeButton.setVisibility(openGame ? View.GONE : View.VISIBLE);
			
			if (this.revengeButton.getVisibility() == View.VISIBLE) {
				this.addTutorial("tutorialRevenge", new ShowcaseView.Builder(this.getActivity(), true)
						.setTarget(new ViewTarget(this.revengeButton))
						.setContentTitle(getString(R.string.title_tutorial_revenge))
						.setContentText(getString(R.string.text_tutorial_revenge))
						.setStyle(R.style.CustomShowcaseTheme)
						.setShowcaseEventListener(this));
			}
			
			this.buildResultMap(gamePlayerId);
			
			// The chat button appears only when the service already knows a chat with this id.
			this.chatId = Utilities.computeChatId(gameId);
			this.chatButton.setVisibility(this.gameService.chats.containsKey(this.chatId) ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			this.gameService.handleException(e);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// The progress dialog opened by the revenge button is hidden, this screen is finished, and
		// GameActivity opens with the new game's id from the broadcast.
		if (intent.getAction().equals(Response.ON_CREATE_GAME.name())) {
			this.progress.hide();
			this.getActivity().finish();
			
			Intent gameActivityIntent = new Intent(this.getActivity(), GameActivity.class);
			gameActivityIntent.putExtra("gameId", intent.getStringExtra("gameId"));
			startActivity(gameActivityIntent);
		}
	}
	
	private void buildResultMap(UUID gamePlayerId) {
		LatLng firstCoordinate = null;
		// Players are indexed by id so that each guess can be matched to its player's avatar.
		Map<UUID, GamePlayerEntity> gamePlayersById = new HashMap<UUID, GamePlayerEntity>();
		
		for (GamePlayerEntity gamePlayer : this.game.gamePlayers) {
			gamePlayersById.put(gamePlayer.getId(), gamePlayer);
		}
		
		for (GameMapEntity playedGameMap : this.game.gameMaps) {
			LatLng realCoordinate = new LatLng(playedGameMap.getLatitude(), playedGameMap.getLongitude());
			
			// The first map's real location is remembered as the camera target.
			if (firstCoordinate == null) {
				firstCoordinate = realCoordinate;
			}
			
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(realCoordinate);
			// orderIndex is zero-based, so the map with orderIndex 0 is titled as round 1.
			markerOptions.title(this.getString(R.string.label_round_nr, playedGameMap.getOrderIndex() + 1)); 
			markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
			this.map.addMarker(markerOptions);
			
			for (GameMapPlayerEntity mapPlayer : playedGameMap.mapPlayers) {
				// Players without both a latitude and a longitude are skipped, so they get no
				// avatar marker and no distance line.
				if (mapPlayer.getLatitude() != null && mapPlayer.getLongitude() != null) {
					LatLng guessedCoordinate = new LatLng(mapPlayer.getLatitude(), mapPlayer.getLongitude());
					
					GamePlayerEntity gamePlayer = gamePlayersById.get(mapPlayer.getGamePlayerId());
					
					this.map.addMarker(Utilities.buildMapAvatarIcon(this.getActivity(), gamePlayer, guessedCoordinate));
					
					// The line links the true location to this guess.
					Utilities.drawDistanceLine(this.getActivity(), this.map, realCoordinate, guessedCoordinate);
				}
			}
		}

		// The camera moves to the first round's location, not to a view that fits every marker.
		this.map.animateCamera(CameraUpdateFactory.newLatLng(firstCoordinate));
	}

}
