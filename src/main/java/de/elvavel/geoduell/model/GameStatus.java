/*
 * States of a whole game: pending, running, or one of several closed outcomes.
 */
package de.elvavel.geoduell.model;

public enum GameStatus {
    PENDING, RUNNING, NORMAL_CLOSED, ABORTED_CLOSED, DECLINED_CLOSED, TIME_CLOSED;
}
