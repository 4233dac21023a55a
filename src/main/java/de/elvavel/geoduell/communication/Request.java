package de.elvavel.geoduell.communication;

/**
 * Enum-Typen um alle Request-Type-Namen zentral zu verwalten (Servicemessages vom und zum Client)
 */
public enum Request
{
	CHECK_USER_EXIST,
	LOGIN,
	LOGOUT,
	CREATE_ACCOUNT,
	SYNC,
	CREATE_ACCOUNT_MAP_TYPE,
	CHECK_FREE_PLACE,
	CREATE_GAME,
	ACCEPT_INVITE,
	CANCEL_GAME_PLAYER,
	ADD_MAP_PLAYER,
	UPDATE_MAP_PLAYER,
	UPDATE_MAP_MESSAGE,
	SEARCH_MAP_TYPES,
	SET_AVATAR,
	GET_AVATARS,
	SET_TUTORIAL,
	CLOSE_GAME
}
