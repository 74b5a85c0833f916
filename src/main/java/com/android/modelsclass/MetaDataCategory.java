/*
 * Gson mapping of pixel effects, sticker strings and texture strings; each list starts empty, so a
 * missing key gives an empty list.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MetaDataCategory implements Serializable
{

    @SerializedName(value = "pixel_effects")
    public ArrayList<PixelEffectData> pixelEffectDatas = new ArrayList<>();

    @SerializedName(value = "stickers")
    public ArrayList<String> stickersDatas = new ArrayList<>();

    @SerializedName(value = "texture")
    public ArrayList<String> textureDatas = new ArrayList<>();
}
