/*
 * Enumerates three constants: ACCOUNT, GAMES and MAP_TYPES.
 */
package de.elvavel.geoduell.communication;

public enum Sync
{
	ACCOUNT,
	GAMES,
	MAP_TYPES
}
