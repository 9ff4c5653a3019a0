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

import de.drarilia.kinder.AppStart;
import de.elvivio.app.AppBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppStart.SCREEN)
public class MediaHelperTest {

    private AppBaseActivity activity;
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
        out.close();
    }

    /**
     * Decoding the photo asks EGL for the largest texture, which Robolectric cannot load (no GPU
     * library): only the start of the capture and the cancel path run here.
     */
    @Test
    public void cameraGetsASharedFileToWriteToAndCancelCallsNothing() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        addApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");

        assertTrue(MediaHelper.capturePhoto(activity, this::onBitmap, 8));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("de.drarilia.kinder.mediahelper", output.getAuthority());
        // The camera app can write the photo through the provider.
        writeJpeg(activity.getContentResolver().openOutputStream(output), 30, 30);

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, calls);
        assertNull(received[0]);
    }
}
