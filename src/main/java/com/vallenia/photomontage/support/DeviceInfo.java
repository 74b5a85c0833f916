/*
 * Builds the request address and the form parameters for a request, taking the address pieces and
 * every parameter name from StringDecoder. Both headers join the same decoded prefix to different
 * decoded suffixes, and getRequestUrl prefers a stored override to the primary one.
 * buildRequestParams collects the version name, app name with package, a device value from Prefs,
 * the OS release, the maker and model with stored screen information, and fixed values. It then
 * adds a Base64 SHA hash of each signing certificate. Each lookup that can fail has its own try
 * block, so a failure leaves that value at its default and the other values are still sent.
 */
package com.vallenia.photomontage.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import java.security.MessageDigest;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class DeviceInfo {

    public static String buildPrimaryHeader(Context context) {
        StringDecoder stringDecoder = new StringDecoder();
        return stringDecoder.decodePrefix() + stringDecoder.decodePrimarySuffix();
    }

    /**
     * The config server address: the stored "config_server_url" when set (tests and runs point it
     * at the stand-in on 127.0.0.1), otherwise the primary header.
     */
    public static String getRequestUrl(Context context) {
        String url = Prefs.getString(context, "config_server_url", "");
        // An empty stored value counts as unset, so only a non-empty override replaces the primary
        // header.
        return url.length() != 0 ? url : buildPrimaryHeader(context);
    }

    public static String buildSecondaryHeader(Context context) {
        StringDecoder stringDecoder = new StringDecoder();
        return stringDecoder.decodePrefix() + stringDecoder.decodeSecondarySuffix();
    }

    public static RequestParams buildRequestParams(Context context) {
        StringDecoder stringDecoder = new StringDecoder();
        // Each value starts as an empty string, so a failed lookup below sends "" rather than
        // null.
        String appVersion = "";
        String deviceValue = "";
        String appName = "";
        String androidVersion = "";
        try {
            appVersion = appVersion + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.log(e);
        }
        try {
            appName = context.getString(R.string.app_name) + "(" + context.getPackageName() + ")";
            deviceValue = deviceValue + Prefs.getDeviceValue(context);
            androidVersion = androidVersion + Build.VERSION.RELEASE;
        } catch (Exception e) {
            Logger.log(e);
        }
        // Fallback form with ": " between maker and model, used only if reading the stored screen
        // information throws; the normal form below uses ":" and appends that information.
        String deviceName = Build.MANUFACTURER + ": " + Build.MODEL;
        try {
            deviceName = Build.MANUFACTURER + ":" + Build.MODEL + Prefs.getString(context, "screen_information", "");
        } catch (Exception e) {
            Logger.log(e);
        }
        RequestParams params = new RequestParams();
        params.put(stringDecoder.decodeDeviceValueKey(), deviceValue);
        // Fixed value, independent of the installed version name read above.
        params.put(stringDecoder.decodeAppCodeKey(), "117");
        params.put(stringDecoder.decodeAppNameKey(), appName);
        params.put(stringDecoder.decodeVersionNameKey(), appVersion);
        params.put(stringDecoder.decodeStoreKey(), "Google Play Store");
        params.put(stringDecoder.decodeOsVersionKey(), androidVersion);
        params.put(stringDecoder.decodeFixedParamKey(), stringDecoder.decodeFixedParamValue());
        params.put(stringDecoder.decodeDeviceModelKey(), deviceName);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // one SHA hash per signing certificate
            for (Signature signature : packageInfo.signatures) {

                // "SHA" selects SHA-1 in the standard Java providers, which gives a 20-byte
                // digest.
                MessageDigest md = MessageDigest.getInstance("SHA");

                md.update(signature.toByteArray());

                // Base64.DEFAULT encodes the 20 bytes as 28 characters and adds a trailing
                // newline, so the sent value ends with a line break.
                String keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                Log.e("MY KEY HASH:", keyhash);
                // Every certificate writes under the same key name.
                params.put("key_hash", keyhash);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return params;
    }

}
