/*
 * Contract for an analyser fed one camera frame at a time, whose detection can be paused and
 * resumed and whose resources stop releases.
 */
package com.ixvelio.isbnmanager.camera;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

public interface VisionImageProcessor {
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    void stop();

    void detectStop();

    void detectStart();
}
