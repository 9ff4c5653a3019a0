package de.elvivio.app;

/**
 * A screen opened from a top-level screen; back returns to it.
 */
public abstract class AppSecondLevelActivity extends AppBaseActivity {
}
