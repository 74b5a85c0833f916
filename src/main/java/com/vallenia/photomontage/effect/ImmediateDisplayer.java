package com.vallenia.photomontage.effect;

import android.graphics.Bitmap;

import com.vallenia.photomontage.target.ImageTarget;
import com.vallenia.photomontage.error.LoadSource;

/**
 * Sets the bitmap at once with no animation, whatever the load source.
 */
public final class ImmediateDisplayer implements BitmapDisplayer {


    @Override
    public void display(Bitmap bitmap, ImageTarget target, LoadSource loadSource) {
        target.setImageBitmap(bitmap);
    }
}
