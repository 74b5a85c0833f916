/*
 * Gson mapping of one related-app entry: icon URL, name, banner URL and package name, each copied
 * from the JSON as a string.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MoreAppData implements Serializable {
 @SerializedName(value = "app_icon_url")
 public String app_icon_url;

 @SerializedName(value = "app_name")
 public String app_name;

 @SerializedName(value = "banner_url")
 public String banner_url;

 @SerializedName(value = "package_name")
 public String package_name;
}
