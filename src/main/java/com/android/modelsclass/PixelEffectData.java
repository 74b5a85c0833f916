/*
 * One pixel effect entry from the JSON: a mode, a name and an image URL, all kept as strings.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PixelEffectData implements Serializable
{
    @SerializedName(value = "frame_mode")
    public String frame_mode;

    @SerializedName(value = "frame_name")
    public String frame_name;

    @SerializedName(value = "image_url")
    public String image_url;
}
