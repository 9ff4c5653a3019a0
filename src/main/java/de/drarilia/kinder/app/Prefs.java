/*
 * Holds one string constant, the key "games".
 */
package de.drarilia.kinder.app;

public class Prefs {

    public static final String GAMES = "games";

}
