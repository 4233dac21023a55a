/*
 * Shows the signed-in player's games as two lists of rows, open (pending or running) and closed,
 * and keeps them current from game-service broadcasts. onStart shows a loading dialog and
 * registers the broadcast receiver. initIfLogin and ON_SYNC rebuild both lists from
 * gameService.openGames and closedGames, sorted by the comparator, and hide the dialog. Each row
 * is tagged with its game id so later broadcasts can find it through getGamePlayerView. The menu
 * field, set when the options menu is created, lets updateMenu show or hide the unread-messages
 * action.
 */
package de.elvavel.geoduell.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.Utilities;
import de.elvavel.geoduell.communication.Response;
import de.elvavel.geoduell.model.ChatWrapper;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;
import de.elvavel.geoduell.model.GameStatus;
import de.elvavel.geoduell.model.ResultType;
import de.elvavel.geoduell.model.RosterEntryWrapper;
import de.elvavel.geoduell.utilities.CustomTypefaceSpan;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class MainFragment extends ExtendedFragment {
	private Menu menu;
	private LinearLayout openGamesContainer;
	private LinearLayout closedGamesContainer;
	private TextView noOpenGamesTextView;
	
	/**
	 * Shared by both list sorts; each comparison reads both games from the database.
	 */
	private GamePlayerComparator gamePlayerComparator = new GamePlayerComparator();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the menu field stays null.
		setHasOptionsMenu(true);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // Kept so updateMenu can toggle the unread-messages item later; it is null until now,
        // which updateMenu checks.
        this.menu = menu;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items handled here return true; any other item returns whatever the superclass returns.
    	boolean result = true;
        switch (item.getItemId()) {
	        case R.id.actionShowUnreadMessages:
		        Intent intent = new Intent(getActivity(), FriendsActivity.class);
		        startActivity(intent);
		        break;
        	case R.id.actionShare:
        		// share an invitation text containing the own jid
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, gameService.getAccount().getJid(false)));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
        		break;
        	default:
        		result = super.onOptionsItemSelected(item);
        }
		return result;
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

		// These containers are kept in fields so broadcasts can add, move and remove rows later
		// without looking them up again.
		openGamesContainer = (LinearLayout)view.findViewById(R.id.openGamesContainer);
		noOpenGamesTextView = (TextView)view.findViewById(R.id.noOpenGamesLabel);
		closedGamesContainer = (LinearLayout)view.findViewById(R.id.closedGamesContainer);
		
		Button newGameButton = (Button)view.findViewById(R.id.newGameButton);
		newGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean allowNewGame = checkNewGame();
				
				if (allowNewGame) {			
					// Replaces the dialog created in onStart with one that stays up until the
					// ON_CHECK_FREE_PLACE or ON_CREATE_GAME broadcast hides it and opens the game.
					progress.dismiss();
					progress = new ProgressDialog(getActivity());
					progress.setCancelable(false);
					progress.setCanceledOnTouchOutside(false);
				    progress.setTitle("Loading");
				    progress.setMessage("Spiel wird vorbereitet...");
					progress.show();
					// The answer arrives later as a broadcast, handled in onReceive.
					gameService.checkFreePlace();
				}
			}
		});
		
		Button newCustomGameButton = (Button)view.findViewById(R.id.newCustomGameButton);
		newCustomGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean allowNewGame = checkNewGame();
				
				if (allowNewGame) {
					// Custom games go through the creator screen instead of asking the service for
					// a free place.
					Intent intent = new Intent(getActivity(), GameCreatorActivity.class);
					startActivity(intent);
				}
			}
		});
		
		AdView adView = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		return view;
    }
    
    /**
     * Counts rows in the open container, so pending invites count as well; with 5 rows a toast
     * appears and false is returned. Both new-game buttons use this, and so does accepting an
     * invite.
     */
    private boolean checkNewGame() {
		boolean result = true;
		// determine if open game count is smaller than max allowed game count and show message to user if not
		if (openGamesContainer.getChildCount() >= 5) {
			Toast.makeText(getActivity(), getString(R.string.label_max_open_game_count, 5), Toast.LENGTH_SHORT).show();
			result = false;
		}
		
		return result;
    }
    
    private void addGamePlayerListViews() {
		// Clearing first keeps repeated calls, at login and on each sync, from duplicating rows.
		openGamesContainer.removeAllViews();
		closedGamesContainer.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	try {
    		// put all open games in a list
    		List<GamePlayerEntity> openGames = new ArrayList<GamePlayerEntity>(gameService.openGames.values());
    		// sort open games
    		Collections.sort(openGames, gamePlayerComparator);
    		// add all open games to view
    		for (GamePlayerEntity gamePlayer : openGames) {
    			// Each row is inserted at index 0, so the last game in ascending order ends up at
    			// the top.
    			addGamePlayerView(gamePlayer, inflater);
    		}
    		// toggle visibility of no open games label depending on game count
    		noOpenGamesTextView.setVisibility(openGames.size() == 0 ? View.VISIBLE : View.GONE);
    		
    		// put all closed games in a list
    		List<GamePlayerEntity> closedGames = new ArrayList<GamePlayerEntity>(gameService.closedGames.values());
    		// sort closed games
    		Collections.sort(closedGames, gamePlayerComparator);
    		// add all closed games to view
    		for (GamePlayerEntity gamePlayer : closedGames) {
    			addGamePlayerView(gamePlayer, inflater);
    		}
    		// toggle visibility for closed games container depending on game count
    		closedGamesContainer.setVisibility(closedGames.size() > 0 ? View.VISIBLE : View.GONE);
    	}
    	catch (SQLException e) {
    		gameService.handleException(e);
    	}
    }
    
    /**
     * Reads the game again from gameDao to pick the container: PENDING or RUNNING go to the open
     * list and every other status goes to the closed list. The UUID tag is what getGamePlayerView
     * compares with equals. DAO failures surface as SQLException, which callers catch.
     */
    private void addGamePlayerView(final GamePlayerEntity gamePlayer, LayoutInflater inflater) throws SQLException {
    	final GameEntity game = gameService.db.gameDao.queryForId(gamePlayer.getGameId());
		boolean gameOpen = GameStatus.PENDING.equals(game.getStatus()) || GameStatus.RUNNING.equals(game.getStatus());
		ViewGroup container = gameOpen ? openGamesContainer : closedGamesContainer;
		View view = inflater.inflate(R.layout.list_item_game_player, container, false);
		view.setTag(gamePlayer.getGameId());
		updateGamePlayerView(view, gamePlayer, game);
		container.addView(view, 0);
		container.invalidate();
    }
    
    /**
     * Fills one row: the remove button, the unread-chat button, the title text and the click
     * actions. The listeners capture gamePlayer and game, but they read gamePlayer's status only
     * when clicked.
     */
    private void updateGamePlayerView(final View view, final GamePlayerEntity gamePlayer, final GameEntity game) throws SQLException {
		boolean gameOpen = GameStatus.PENDING.equals(game.getStatus()) || GameStatus.RUNNING.equals(game.getStatus());
				
		final ImageButton removeButton = (ImageButton)view.findViewById(R.id.removeButton);
		// Only open games can be declined or aborted.
		removeButton.setVisibility(gameOpen ? View.VISIBLE : View.GONE);
		
		final AlertDialog.Builder declineInviteDialog = new AlertDialog.Builder(getActivity());
		declineInviteDialog.setMessage(R.string.question_decline_invite);
		declineInviteDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gameService.declineGameInvite(gamePlayer);
				// The row is removed from the open container only. This holds because the remove
				// button is visible only on open games.
				openGamesContainer.removeView(view);
			}
		});
		declineInviteDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		
		final AlertDialog.Builder abortGameDialog = new AlertDialog.Builder(getActivity());
		abortGameDialog.setMessage(R.string.question_abort_game);
		abortGameDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gameService.abortGame(gamePlayer);
				openGamesContainer.removeView(view);
			}
		});
		abortGameDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A player who has not yet accepted declines the invite; everyone else aborts the
				// game.
				if (GamePlayerStatus.INVITE_PENDING.equals(gamePlayer.getStatus())) {
					declineInviteDialog.show();
				}
				else {
					abortGameDialog.show();
				}
			}
		});
		
		// Chat lookup errors go to handleException, so the rest of the row is still built.
		try {
			final ImageButton newMessageButton = (ImageButton)view.findViewById(R.id.newMessageButton);
			final String chatId = Utilities.computeChatId(gamePlayer.getGameId());
			ChatWrapper chatWrapper = gameService.chats.get(chatId);
			// Shown only when a chat exists for this game's chat id and has unread messages.
			newMessageButton.setVisibility(chatWrapper != null && chatWrapper.getUnreadMessageCount() > 0 ? View.VISIBLE : View.GONE);
			newMessageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hidden right away on click; an ON_USER_MESSAGE broadcast can show it again.
					newMessageButton.setVisibility(View.GONE);					
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("chatId", chatId);
					startActivity(intent);
				}
			});
		}
		catch (Exception e) {        		
    		gameService.handleException(e);
		}
		
		Button nameButton = (Button)view.findViewById(R.id.name);
		
		// The stored game name is used when set; otherwise the name is built from the other
		// players.
		String name = game.getName();
		if (game.getName() == null) {
			name = "";				
			List<GamePlayerEntity> opponents = gameService.db.gamePlayerDao.queryForGame(game.getId());
			for (int i = 0; i < opponents.size(); i++) {
				GamePlayerEntity opponent = opponents.get(i);
				// The own account is skipped, compared case-insensitively. For players me, a and b
				// the name becomes "a,b", and a player without a jid shows the random-player
				// label. Each matching opponent with a drawable overwrites the avatar, so the last
				// one wins.
				if (opponent.getJid() != null && !gameService.getAccount().getJid().equalsIgnoreCase(opponent.getJid())) {
					name = name + (name.isEmpty() ? "" : ",") + opponent.getJid();
					if (opponent.getAvatar() != null && !opponent.getAvatar().isEmpty()) {
						ImageView imageView = (ImageView)view.findViewById(R.id.avatar);
						// getIdentifier returns 0 when no drawable has that name, and the image is
						// then left unchanged.
						int resId = getActivity().getResources().getIdentifier(opponent.getAvatar() , "drawable", getActivity().getPackageName());
						if (resId != 0) {
							imageView.setImageResource(resId);
						}
					}
				}
				else if (opponent.getJid() == null) {
					name = name + (name.isEmpty() ? "" : ",") + getString(R.string.random_player);
				}
			}
		}
		
		// Subtitle order: invitation first, then waiting (open game and own part finished), then,
		// for closed games, the result followed by the reason if the close was not normal.
		StringBuilder subtitle = new StringBuilder();
		if (GamePlayerStatus.INVITE_PENDING.equals(gamePlayer.getStatus())) {
			subtitle.append(getString(R.string.label_invitation));
		}
		// gameOpen has to be checked to avoid putting messages like "Waiting opponent..." in closed games
		else if (gameOpen && GamePlayerStatus.FINISHED.equals(gamePlayer.getStatus())) {
			subtitle.append(getString(R.string.label_wait));
		}
		// !gameOpen has to be checked to avoid putting status in open games
		else if (!gameOpen) {
			if (ResultType.WIN.equals(gamePlayer.getResultType())) {
				subtitle.append(getString(R.string.label_win));
			}
			else if (ResultType.DRAW.equals(gamePlayer.getResultType())) {
				subtitle.append(getString(R.string.label_draw));
			}
			else if (ResultType.LOSE.equals(gamePlayer.getResultType())) {
				subtitle.append(getString(R.string.label_lose));
			}
			// The separator goes between the result and a close reason, e.g. a LOSE result on an
			// ABORTED_CLOSED game gives the lose label, " - ", then the aborted label.
			if (gamePlayer.getResultType() != null && !GameStatus.NORMAL_CLOSED.equals(game.getStatus())) {
				subtitle.append(" - ");
			}
			if (!GameStatus.NORMAL_CLOSED.equals(game.getStatus())) {
				if (GameStatus.DECLINED_CLOSED.equals(game.getStatus())) {
					subtitle.append(getString(R.string.label_game_declined_closed));
				}
				else if (GameStatus.ABORTED_CLOSED.equals(game.getStatus())) {
					subtitle.append(getString(R.string.label_game_aborted_closed));
				}
				else if (GameStatus.TIME_CLOSED.equals(game.getStatus())) {
					subtitle.append(getString(R.string.label_game_timed_closed));
				}
			}
		}
		
		Spannable span;
		
		boolean subtitlePresent = subtitle.length() > 0;
		if (subtitlePresent) {
			// Name and subtitle are upper-cased for display, while the span positions come from
			// the lengths of the original strings.
			span = new SpannableString(name.toUpperCase() + "\n" + subtitle.toString().toUpperCase());
			CustomTypefaceSpan subtitleSpan = new CustomTypefaceSpan("sans-serif", Typeface.DEFAULT);
			// The subtitle is drawn in the regular weight at 0.8 of the normal text size.
			subtitleSpan.setRelativeFontSize(0.8f);
			// the subtitle span covers the line break and the subtitle
			span.setSpan(subtitleSpan, name.length(), name.length() + subtitle.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else {
			span = new SpannableString(name.toUpperCase());
		}
		
		// The name part is bold in both branches.
		CustomTypefaceSpan nameSpan = new CustomTypefaceSpan("sans-serif", Typeface.DEFAULT_BOLD);
		span.setSpan(nameSpan, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		nameButton.setText(span);
		
		// drop the button's default text transformation
		nameButton.setTransformationMethod(null);
		nameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepting first checks the open-game limit; at the limit the click does nothing
				// more. The status is read again after acceptGameInvite, so which screen opens
				// depends on what that call leaves in gamePlayer.
				if (GamePlayerStatus.INVITE_PENDING.equals(gamePlayer.getStatus())) {
					boolean allowNewGame = checkNewGame();
					
					if (allowNewGame) {
						gameService.acceptGameInvite(gamePlayer, game);
						removeButton.setVisibility(View.GONE);
					}
					else {
						return;
					}
				}
				// PLAYING opens the game screen with the game id; any other status opens the
				// result screen with the game and player ids.
				if (GamePlayerStatus.PLAYING.equals(gamePlayer.getStatus())) {
					Intent intent = new Intent(getActivity(), GameActivity.class);
					intent.putExtra("gameId", gamePlayer.getGameId().toString());
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(getActivity(), ResultActivity.class);
					intent.putExtra("gameId", gamePlayer.getGameId().toString());
					intent.putExtra("gamePlayerId", gamePlayer.getId().toString());
					startActivity(intent);
				}
			}
		});
    }
    
    /**
     * Linear scan of the container's direct children, comparing each tag with the UUID; returns
     * null when no row in this container has that id.
     */
    private View getGamePlayerView(ViewGroup container, UUID gameId) {
		View result = null;
	    for (int i = 0; i < container.getChildCount(); i++) {
			View gamePlayerView = container.getChildAt(i);
			if (gameId.equals(gamePlayerView.getTag())) {
				result = gamePlayerView;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns true and shows the action if any friend has unread messages, otherwise hides it.
	 * Before the menu exists it changes nothing and returns false.
	 */
	private boolean updateMenu() {
        boolean result = false;
        if (menu != null) {
	    	MenuItem miUnreadMessages = menu.findItem(R.id.actionShowUnreadMessages);        	
	        for (RosterEntryWrapper friend : gameService.friends.values()) {
	        	if (friend.getChatWrapper().getUnreadMessageCount() > 0) {
	        		miUnreadMessages.setVisible(true);
	        		result = true;
	        		break;
	        	}
	        }
	    	if (!result) {
	    		miUnreadMessages.setVisible(false);
	    	}
        }
		return result;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The action bar is shown on this screen because the menu actions live there.
        super.onActivityCreated(savedInstanceState);
        
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }
    
    @Override
    public void onStart() {
        // Shown before loading starts; initIfLogin or ON_SYNC hides it once the lists are built.
        progress = new ProgressDialog(getActivity());
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
	    progress.setTitle("Loading");
	    progress.setMessage("Daten laden...");
		progress.show();

    	super.onStart();
    	
		// Actions are registered by the Response constants' names, the same strings onReceive
		// compares getAction against.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Response.ON_GAME_INVITE.name()); 
		intentFilter.addAction(Response.ON_CHECK_FREE_PLACE.name());
		intentFilter.addAction(Response.ON_CREATE_GAME.name());
		intentFilter.addAction(Response.ON_CLOSE_GAME.name());
		intentFilter.addAction(Response.ON_ACCEPT_INVITE.name());
		intentFilter.addAction(Response.ON_SYNC.name());
		intentFilter.addAction(Response.ON_USER_MESSAGE.name());
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }
    
    @Override
    protected void initIfLogin(){
    	// Builds both lists, hides the dialog from onStart, then updates the unread-messages item.
    	addGamePlayerListViews();
    	progress.hide();
    	updateMenu();
    }
	
    @Override
	public void onReceive(Context context, Intent intent) {
	    // The superclass handles the broadcast first; the branches below only update this screen.
	    super.onReceive(context, intent);
	    
		if (intent.getAction().equals(Response.ON_GAME_INVITE.name())) {
			// A new invite is looked up in openGames and gets a new row, placed by its game
			// status.
			GamePlayerEntity gamePlayer = gameService.openGames.get(UUID.fromString(intent.getStringExtra("gameId")));
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try {
				addGamePlayerView(gamePlayer, inflater);
	    	}
	    	catch (SQLException e) {
				gameService.handleException(e);
			}
		}
		else if (intent.getAction().equals(Response.ON_CLOSE_GAME.name())) {
			// A closed game's row is moved: if the open container has it, it is removed and
			// rebuilt, and it lands in the closed container when the stored game status is closed.
			GamePlayerEntity gamePlayer = gameService.closedGames.get(UUID.fromString(intent.getStringExtra("gameId")));
			View view = getGamePlayerView(openGamesContainer, gamePlayer.getGameId());
			if (view != null) {
				try {
					openGamesContainer.removeView(view);
					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					addGamePlayerView(gamePlayer, inflater);
	    		}
				catch (SQLException e) {
					gameService.handleException(e);
				}
			}
		}
		else if (intent.getAction().equals(Response.ON_CHECK_FREE_PLACE.name()) || intent.getAction().equals(Response.ON_CREATE_GAME.name())) {
			// A free place and a created game are handled the same way: the game screen opens with
			// the broadcast's game id.
			progress.hide();
			Intent gameIntent = new Intent(getActivity(), GameActivity.class);
			gameIntent.putExtra("gameId", intent.getStringExtra("gameId"));
			startActivity(gameIntent);
		}
		else if (intent.getAction().equals(Response.ON_SYNC.name())) {
			addGamePlayerListViews();
			progress.hide();
		}
		else if (intent.getAction().equals(Response.ON_USER_MESSAGE.name())) {
			String chatId = intent.getStringExtra("chatId");
			
			// Per-game buttons are updated only when no friend has unread messages; otherwise the
			// menu item already signals unread mail.
			if (!updateMenu()) {
				try {
					// TODO avoid duplicate code
					for(GamePlayerEntity gamePlayer : gameService.openGames.values()) {
						// Open games are searched first, and the return skips the search of closed
						// games.
						if (chatId.equals(Utilities.computeChatId(gamePlayer.getGameId()))) {
							View view = getGamePlayerView(openGamesContainer, gamePlayer.getGameId());
							view.findViewById(R.id.newMessageButton).setVisibility(View.VISIBLE);
							return;
						}
					}
					for(GamePlayerEntity gamePlayer : gameService.closedGames.values()) {
						if (chatId.equals(Utilities.computeChatId(gamePlayer.getGameId()))) {
							View view = getGamePlayerView(closedGamesContainer, gamePlayer.getGameId());
							view.findViewById(R.id.newMessageButton).setVisibility(View.VISIBLE);
							break;
						}
					}
				}
				catch (Exception e) {
					gameService.handleException(e);
				}
			}
		}
	}
    
	/**
	 * Orders by end time when both games have one, otherwise by start time; if a lookup throws,
	 * the pair counts as equal.
	 */
	private class GamePlayerComparator implements Comparator<GamePlayerEntity> {
		@Override
		public int compare(GamePlayerEntity lhs, GamePlayerEntity rhs) {
			int result = 0;
			
	    	try {
	    		GameEntity left = gameService.db.gameDao.queryForId(lhs.getGameId());
	    		GameEntity right = gameService.db.gameDao.queryForId(rhs.getGameId());
	    		
	    		// If only one of the two games has ended, the comparison falls back to start
	    		// times.
	    		if (left.getEnd() != null && right.getEnd() != null) {
	    			result = left.getEnd().compareTo(right.getEnd());
	    		}
	    		else {
	    			result = left.getStart().compareTo(right.getStart());
	    		}
	    	}
	    	catch (Exception e) {
	    		gameService.handleException(e);
	    	}
			
			return result;
		}
	}
}
