/*
 * Shared request codes for permission requests and activity results, plus the placeholder image
 * location.
 */
package com.vallenia.photomontage.util;

/**
 * Request codes (below 256, as permission requests need) and the placeholder image.
 */
public class AppConstants {
    public static final int REQUEST_PERMISSION_CAMERA = 101;
    public static final int REQUEST_PERMISSION_GALLERY = 102;
    public static final int REQUEST_PERMISSION_MY_WORK = 103;
    public static final int REQUEST_PERMISSION_PIXEL_EFFECT = 104;
    public static final int REQUEST_APP_SETTINGS = 105;
    public static final int REQUEST_MY_GALLERY = 106;
    public static final int REQUEST_PLUS_ONE = 107;
    public static final int REQ_STORAGE_PERMISSION = 109;
    /**
     * An alias, so a result sent with either name matches the same code.
     */
    public static final int STORAGE_PERMISSION_REQUEST = REQ_STORAGE_PERMISSION;

    public static final String PLACEHOLDER_IMAGE = "assets://placeholder.png";
}
