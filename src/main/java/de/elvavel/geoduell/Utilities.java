package de.elvavel.geoduell;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.elvavel.geoduell.model.GamePlayerEntity;

import java.util.UUID;

/**
 * Static helpers shared by the screens: the id of a game's chat and the map drawing of a guess.
 */
public class Utilities {

	/**
	 * Friend chats are keyed by their Smack thread id, so the prefix keeps a game's chat id apart
	 * from them.
	 */
	public static String computeChatId(UUID gameId) {
		return "game_" + gameId;
	}

	/**
	 * A marker at the position, titled with the player's name, the jid as stored. It shows the
	 * player's avatar drawable, looked up by name; without a player, an avatar or such a drawable
	 * it is the default marker.
	 */
	public static MarkerOptions buildMapAvatarIcon(Context context, GamePlayerEntity gamePlayer, LatLng position) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(position);

		int resId = 0;
		if (gamePlayer != null) {
			if (gamePlayer.getJid() != null) {
				markerOptions.title(gamePlayer.getJid());
			}
			if (gamePlayer.getAvatar() != null && !gamePlayer.getAvatar().isEmpty()) {
				resId = context.getResources().getIdentifier(gamePlayer.getAvatar(), "drawable", context.getPackageName());
			}
		}
		markerOptions.icon(resId != 0 ? BitmapDescriptorFactory.fromResource(resId) : BitmapDescriptorFactory.defaultMarker());
		return markerOptions;
	}

	/**
	 * Draws a straight red line, 3 dp wide, from the real place to a guess.
	 */
	public static void drawDistanceLine(Context context, GoogleMap map, LatLng realPosition, LatLng guessedPosition) {
		float width = 3 * context.getResources().getDisplayMetrics().density;
		map.addPolyline(new PolylineOptions().add(realPosition, guessedPosition).color(Color.RED).width(width));
	}
}
