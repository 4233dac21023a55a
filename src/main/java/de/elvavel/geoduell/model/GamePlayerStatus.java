/*
 * States of one player within a game, stored in the player row's status column.
 */
package de.elvavel.geoduell.model;

public enum GamePlayerStatus {
    PLAYING, INVITE_PENDING, INVITE_DECLINED, ABORTED, FINISHED;
}
