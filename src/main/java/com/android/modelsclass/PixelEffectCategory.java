/*
 * Gson mapping of the pixel_effects list alone; a missing key leaves it empty.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PixelEffectCategory implements Serializable
{

    @SerializedName(value = "pixel_effects")
    public ArrayList<PixelEffectData> pixelEffectDatas = new ArrayList<>();
}
