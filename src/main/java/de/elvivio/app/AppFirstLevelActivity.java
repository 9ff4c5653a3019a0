package de.elvivio.app;

/**
 * A top-level screen of the app, such as its main menu.
 */
public abstract class AppFirstLevelActivity extends AppBaseActivity {
}
