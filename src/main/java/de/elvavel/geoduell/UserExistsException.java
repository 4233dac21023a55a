/*
 * Checked exception with no members of its own; callers distinguish it by type.
 */
package de.elvavel.geoduell;

@SuppressWarnings("serial")
public class UserExistsException extends Exception {

}
