package de.elvivio.util;

import androidx.core.content.FileProvider;

/**
 * Content provider that shares the file the camera writes a photo to (see {@link MediaHelper}).
 */
public class MediaHelperFileProvider extends FileProvider {

}
