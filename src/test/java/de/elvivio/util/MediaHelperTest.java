/*
 * Drives MediaHelper's gallery and camera flows in a launched activity without real apps. addApp
 * registers a resolving activity for each intent. The test then captures the intent MediaHelper
 * starts for a result, writes a JPEG where the picker or camera would have put it, and feeds a
 * result back through the shadow activity. onBitmap records the last bitmap and the number of
 * calls, so tests check both what was delivered and that a cancel delivers nothing.
 */
package de.elvivio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import de.drarilia.kinder.AppStart;
import de.elvivio.app.AppBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Native graphics make JPEG encoding, decoding and rotation real, so dimensions can be asserted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppStart.SCREEN)
public class MediaHelperTest {

    private AppBaseActivity activity;
    /**
     * Holds the last delivered bitmap; calls counts every delivery, including null ones.
     */
    private final Bitmap[] received = new Bitmap[1];
    private int calls;

    @Before
    public void startApp() {
        activity = (AppBaseActivity) AppStart.startLauncherActivity().get();
    }

    private void addApp(Intent intent, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example." + name;
        info.activityInfo.name = "org.example." + name + ".Main";
        // Makes the package manager report an activity for the intent, as if such an app were
        // installed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void onBitmap(Bitmap bitmap) {
        received[0] = bitmap;
        calls++;
    }

    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1565C0);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Closing flushes the JPEG, so the file or content URI holds the whole picture before it
        // is read.
        out.close();
    }

    @Test
    public void galleryPictureIsHandedOnTurnedByItsExifOrientation() throws Exception {
        addApp(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "gallery");
        File picture = new File(activity.getCacheDir(), "picked.jpg");
        // 40 wide and 20 high, so a quarter turn shows up as swapped sides.
        writeJpeg(new FileOutputStream(picture), 40, 20);
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        // ROTATE_90 is written into the file's EXIF data, which the loader reads to turn the
        // picture.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        assertTrue(MediaHelper.selectGalleryImage(activity, this::onBitmap, 10, 10, 7));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The result carries a file URI pointing at the picture, where a gallery would return a
        // content URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        assertEquals(1, calls);
        assertEquals(20, received[0].getWidth());
        // Width and height are swapped: 40 by 20 turned a quarter becomes 20 by 40.
        assertEquals(40, received[0].getHeight());
    }

    @Test
    public void cameraWritesToTheSharedFileAndCancelCallsNothing() throws Exception {
        // Declares a camera on the device, together with the camera app registered below.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        addApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");

        assertTrue(MediaHelper.capturePhoto(activity, this::onBitmap, 8));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI belongs to the app's own content authority, so the camera app writes into
        // a file that the app can read.
        assertEquals("de.drarilia.kinder.mediahelper", output.getAuthority());
        // Writes through that URI as the camera app would.
        writeJpeg(activity.getContentResolver().openOutputStream(output), 30, 30);
        // An empty result intent: the picture is read from the output URI, not from the result.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, calls);
        assertEquals(30, received[0].getWidth());

        received[0] = null;
        assertTrue(MediaHelper.capturePhoto(activity, this::onBitmap, 9));
        camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture leaves the call count and the bitmap unchanged.
        assertEquals(1, calls);
        assertNull(received[0]);
    }
}
