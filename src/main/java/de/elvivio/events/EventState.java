package de.elvivio.events;

/**
 * Model class to encapsulate different states of an observable event (see {@link EventEngine}).
 */
public class EventState {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int arithmetic, which stays below the int
     * limit.
     */
    private static final long ONE_DAY_MS = 1000 * 60 * 60 * 24;

    private long firstOccurrence;
    private long lastOccurrence;
    private int count;
    private boolean disabled;

    /**
     * Returns the timestamp of the very first occurrence of the {@link EventState}.
     *
     * @return timestamp (or 0 if never occurred)
     */
    public long firstOccurrence() {
        return firstOccurrence;
    }

    /**
     * Returns the timestamp of the last occurrence of the {@link EventState}.
     *
     * @return timestamp (or 0 if never occurred)
     */
    public long lastOccurrence() {
        return lastOccurrence;
    }

    /**
     * Returns the total count of occurred {@link EventState}s.
     *
     * @return total count (or 0 if disabled or never occurred)
     */
    public int count() {
        // The disabled flag hides the count only here. neverOccurred and firstOccurred still read
        // the raw count.
        if (disabled) {
            return 0;
        }
        return count;
    }

    /**
     * Sets whether the event is disabled.
     */
    /*package*/ synchronized void disable(boolean disable) {
        disabled = disable;
    }

    /**
     * Updates the last occurrence of the {@link EventState}.
     */
    /*package*/ void update() {
        update(1);
    }

    /**
     * Updates the last occurrence of the {@link EventState}.
     */
    /*package*/ synchronized void update(int addCount) {
        // No range check, so a large enough total wraps around int.
        count += addCount;
        lastOccurrence = System.currentTimeMillis();
        // Set only on the first update, which marks the first occurrence. A reset replaces the
        // whole object, so it clears this too.
        if (firstOccurrence == 0) {
            firstOccurrence = lastOccurrence;
        }
    }

    /**
     * Compares if the last occurrence has been in the last 24 hours.
     *
     * @return {@code true} if the event has been scheduled within 24h - {@code false} otherwise
     */
    public boolean occurredInLastDay() {
        // For a state that never fired, lastOccurrence is 0. The difference is then the current
        // epoch time, so the result is false.
        return System.currentTimeMillis() - lastOccurrence < ONE_DAY_MS;
    }

    /**
     * Compares if the event has never occurred before.
     *
     * @return {@code true} if the event has never occurred - {@code false} otherwise
     */
    public boolean neverOccurred() {
        // Reads the raw count, so a disabled event that fired before still reports false here.
        return count == 0;
    }

    /**
     * Compares if the event has this is the first of which occurred before.
     *
     * @return {@code true} if the event has occurred the first time - {@code false} otherwise
     */
    public boolean firstOccurred() {
        return count == 1;
    }

    /*package*/ String toLogString() {
        return "EventState{" +
                "first=" + firstOccurrence +
                ", last=" + lastOccurrence +
                ", count=" + count +
                '}';
    }
}
