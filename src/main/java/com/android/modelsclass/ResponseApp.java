/*
 * Gson mapping of the app's server response: a message and status, version and update fields, ad
 * placement numbers, Google and Facebook ad unit ids, a string meta_data field and the list of
 * related apps. Several Java names differ from their JSON keys, so a field can be renamed only
 * while its SerializedName stays.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseApp implements Serializable {


    @SerializedName(value = "msg")
    public String message;

    @SerializedName(value = "meta_data")
    public String meta_data;

    @SerializedName(value = "category_id")
    public String category_id;

    /**
     * Mapped from the JSON "code" key and read as a boolean, not a number.
     */
    @SerializedName(value = "code")
    public boolean statuscode;


    @SerializedName(value = "current_app_version")
    public int current_version_code;


    @SerializedName(value = "rotate_data")
    public int rotate_data;

    @SerializedName(value = "rotate_position")
    public int rotate_position = 0;

    /**
     * Named add_data in Java but read from "ad_data".
     */
    @SerializedName(value = "ad_data")
    public int add_data = 0;

    @SerializedName(value = "direct_add")
    public int direct_add;

    @SerializedName(value = "interstitial_position")
    public int interstitial_position = 0;

    @SerializedName(value = "direct_position")
    public int direct_position = 0;

    @SerializedName(value = "show_progress")
    public int show_progress;

    /**
     * Filled from the "related" array; it starts empty, so a missing key gives an empty list.
     */
    @SerializedName(value = "related")
    public ArrayList<MoreAppData> moreAppDatas = new ArrayList<>();

    @SerializedName(value = "google_banner_id")
    public String google_banner_id;

    @SerializedName(value = "google_interstitial_id")
    public String google_interstitial_id;

    @SerializedName(value = "google_native_id")
    public String google_native_id;

    @SerializedName(value = "facebook_banner_id")
    public String facebook_banner_id;

    @SerializedName(value = "facebook_interstitial_id")
    public String facebook_interstitial_id;

    @SerializedName(value = "facebook_native_id")
    public String facebook_native_id;

    @SerializedName(value = "update_app_url")
    public String update_url;

    @SerializedName(value = "is_update")
    public int update_app;

}
