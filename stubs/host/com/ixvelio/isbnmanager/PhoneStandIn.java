// Stand-in for the phone around the app: the permissions granted, ML Kit set up as its provider does when Android
// starts the app, and the camera device, a back camera with a flash unit registered in Robolectric's camera manager,
// to which MainActivity's own code binds the real CameraX use cases. It gives no frames.
package com.ixvelio.isbnmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class PhoneStandIn {
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        MlKitContext.initializeIfNeeded(app);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int halFormat : new int[] {0x22, 0x23}) { // PRIVATE for the preview, YUV_420_888 for the analysis
            map.addOutputSize(halFormat, new Size(640, 480));
            map.addOutputSize(halFormat, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** Lets the camera open and the background work post its results, on Robolectric's paused clock. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** CameraX is a process-wide singleton that Robolectric keeps between runs. */
    public static void shutdown() throws Exception {
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get(5, TimeUnit.SECONDS)
                .shutdownAsync().get(5, TimeUnit.SECONDS);
    }
}
