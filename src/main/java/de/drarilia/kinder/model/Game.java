package de.drarilia.kinder.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

/**
 * Enthält Daten über ein Spiel.
 */
public class Game implements Serializable {

    private Integer level;

    /**
     * Konstruktor.
     *
     * @param level Level.
     */
    public Game(int level) {
        // Negative levels are clamped to 0, so the stored level is never below zero.
        this.level = Math.max(0, level);
    }

    /**
     * @return Level.
     */
    public int getLevel() {
        return Defaulter.get(level);
    }

    /**
     * @param level Level
     */
    public void setLevel(int level) {
        // Same clamping as the constructor.
        this.level = Math.max(0, level);
    }
}
