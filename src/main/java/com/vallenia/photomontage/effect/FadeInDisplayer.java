/*
 * Displays loaded bitmaps for the image loader and fades them in from transparent when they came
 * from a source enabled in the constructor. The one-argument constructor enables all three flags,
 * so network, disc-cache and memory-cache loads all fade.
 */
package com.vallenia.photomontage.effect;

import android.graphics.Bitmap;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;

public class FadeInDisplayer implements BitmapDisplayer {

    private final int fadeDurationMs;
    private final boolean fadeOnNetwork;
    private final boolean fadeOnDiscCache;
    private final boolean fadeOnMemoryCache;

    public FadeInDisplayer(int fadeDurationMs) {
        this(fadeDurationMs, true, true, true);
    }

    public FadeInDisplayer(int fadeDurationMs, boolean fadeOnNetwork, boolean fadeOnDiscCache,
            boolean fadeOnMemoryCache) {
        this.fadeDurationMs = fadeDurationMs;
        this.fadeOnNetwork = fadeOnNetwork;
        this.fadeOnDiscCache = fadeOnDiscCache;
        this.fadeOnMemoryCache = fadeOnMemoryCache;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware target, LoadedFrom loadSource) {
        target.setImageBitmap(bitmap);

        // The bitmap is already set, so when no flag matches, the image appears at once. For
        // example, with fadeOnMemoryCache false, a memory-cache hit shows without animation.
        if ((fadeOnNetwork && loadSource == LoadedFrom.NETWORK)
                || (fadeOnDiscCache && loadSource == LoadedFrom.DISC_CACHE)
                || (fadeOnMemoryCache && loadSource == LoadedFrom.MEMORY_CACHE)) {
            fadeIn(target.getWrappedView(), fadeDurationMs);
        }
    }

    public static void fadeIn(View v, int durationMillis) {
        // A null view, which getWrappedView can return, is skipped.
        if (v == null) {
            return;
        }
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(durationMillis);
        // Alpha goes from 0 to 1 over durationMillis, changing fastest at the start.
        anim.setInterpolator(new DecelerateInterpolator());
        v.startAnimation(anim);
    }
}
