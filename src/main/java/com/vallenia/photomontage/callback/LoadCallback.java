package com.vallenia.photomontage.callback;

/**
 * Result of CropImageView.startLoad, called on the main thread.
 */
public interface LoadCallback {
    void onSuccess();

    /**
     * Called instead of onSuccess when the load fails.
     */
    void onError();
}
