/*
 * Runs ML Kit text recognition on camera frames and passes every recognized line, in block order,
 * to the Context that built it, which must implement BarcodeDetectorListener. A volatile flag lets
 * the UI thread pause detection: while paused, frames are closed unread and late results are
 * dropped. Each frame stays open until its recognition task finishes, whether it succeeds or
 * fails.
 */
package com.ixvelio.isbnmanager.camera.textdetector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.Image;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.ixvelio.isbnmanager.camera.GraphicOverlay;
import com.ixvelio.isbnmanager.camera.VisionImageProcessor;

import java.util.ArrayList;

public class TextRecognitionProcessor2 implements VisionImageProcessor {
    public interface BarcodeDetectorListener {
        void onObjectDetected(ArrayList<String> data);
    }

    private final TextRecognizer mRecognizer;
    private final BarcodeDetectorListener mListener;
    private volatile boolean mDetecting = true;

    public TextRecognitionProcessor2(Context context, TextRecognizerOptions options) {
        mRecognizer = TextRecognition.getClient(options);
        // The cast throws ClassCastException at construction if the context does not implement the
        // listener.
        mListener = (BarcodeDetectorListener) context;
    }

    @Override
    @SuppressLint("UnsafeOptInUsageError")
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
        Image frame = image.getImage();
        // Closing is required here, because CameraX image analysis hands over the next frame only
        // after the previous ImageProxy is closed.
        if (!mDetecting || frame == null) {
            image.close();
            return;
        }
        InputImage input = InputImage.fromMediaImage(frame, image.getImageInfo().getRotationDegrees());
        // The recognizer reads the underlying Image asynchronously, so the frame is closed only on
        // completion; closing on complete rather than on success also covers failures.
        mRecognizer.process(input)
                .addOnSuccessListener(this::onText)
                .addOnCompleteListener(task -> image.close());
    }

    private void onText(Text text) {
        // This is checked again because recognition is asynchronous: a frame submitted before
        // detectStop can finish after it.
        if (!mDetecting) {
            return;
        }
        ArrayList<String> lines = new ArrayList<>();
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                lines.add(line.getText());
            }
        }
        // This runs on the main thread, the default for Task listeners; a frame without text gives
        // an empty list.
        mListener.onObjectDetected(lines);
    }

    @Override
    public void stop() {
        mRecognizer.close();
    }

    @Override
    public void detectStop() {
        mDetecting = false;
    }

    @Override
    public void detectStart() {
        mDetecting = true;
    }
}
