package de.elvivio.core.updater;

import androidx.core.content.FileProvider;

/**
 * Content provider for providing the APK file for installation.
 */
public class ApkInstallerFileProvider extends FileProvider {

}
