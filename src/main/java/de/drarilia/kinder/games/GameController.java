/*
 * Exposes the Game model belonging to its implementer.
 */
package de.drarilia.kinder.games;

import de.drarilia.kinder.model.Game;

public interface GameController {
    Game getGame();
}
