package de.elvivio.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import de.elvivio.app.ActivityStarter;
import de.elvivio.app.ActivityStarter.OnActivityResultCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Helper class for handling media. Use it if you want to select an image from the image gallery
 * or capture a photo with the camera.
 *
 */
public class MediaHelper {

    /**
     * Interface for getting captured bitmaps.
     */
    public interface Callback {
        void onBitmapCaptured(Bitmap bitmap);
    }

    /**
     * Selects an image from the gallery and returns result bitmap in callback.
     *
     * @param starter Activity starter instance
     * @param callback Callback instance, to get bitmap
     * @param requiredWidth If greater than 0, downsampling will be made if retrieved image is too large
     * @param requiredHeight If greater than 0, downsampling will be made if retrieved image is too large
     * @param requestCode Integer request code originating from this call (see
     *      {@link ActivityStarter#startActivityForResultWithCallback(OnActivityResultCallback, Intent, int)} for details)
     * @return True if normally started or false if failed to start
     */
    public static boolean selectGalleryImage(ActivityStarter starter, Callback callback, int requiredWidth, int requiredHeight, int requestCode) {
        Context context = starter.getContext();
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        // When no app handles the intent, this returns false without starting it, because starting
        // it would throw ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        starter.startActivityForResultWithCallback(new OnActivityResultCallback() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // A cancelled pick never reaches the callback.
                if (resultCode == Activity.RESULT_OK) {
                    Uri photoURI = data.getData();
                    ContentResolver contentResolver = context.getContentResolver();
                    // A decode failure yields null, which is passed on to the callback.
                    Bitmap bitmap = safeDecodeUri(contentResolver, photoURI, requiredWidth, requiredHeight);
                    callback.onBitmapCaptured(bitmap);
                }
            }}, intent, requestCode);

        return true;
    }

    /**
     * Selects an image from the gallery and returns result bitmap in callback.
     *
     * @param starter Activity starter instance
     * @param callback Callback instance, to get bitmap
     * @param requestCode Integer request code originating from this call (see
     *      {@link ActivityStarter#startActivityForResultWithCallback(OnActivityResultCallback, Intent, int)} for details)
     * @return True if normally started or false if failed to start
     */
    public static boolean selectGalleryImage(ActivityStarter starter, Callback callback, int requestCode) {
        return selectGalleryImage(starter, callback, 0, 0, requestCode);
    }

    /**
     * Captures a photo via intent and returns result bitmap in callback.
     *
     * @param starter Activity starter instance
     * @param callback Callback instance, to get bitmap
     * @param requiredWidth If greater than 0, downsampling will be made if retrieved image is too large
     * @param requiredHeight If greater than 0, downsampling will be made if retrieved image is too large
     * @param requestCode Integer request code originating from this call (see
     *      {@link ActivityStarter#startActivityForResultWithCallback(OnActivityResultCallback, Intent, int)} for details)
     * @return True if normally started or false if failed to start
     */
    public static boolean capturePhoto(final ActivityStarter starter, final Callback callback, final int requiredWidth, final int requiredHeight, final int requestCode) {
        final Context context = starter.getContext();
        if (context == null) {
            return false;
        }
        // Devices without a camera return false before any permission prompt is shown.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return false;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        // ensure required permission
        ensurePermission(starter, Manifest.permission.CAMERA, requestCode, new Runnable() {
            @Override
            public void run() {
                capturePhotoEnsuredPermission(starter, callback, requiredWidth, requiredHeight, requestCode);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // When the permission is refused, the callback receives null.
                callback.onBitmapCaptured(null); // returns null
            }
        });
        // True only means the flow has started; the callback may still get null or, after a
        // cancel, never be called.
        return true;
    }

    /**
     * Captures a photo via intent and returns result bitmap in callback.
     *
     * @param starter Activity starter instance
     * @param callback Callback instance, to get bitmap
     * @param requestCode Integer request code originating from this call (see
     *      {@link ActivityStarter#startActivityForResultWithCallback(OnActivityResultCallback, Intent, int)} for details)
     * @return True if normally started or false if failed to start
     */
    public static boolean capturePhoto(ActivityStarter starter, Callback callback, int requestCode) {
        return capturePhoto(starter, callback, 0, 0, requestCode);
    }

    // internal helper for capture photo once the camera permission is ensured
    private static void capturePhotoEnsuredPermission(final ActivityStarter starter, final Callback callback, final int requiredWidth, final int requiredHeight, final int requestCode) {
        final Context context = starter.getContext();
        if (context == null) {
            return;
        }
        // create image file for result
        File photoFile = null;
        try {
            // A failure leaves photoFile null, which falls back to the thumbnail the camera
            // returns in the result extras.
            photoFile = createImageFile(context);
        } catch (IOException ex) {
        }
        // start picture capture intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final String photoFilePath;
        final Uri photoURI;
        if (photoFile != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, the file is shared as a content URI from the provider.
                // The authority must equal the one that provider is registered with.
                photoURI = MediaHelperFileProvider.getUriForFile(context, context.getPackageName() + ".mediahelper", photoFile);
            } else {
                photoURI = Uri.fromFile(photoFile);
            }
            // With EXTRA_OUTPUT, the camera app writes the full-size image into this file, and the
            // result intent need not carry a bitmap.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            photoFilePath = photoFile.getAbsolutePath();
        } else {
            photoFilePath = null;
            photoURI = null;
        }
        starter.startActivityForResultWithCallback(new OnActivityResultCallback() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    if (photoFilePath != null) {
                        ContentResolver contentResolver = context.getContentResolver();
                        Bitmap bitmap = safeDecodeUri(contentResolver, photoURI, requiredWidth, requiredHeight);
                        callback.onBitmapCaptured(bitmap);
                    } else {
                        // this path got taken if image file could not be created above
                        Bundle extras = data.getExtras();
                        // Without EXTRA_OUTPUT, the camera returns only a small thumbnail under
                        // "data". If it is missing, the callback is not called.
                        if (extras != null && extras.get("data") instanceof Bitmap) {
                            Bitmap bitmap = (Bitmap)extras.get("data");
                            callback.onBitmapCaptured(bitmap);
                        }
                    }
                }
            }}, intent, requestCode);
    }

    // internal helper for image file creation
    private static File createImageFile(Context context) throws IOException {
        // Locale.US keeps the digits ASCII on every device locale. createTempFile adds a random
        // part after the prefix, so captures within the same second get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File directory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] directories = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
            // The first entry is the primary external storage. App-specific directories need no
            // storage permission from KitKat on. A null directory makes createTempFile use the
            // system temp directory.
            directory = directories[0];
        } else {
            directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        File image = File.createTempFile(
                imageFileName,      // prefix
                ".jpg",             // suffix
                directory           // directory
        );
        return image;
    }

    // internal helper for decoding bitmap from uri, on failure log stack trace and return null
    private static Bitmap safeDecodeUri(ContentResolver contentResolver, Uri uri, int requiredWidth, int requiredHeight) {
        try {
            return decodeUri(contentResolver, uri, requiredWidth, requiredHeight);
        }
        catch (OutOfMemoryError|IOException|RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    // internal helper for decoding bitmap from uri, may throw exceptions
    private static Bitmap decodeUri(ContentResolver contentResolver, Uri uri, int requiredWidth, int requiredHeight) throws IOException {
        // apply downsampling
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions without allocating pixels. The stream is
        // consumed by it, so each later pass opens the URI again.
        options.inJustDecodeBounds = true;
        InputStream input = null;
        try {
            input = contentResolver.openInputStream(uri);
            BitmapFactory.decodeStream(input, null, options);
        }
        finally {
            silentlyClose(input);
        }

        // The dimensions from the bounds pass decide the sample size before the real decode.
        options.inSampleSize = determineSampleSize(options.outWidth, options.outHeight, requiredWidth, requiredHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;
        try {
            input = contentResolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        finally {
            silentlyClose(input);
        }

        // apply rotation depending on exif flag (if any)
        if (bitmap != null) {
            Matrix matrix = null;
            try {
                input = contentResolver.openInputStream(uri);
                if (input != null) {
                    // EXIF is read from a third stream, because the decoded bitmap carries no
                    // orientation tag.
                    ExifInterface exifInterface = new ExifInterface(input);
                    matrix = getExifOrientationMatrix(exifInterface);
                }
            }
            finally {
                silentlyClose(input);
            }
            if (matrix != null) {
                // createBitmap may return the same instance, so the source is recycled only when a
                // new bitmap was made.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (bitmap != rotated) {
                    bitmap.recycle();
                }
                return rotated;
            }
        }

        return bitmap;
    }

    // internal helper for silently closing an input stream
    private static void silentlyClose(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) { }
        }
    }

    // internal helper for determine downscaling sample size
    private static int determineSampleSize(int width, int height, int requiredWidth, int requiredHeight) {
        // Each decoded side must fit the GL maximum texture size so the bitmap can be drawn by a
        // hardware-accelerated view.
        int maxTextureSize = getMaxTextureSize();
        int sampleSize = 1;
        // Example: 6000x4000 with a maximum of 4096 gives sample size 2 (3000x2000). Doubling
        // keeps the size a power of two, which BitmapFactory rounds down to anyway.
        while (width / sampleSize > maxTextureSize || height / sampleSize > maxTextureSize) {
            sampleSize <<= 1;
        }

        // limit at 2 times required
        if (requiredWidth > 0 && requiredHeight > 0) {
            // Halving stops once either side is no more than twice the required size, so both
            // sides stay above the required size. Example: 6000x4000 with 500x500 required goes to
            // 4, giving 1500x1000.
            while (width / sampleSize > requiredWidth * 2 && height / sampleSize > requiredHeight * 2) {
                sampleSize <<= 1;
            }
        }
        return sampleSize;
    }

    // internal helper for exif handling: orientation matrix
    private static Matrix getExifOrientationMatrix(ExifInterface exifInterface) {
        // A missing tag reads as undefined and falls to the default, which means no transform.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                return null;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                matrix.setScale(-1, 1);
                return matrix;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                matrix.setRotate(180);
                return matrix;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                // Flip vertical is expressed as a 180 degree rotation followed by a horizontal
                // mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                return matrix;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                // Transpose is a 90 degree rotation followed by a horizontal mirror; transverse
                // below uses -90 in the same way.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                return matrix;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.setRotate(90);
                return matrix;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                return matrix;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.setRotate(-90);
                return matrix;
            }
            default:
                return null;
        }
    }

    // internal helper for determine maximum texture size
    @SuppressWarnings("deprecation")
    private static int getMaxTextureSize() {
        try {
            // glGetIntegerv needs a current GL context, so a throwaway pbuffer context is made
            // current on this thread just for the query.
            EGL10 egl = (EGL10)EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(display, version);

            int[] configAttributes = {
                    EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                    EGL10.EGL_LEVEL, 0,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL10.EGL_NONE
            };

            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfig = new int[1];
            egl.eglChooseConfig(display, configAttributes, configs, 1, numConfig);
            if (numConfig[0] == 0) {
                // 2048 is the fallback whenever the limit cannot be queried.
                return 2048;
            }
            EGLConfig config = configs[0];

            int[] contextAttributes = {
                    0x3098, // EGL_CONTEXT_CLIENT_VERSION
                    1,
                    EGL10.EGL_NONE
            };
            EGLSurface surface = egl.eglCreatePbufferSurface(display, config, new int[]{
                    EGL10.EGL_WIDTH, 64,
                    EGL10.EGL_HEIGHT, 64,
                    EGL10.EGL_NONE
            });
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttributes);
            egl.eglMakeCurrent(display, surface, surface, context);

            int[] maxTextureSize = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

            // cleanup resources
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            // The context is unbound first; surface and context are then destroyed and the display
            // terminated so nothing stays allocated.
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);

            // The result is never below 2048, so a query that leaves 0 cannot drive the sample
            // size loop on forever.
            return Math.max(maxTextureSize[0], 2048);
        } catch (Exception e) {
            return 2048;
        }
    }

    // internal permission helper
    private static void ensurePermission(final ActivityStarter starter, String permission, int requestCode, final Runnable onSuccess, final Runnable onFail) {
        // if already has permission then simply call success method
        Context context = starter.getContext();
        if (context == null) {
            return;
        }
        // Camera capture is started directly when the permission is not denied or the manifest
        // does not declare it. Only a declared but ungranted CAMERA permission blocks
        // ACTION_IMAGE_CAPTURE.
        if (starter.checkPermission(permission) != PackageManager.PERMISSION_DENIED || !isAppRequestingPermission(context, permission)) {
            onSuccess.run();
        } else {
            starter.requestPermissionWithCallback(new ActivityStarter.OnRequestPermissionResultCallback() {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    // An interrupted request has no results and counts as cancelled, which calls
                    // nothing, as a cancelled capture does.
                    if (grantResults.length == 0) {
                        return;
                    }
                    // Only one permission is requested, so the first result decides.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onSuccess.run();
                    }
                    else {
                        onFail.run();
                    }
                }}, new String[] {permission}, requestCode);
        }
    }

    // internal helper to decide whether permission is requested by app manifest
    private static boolean isAppRequestingPermission(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no permissions.
            if (packageInfo != null && packageInfo.requestedPermissions != null) {
                for (String other : packageInfo.requestedPermissions) {
                    if (permission.equals(other)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
