/*
 * Lets a splash fragment tell its host activity it is done, passing itself.
 */
package de.drarilia.kinder.app;

import androidx.fragment.app.Fragment;

public interface OnSplashFinishedListener {
    void onSplashFinished(Fragment fragment);
}
