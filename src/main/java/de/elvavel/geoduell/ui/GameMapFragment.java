/*
 * Shows one round of the guessing game on a Google map. A tap on the map stores the guess on the
 * game service's current map player, saves it through the DAO and draws a red marker, which
 * enables the ready button. Ready, an expired special-round timer, or stopping the fragment during
 * a special round all lead to setReady. setReady unregisters the map listener, finishes the round
 * in the service and draws the real position with every player's guess. After that, the next-round
 * button resets the map for the next round, or on the last round the result button opens the
 * result screen. The hosting activity must implement GameMapFragmentListener.
 */
package de.elvavel.geoduell.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.Utilities;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapPlayerEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GameMapFragment extends ExtendedFragment implements GoogleMap.OnMapClickListener {

	/**
	 * Special-round countdown in milliseconds (30 s); with the 5000 ms tick interval of
	 * SpecialRoundDownTimer, a toast appears about every 5 seconds.
	 */
	private static final long SPECIAL_ROUND_TIME = 30000L;
	/**
	 * Longer countdown (120 s), used only the first time a special round runs, while its
	 * explanation overlay is shown.
	 */
	private static final long SPECIAL_ROUND_TUTORIAL_TIME = 120000L;
	/**
	 * Host activity, cast in onAttach; it receives the coordinates of the map that a new round
	 * starts.
	 */
	private GameMapFragmentListener callback;
	private GoogleMap map;
	/**
	 * Red marker for the local guess; null until drawGuessPosition first adds it, and null again
	 * once the next round clears the map.
	 */
	private Marker guessMarker;
	/**
	 * Green marker for the true location, set in drawRealPosition.
	 */
	private Marker realMarker;
	private ImageButton nextRoundButton;
	private ImageButton readyButton;
    private ImageButton toGameResultButton;
    private ImageButton chatButton;
    /**
     * Derived from the current game id in initIfLogin and passed to ChatActivity as the chatId
     * extra.
     */
    private String chatId;
    /**
     * Non-null exactly while a special-round countdown runs; isSpecialRound, onStop and setReady
     * all test it.
     */
    private CountDownTimer specialRoundDownTimer;
    
	/**
	 * The activity hosting this fragment must implement this, or onAttach throws.
	 */
	public interface GameMapFragmentListener {

		public void onNextRoundClicked(LatLng latLng);
	}
		
	
	 private ViewGroup view;

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        // Kept in a field because buildTutorial and startSpecialRound look up child views
	        // later.
	        view = (ViewGroup) inflater.inflate(R.layout.fragment_game_map, container, false);
	        
	        chatButton = (ImageButton) view.findViewById(R.id.chatButton);
	        chatButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("chatId", chatId);
					startActivity(intent);
				}
			});
	        
	        readyButton = (ImageButton) view.findViewById(R.id.readyButton);
	        // Stays disabled until drawGuessPosition finds a stored guess.
	        readyButton.setEnabled(false);
	        readyButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setReady();
				}
			});
	        
	        nextRoundButton = (ImageButton) view.findViewById(R.id.nextRoundButton);
	        nextRoundButton.setVisibility(View.GONE);
	        nextRoundButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// nächste Runde starten
					gameService.startNextRound();

					// die Daten
					GameMapEntity currentMap = gameService.currentMap;
					// Read after startNextRound, so the callback gets the coordinates of the map
					// just started, not the one just finished.
					LatLng latLng = new LatLng(currentMap.getLatitude(), currentMap.getLongitude());
					callback.onNextRoundClicked(latLng);
					
					// die Karte beeinflussen
					map.clear();					
					// Recentres on 0,0 so the previous round's real position is not left in view.
					map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(new LatLng(0, 0)).build()));
					// clear() already removed the markers; nulling the fields makes
					// drawGuessPosition add a fresh marker instead of moving a removed one.
					guessMarker = null;
					realMarker = null;
					
					readyButton.setEnabled(false);
					readyButton.setVisibility(View.VISIBLE);
					nextRoundButton.setVisibility(View.GONE);
					
					// Listener wieder setzen
					map.setOnMapClickListener(GameMapFragment.this);
					
					// ein Toast, damit klar ist, welche Runde nun gilt
					Toast.makeText(getActivity(), getString(R.string.label_round_nr, gameService.getRoundIndex() + 1), Toast.LENGTH_SHORT).show();
					// An extra toast marks the last round, the one whose ready leads to the result
					// button.
					if(gameService.isLastRound()) {
						Toast.makeText(getActivity(), getString(R.string.label_last_round), Toast.LENGTH_SHORT).show();
					}
				}
			});
	        
	        toGameResultButton = (ImageButton) view.findViewById(R.id.toGameResultButton);
	        toGameResultButton.setVisibility(View.GONE);
	        toGameResultButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().finish();
					Intent resultIntent = new Intent(getActivity(), ResultActivity.class);
					// Both ids are read while the current game is still set, before
					// invalidateCurrentGame is called.
					resultIntent.putExtra("gameId", gameService.currentGame.getId().toString());
					resultIntent.putExtra("gamePlayerId", gameService.currentGamePlayer.getId().toString());
					gameService.invalidateCurrentGame();
					startActivity(resultIntent);
				}
			});

	        map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	        // Rotation is turned off and the map toolbar hidden; clicks go to onMapClick to place
	        // guesses.
	        map.getUiSettings().setRotateGesturesEnabled(false);
	        map.getUiSettings().setMapToolbarEnabled(false);
	        map.setOnMapClickListener(this);
	          
	        return view;
	    }
	 
	 /**
	  * Shows the swipe hint image only when the swipe tutorial preference is true; a missing
	  * preference counts as false.
	  */
	 private void buildTutorial() {
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean swipe = settings.getBoolean(getString(R.string.pref_key_tutorial_swipe), false);
		ImageView swipeTutorial = (ImageView) view.findViewById(R.id.swipeTutorial);
		swipeTutorial.setVisibility(swipe ? View.VISIBLE : View.GONE);
	 }
	 
	 /**
	  * Ends the local round. The ready button, the timer's onFinish and onStop during a special
	  * round all call it. The timer is cancelled and nulled first so that isSpecialRound returns
	  * false and the final showTutorial can run.
	  */
	 private void setReady() {
		 
		 // laufenden Special-Round-Timer stoppen
		 if(specialRoundDownTimer != null) {
			 specialRoundDownTimer.cancel();
			 specialRoundDownTimer = null;
		 }
		 
		// Map-Listener abmelden
		map.setOnMapClickListener(null);
		
		// Button
		readyButton.setVisibility(View.GONE);
		// Exactly one follow-up button appears: the result button on the last round, the
		// next-round button otherwise. Each has its own tutorial.
		if(gameService.isLastRound()) {
			toGameResultButton.setVisibility(View.VISIBLE);
			addTutorial("tutorialToResult", new ShowcaseView.Builder(getActivity(), true).setTarget(new ViewTarget(toGameResultButton))
					.setContentTitle(getString(R.string.title_tutorial_to_result))
					.setContentText(getString(R.string.text_tutorial_to_result))
					.setStyle(R.style.CustomShowcaseTheme).setId("tutorialToResult")
					.setShowcaseEventListener(this));    			
		} else {
			nextRoundButton.setVisibility(View.VISIBLE);
			addTutorial("tutorialNextRound", new ShowcaseView.Builder(getActivity(), true).setTarget(new ViewTarget(nextRoundButton))
					.setContentTitle(getString(R.string.title_tutorial_next_round))
					.setContentText(getString(R.string.text_tutorial_next_round))
					.setStyle(R.style.CustomShowcaseTheme)
					.setShowcaseEventListener(this));   
		}
		
		// Runde im Service beenden
		gameService.finishRound(guessMarker != null ? guessMarker.getPosition() : null);
    	// Must follow finishRound, because drawRealPosition draws only once the service reports
    	// the round finished; a null guess is passed when the player never tapped.
    	drawRealPosition();
		
		// Runs after the button tutorial was added, so that tutorial can be shown now.
		showTutorial();
	 }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails here, with a clearer message than
			// a later cast error.
			this.callback = (GameMapFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement GameMapFragmentListener");
		}
	}
        
    @Override
    public void onStart() {
    	super.onStart();
    	// Rerun on every start, so a changed swipe preference takes effect when the screen
    	// returns.
    	buildTutorial();
    }
    
    @Override
    public void onStop() {
    	    	
    	// ein Special-Time muss beendet werden
    	if(specialRoundDownTimer != null) {
    		// Leaving the screen during a special round ends the round at once with the current
    		// guess, rather than letting the countdown fire while stopped.
    		setReady();
    	}
    	
    	super.onStop();
    }
    
	@Override
    protected void initIfLogin() {
		super.initIfLogin();
    	
        // alte Marker gleich anzeigen
        drawGuessPosition();
        drawRealPosition();
        
        addTutorial("tutorialReady", new ShowcaseView.Builder(getActivity(), true).setTarget(new ViewTarget(readyButton))
    			.setContentTitle(getString(R.string.title_tutorial_ready))
    			.setContentText(getString(R.string.text_tutorial_ready))
    			.setStyle(R.style.CustomShowcaseTheme)
    			.setShowcaseEventListener(this));
        
        try {
			chatId = Utilities.computeChatId(gameService.currentGame.getId());
			// The chat button, and its tutorial, appear only when the service holds a chat under
			// this id.
			chatButton.setVisibility(gameService.chats.containsKey(chatId) ? View.VISIBLE : View.GONE);
			
			if(chatButton.getVisibility() == View.VISIBLE) {
				 addTutorial("tutorialChat", new ShowcaseView.Builder(getActivity(), true).setTarget(new ViewTarget(chatButton))
			    			.setContentTitle(getString(R.string.title_tutorial_chat))
			    			.setContentText(getString(R.string.text_tutorial_chat))
			    			.setStyle(R.style.CustomShowcaseTheme)
			    			.setShowcaseEventListener(this));
			}
			
		} catch (Exception e) {
			gameService.handleException(e);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {

		// Each click overwrites the previous guess; clicks are ignored until the service is bound
		// and a map player exists.
		if (bound && gameService.currentMapPlayer != null && latLng != null) {

			gameService.currentMapPlayer.setCoordinate(latLng.latitude, latLng.longitude);
			try {
				// The guess is saved at once, so it survives leaving and reopening the round.
				gameService.db.mapPlayerDao.update(gameService.currentMapPlayer);
			} catch (SQLException e) {
				gameService.handleException(e);
			}

			// sofort darstellen
			drawGuessPosition();
		}
	}
	
	/**
	 * A null latitude means no guess yet: nothing is drawn and ready stays disabled. Requires
	 * gameService.currentMapPlayer to be set.
	 */
	public void drawGuessPosition() {
		GameMapPlayerEntity currentMapPlayer = gameService.currentMapPlayer;
		if (currentMapPlayer.getLatitude() != null) {
			LatLng guessPosition = new LatLng(currentMapPlayer.getLatitude(), currentMapPlayer.getLongitude());

			if (guessMarker == null) {
				// The first guess adds a marker; later guesses only move it.
				guessMarker = map.addMarker(new MarkerOptions().position(guessPosition).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
			} else {
				guessMarker.setPosition(guessPosition);
			}

			// nun darf die Runde beendet werden
			readyButton.setEnabled(true);
		}
	}

	public void drawRealPosition() {
		if (gameService.isRoundFinished()) {
			try {
				
				// den eigenen Tipp-Marker entfernen
				if (guessMarker != null) {
					// The own guess is removed here because it is redrawn below, as an avatar,
					// with all the other players' guesses.
					guessMarker.remove();
				}

				GameMapEntity currentMapEntity = gameService.currentMap;
				Map<UUID, GamePlayerEntity> gamePlayerMap = new HashMap<>();
				// Players are indexed by id so that each guess can find its player for the avatar
				// icon.
				List<GamePlayerEntity> gamePlayerList = gameService.db.gamePlayerDao.queryForGame(currentMapEntity.getGameId());
				for (GamePlayerEntity gamePlayerEntity : gamePlayerList) {
					gamePlayerMap.put(gamePlayerEntity.getId(), gamePlayerEntity);
				}

				// den richtigen Point hinzufügen
				LatLng realPosition = new LatLng(currentMapEntity.getLatitude(), currentMapEntity.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(realPosition);
				// The title is the one-based round number, e.g. orderIndex 0 gives round 1.
				markerOptions.title(getString(R.string.label_round_nr, currentMapEntity.getOrderIndex() + 1));
				markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				realMarker = map.addMarker(markerOptions);

				// die Tipps aller Spieler einzeichnen
				List<GameMapPlayerEntity> gameMapPlayerList = gameService.db.mapPlayerDao.queryForGameMap(currentMapEntity.getId());
				for (GameMapPlayerEntity gameMapPlayerEntity : gameMapPlayerList) {

					// Players without a guess get no marker and no distance line.
					if (gameMapPlayerEntity.getLatitude() != null && gameMapPlayerEntity.getLongitude() != null) {
						LatLng position = new LatLng(gameMapPlayerEntity.getLatitude(), gameMapPlayerEntity.getLongitude());
						GamePlayerEntity gamePlayerEntity = gamePlayerMap.get(gameMapPlayerEntity.getGamePlayerId());
						
						map.addMarker(Utilities.buildMapAvatarIcon(getActivity(), gamePlayerEntity, position));

						// Linie darunter ziehen
						Utilities.drawDistanceLine(getActivity(), map, realPosition, position);
					}
				}

				// auf die richtige Position schwenken
				map.animateCamera(CameraUpdateFactory.newLatLng(realPosition));

			} catch (SQLException e) {
				gameService.handleException(e);
			}
		}
	}

	/**
	 * Starts a timed round and reveals realPosition's coordinates in text. The first time (no
	 * specialRoundTutorial preference) it shows a tap-to-dismiss overlay and runs 120 s;
	 * afterwards it shows two toasts and runs 30 s.
	 */
	public void startSpecialRound(final LatLng realPosition) {
				
		// etwas SplashScreen-artiges
		if(!SettingsFragment.hasPref(getActivity(), "specialRoundTutorial")) {
			final TextView specialRoundTutorial = (TextView) view.findViewById(R.id.specialRoundTutorial);
			specialRoundTutorial.setText(getString(R.string.text_special_round_tutorial, realPosition.latitude, realPosition.longitude));
			specialRoundTutorial.setVisibility(View.VISIBLE);
			specialRoundTutorial.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					specialRoundTutorial.setVisibility(View.GONE);
					// Returning false leaves the touch unconsumed after hiding the overlay.
					return false;
				}
			});
			
			// Stored immediately, so the overlay path runs only once.
			SettingsFragment.storePref(getActivity(), "specialRoundTutorial");
			
			// im Tutorial gibts einen längeren Timer
			specialRoundDownTimer = new SpecialRoundDownTimer(SPECIAL_ROUND_TUTORIAL_TIME);
			specialRoundDownTimer.start();
			
		} else {
			Toast.makeText(getActivity(), getString(R.string.label_special_round), Toast.LENGTH_SHORT).show();
			Toast.makeText(getActivity(), getString(R.string.label_special_round_notice, realPosition.latitude, realPosition.longitude), Toast.LENGTH_LONG).show();
			
			specialRoundDownTimer = new SpecialRoundDownTimer(SPECIAL_ROUND_TIME);
			specialRoundDownTimer.start();			
		}
		
	}
	
	/**
	 * Counts down with a toast every 5 seconds; seconds come from integer division, so 24999 ms
	 * shows as 24.
	 */
	public class SpecialRoundDownTimer extends CountDownTimer {

		public SpecialRoundDownTimer(long timeLeft) {
			super(timeLeft, 5000);
			
			String label = getString(R.string.label_special_round_time, timeLeft / 1000);
			Toast.makeText(getActivity(), label, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onTick(long timeLeft) {
			String label = getString(R.string.label_special_round_tick, timeLeft / 1000);
			Toast.makeText(getActivity(), label, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			// Nulled before setReady so that setReady does not cancel this finishing timer and
			// isSpecialRound is already false.
			specialRoundDownTimer = null;
			Toast.makeText(getActivity(), getString(R.string.label_special_round_end), Toast.LENGTH_SHORT).show();
			setReady();
		}
	}
		
	public boolean isSpecialRound() {
		return specialRoundDownTimer != null;
	}
	
	/**
	 * Tutorials are held back while a special-round countdown runs.
	 */
	@Override
	protected void showTutorial() {
		
		// während einer Special Round kein Tutorial zeigen
		if(!isSpecialRound()) {
			super.showTutorial();
		}
	}

}
