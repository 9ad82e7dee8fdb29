/*
 * Hands out the process-wide CameraX provider as LiveData, requesting it once per ViewModel and
 * publishing it on the main thread when the future completes. If the request fails, only a log
 * entry is written and observers never receive a value.
 */
package com.ixvelio.isbnmanager.camera;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

public class CameraXViewModel2 extends AndroidViewModel {
    private static final String TAG = "CameraXViewModel2";
    private MutableLiveData<ProcessCameraProvider> mCameraProvider;

    public CameraXViewModel2(@NonNull Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        // The first call starts the request; later calls get the same LiveData, also after a
        // configuration change, since the ViewModel outlives it.
        if (mCameraProvider == null) {
            mCameraProvider = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getApplication());
            future.addListener(() -> {
                try {
                    // setValue must run on the main thread, which the main executor passed to
                    // addListener guarantees.
                    mCameraProvider.setValue(future.get());
                } catch (Exception e) {
                    Log.e(TAG, "Camera provider failed", e);
                }
            }, ContextCompat.getMainExecutor(getApplication()));
        }
        return mCameraProvider;
    }
}
