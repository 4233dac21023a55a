package de.elvavel.geoduell;

/**
 * Holds constants only; the server domain and IP are kept side by side and should be changed
 * together.
 */
public class AppHelper {
	/**** SERVER CONFIG ****/
	public static final String SERVER_DOMAIN = "gameserver.example";
	public static final String SERVER_IP = "203.0.113.10";
	/**** END SERVER CONFIG ****/

}
