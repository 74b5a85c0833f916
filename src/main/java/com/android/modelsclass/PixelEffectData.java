package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

/**
 * One pixel effect item; the field names match their JSON keys.
 */
public class PixelEffectData
{
    @SerializedName(value = "frame_mode")
    public String frame_mode;

    @SerializedName(value = "frame_name")
    public String frame_name;

    @SerializedName(value = "image_url")
    public String image_url;
}
