/*
 * Reads camera settings from the default shared preferences, with defaults: the live viewport
 * counts as on unless it was set off, and a target resolution is returned only when one was saved
 * for the given lens, otherwise null.
 */
package com.ixvelio.isbnmanager.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Size;

import androidx.camera.core.CameraSelector;

public class PreferenceUtils {
    private static final String PREF_LIVE_VIEWPORT = "camera_live_viewport";
    private static final String PREF_RESOLUTION_BACK = "camerax_back_target_resolution";
    private static final String PREF_RESOLUTION_FRONT = "camerax_front_target_resolution";

    public static boolean isCameraLiveViewportEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_LIVE_VIEWPORT, true);
    }

    public static Size getCameraXTargetResolution(Context context, int lensFacing) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Any lens value other than LENS_FACING_BACK, an unknown one included, reads the front
        // key.
        String size = sp.getString(lensFacing == CameraSelector.LENS_FACING_BACK
                ? PREF_RESOLUTION_BACK : PREF_RESOLUTION_FRONT, null);
        // Size.parseSize turns "640x480" into 640 by 480 and throws NumberFormatException on a
        // malformed value.
        return size == null ? null : Size.parseSize(size);
    }
}
