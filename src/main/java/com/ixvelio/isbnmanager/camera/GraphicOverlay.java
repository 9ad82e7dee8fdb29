/*
 * A view that holds the width, height and mirroring of the analysed image, set through
 * setImageSourceInfo and handed to image processors with each frame.
 */
package com.ixvelio.isbnmanager.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GraphicOverlay extends View {
    private int mImageWidth;
    private int mImageHeight;
    private boolean mIsImageFlipped;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mIsImageFlipped = isFlipped;
    }
}
