package de.elvavel.geoduell.model;

/**
 * Final outcome of one player's game, kept in the result_type column.
 */
public enum ResultType {
    WIN, LOSE, DRAW;
}
