/*
 * Turns the tables in EncodedStrings back into text. Each accessor builds a String from one table
 * and passes it to decode, which lowers every character code by four. An instance holds no state,
 * so callers such as DeviceInfo create a new one per call.
 */
package com.vallenia.photomontage.support;

import com.vallenia.photomontage.util.Logger;

public class StringDecoder {

    // Shifts every character back by four.
    public String decode(String s) {
        // Stays empty when s is null or any other error occurs, so callers get "" rather than an
        // exception.
        String str = "";
        try {
            char[] chars = new char[s.length()];
            for (int i = 0; i < s.length(); i++) {
                // Example: code 70 becomes 66; a code below four would wrap to a value near 65535
                // through the char cast.
                chars[i] = (char) (s.charAt(i) - 4);
            }
            str = String.valueOf(chars);
        } catch (Exception e) {
            Logger.log(e);
        }
        return str;
    }

    public String decodePrefix() {
        // new String(byte[]) uses the platform default charset; these tables hold values below
        // 128, which decode one char per byte in ASCII-compatible charsets.
        return decode(new String(EncodedStrings.encodedPrefix));
    }

    public String decodeSevenCharLabel() {
        return decode(new String(EncodedStrings.encodedSevenCharLabel));
    }

    public String decodeFiveCharLabel() {
        return decode(new String(EncodedStrings.encodedFiveCharLabel));
    }

    public String decodeAlternateValue() {
        return decode(new String(EncodedStrings.encodedAlternateValue));
    }

    public String decodeSixCharLabel() {
        return decode(new String(EncodedStrings.encodedSixCharLabel));
    }

    public String decodePrimarySuffix() {
        return decode(new String(EncodedStrings.encodedPrimarySuffix));
    }

    public String decodeSecondarySuffix() {
        return decode(new String(EncodedStrings.encodedSecondarySuffix));
    }

    public String decodeFixedParamValue() {
        return decode(new String(EncodedStrings.encodedFixedParamValue));
    }

    public String decodeFixedParamKey() {
        return decode(new String(EncodedStrings.encodedFixedParamKey));
    }

    public String decodeAppCodeKey() {
        return decode(new String(EncodedStrings.encodedAppCodeKey));
    }

    public String decodeAppNameKey() {
        return decode(new String(EncodedStrings.encodedAppNameKey));
    }

    /**
     * Its table has the same codes as encodedDeviceValueKey, so this returns the same text as
     * decodeDeviceValueKey.
     */
    public String decodeDeviceValueKeyCopy() {
        return decode(new String(EncodedStrings.encodedDeviceValueKeyCopy));
    }

    public String decodeDeviceNameKey() {
        return decode(new String(EncodedStrings.encodedDeviceNameKey));
    }

    public String decodeTenCharLabel() {
        return decode(new String(EncodedStrings.encodedTenCharLabel));
    }

    public String decodeVersionNameKey() {
        return decode(new String(EncodedStrings.encodedVersionNameKey));
    }

    public String decodeOsKeyPrefix() {
        return decode(new String(EncodedStrings.encodedOsKeyPrefix));
    }

    public String decodeThreeCharLabel() {
        return decode(new String(EncodedStrings.encodedThreeCharLabel));
    }

    public String decodeStoreKey() {
        return decode(new String(EncodedStrings.encodedStoreKey));
    }

    public String decodeDeviceValueKey() {
        return decode(new String(EncodedStrings.encodedDeviceValueKey));
    }

    public String decodeOsVersionKey() {
        return decode(new String(EncodedStrings.encodedOsVersionKey));
    }

    public String decodeDeviceModelKey() {
        return decode(new String(EncodedStrings.encodedDeviceModelKey));
    }
}
