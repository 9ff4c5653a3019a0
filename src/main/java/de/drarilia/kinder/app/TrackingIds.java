/*
 * Maps game fragment classes to fixed tracking names and builds screen ids from them. The
 * start-page and answer values are plain string constants. Game names are looked up in a static
 * map filled once when the class loads. Each per-state id is a prefix followed by that name.
 * Looking up a class that has no entry throws instead of returning null.
 */
package de.drarilia.kinder.app;

import androidx.fragment.app.Fragment;

import de.drarilia.kinder.games.FarbenLernenGameFragment;
import de.drarilia.kinder.games.KrachmacherGameFragment;
import de.drarilia.kinder.games.MemoryGameFragment;
import de.drarilia.kinder.games.MerkspielGameFragment;
import de.drarilia.kinder.games.PuzzleGameFragment;
import de.drarilia.kinder.games.SuchbilderGameFragment;
import de.drarilia.kinder.games.TiereLernenGameFragment;
import de.drarilia.kinder.games.TiereSuchenGameFragment;
import de.drarilia.kinder.games.ZahlenLernenGameFragment;
import de.drarilia.kinder.games.apfelschnitz.ApfelschnitzGameFragment;
import de.drarilia.kinder.games.drachenriegel.DrachenriegelGameFragment;
import de.drarilia.kinder.games.eiszapfen.EiszapfenGameFragment;
import de.drarilia.kinder.games.labyrinth.LabyrinthGameFragment;
import de.drarilia.kinder.games.pixi.Pixi1GameFragment;
import de.drarilia.kinder.games.pixi.Pixi2GameFragment;
import de.drarilia.kinder.games.pixi.Pixi3GameFragment;

import java.util.HashMap;
import java.util.Map;

public class TrackingIds {

    public static final String START_PAGE = "Startseite";

    public static final String CATEGORY_ANSWER = "Antworten";
    public static final String ANSWER_CORRECT = "Richtig";
    public static final String ANSWER_WRONG = "Falsch";

    /**
     * Prepended to a game's name; getIdForInGame(PuzzleGameFragment.class), for example, yields
     * "Spiel - Puzzle".
     */
    private static final String GAME_INGAME_PREFIX = "Spiel - ";
    private static final String GAME_FINISHED_PREFIX = "Abschluss - ";
    private static final String GAME_PREVIEW_PREFIX = "Vorschau - ";

    /**
     * Keyed by the exact class, so a subclass of a mapped fragment has no entry and fails the
     * lookup.
     */
    private static final Map<Class<? extends Fragment>, String> gameIds = new HashMap<>();

    static {
        // Filled in the static initializer, so every entry exists before any lookup. This class
        // never changes the map afterwards.
        gameIds.put(TiereLernenGameFragment.class, "Tiere Lernen");
        gameIds.put(ZahlenLernenGameFragment.class, "Zahlen Lernen");
        gameIds.put(MemoryGameFragment.class, "Memo Spiel");
        gameIds.put(SuchbilderGameFragment.class, "Suchbilder");
        gameIds.put(FarbenLernenGameFragment.class, "Farben Lernen");
        gameIds.put(MerkspielGameFragment.class, "Merkspiel");
        gameIds.put(PuzzleGameFragment.class, "Puzzle");
        gameIds.put(TiereSuchenGameFragment.class, "Tiere Finden");

        gameIds.put(Pixi1GameFragment.class, "HiPPis-Buch: Geburtstag mit Kleckserei");
        gameIds.put(Pixi2GameFragment.class, "HiPPis-Buch: Abenteuer am Fluss");
        gameIds.put(Pixi3GameFragment.class, "HiPPis-Buch: Der HiPPiS Hof");

        gameIds.put(LabyrinthGameFragment.class, "KÄSEFÜSSCHEN");
        gameIds.put(KrachmacherGameFragment.class, "KRACHMACHER");

        gameIds.put(ApfelschnitzGameFragment.class, "APFELSCHNITZ");
        gameIds.put(EiszapfenGameFragment.class, "EISZAPFEN");
        gameIds.put(DrachenriegelGameFragment.class, "DRACHENRIEGEL");
    }

    public static String getIdForGame(Class<? extends Fragment> clazz) {
        // Checking first makes an unmapped class raise IllegalArgumentException naming it.
        // Otherwise get would return null and the prefix methods would build text ending in
        // "null".
        assertTrackingIdIsSet(clazz);
        return gameIds.get(clazz);
    }

    public static String getIdForInGame(Class<? extends Fragment> clazz) {
        return GAME_INGAME_PREFIX + getIdForGame(clazz);
    }

    public static String getIdForGameFinished(Class<? extends Fragment> clazz) {
        return GAME_FINISHED_PREFIX + getIdForGame(clazz);
    }

    public static String getIdForGamePreview(Class<? extends Fragment> clazz) {
        return GAME_PREVIEW_PREFIX + getIdForGame(clazz);
    }

    private static void assertTrackingIdIsSet(Class<? extends Fragment> clazz) {
        if (!gameIds.containsKey(clazz)) {
            throw new IllegalArgumentException("There is no tracking ID for " + clazz.getSimpleName());
        }
    }

}
