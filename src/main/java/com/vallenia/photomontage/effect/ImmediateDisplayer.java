/*
 * Hands the loaded bitmap to the target view at once, with no animation, whatever source the image
 * loader got it from.
 */
package com.vallenia.photomontage.effect;

import android.graphics.Bitmap;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;

public final class ImmediateDisplayer implements BitmapDisplayer {


    @Override
    public void display(Bitmap bitmap, ImageAware target, LoadedFrom loadSource) {
        target.setImageBitmap(bitmap);
    }
}
