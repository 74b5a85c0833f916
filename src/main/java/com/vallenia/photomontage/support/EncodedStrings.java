/*
 * Holds the character-code tables that StringDecoder turns into text; each code stands four above
 * the character it yields. Every table is a public, static, non-final array, so any code in the
 * process can read or overwrite its entries, and a change shows up in every later decode.
 */
package com.vallenia.photomontage.support;

public class EncodedStrings {

    /**
     * Shared start of both headers built by DeviceInfo; changing it changes both addresses.
     */
    public static byte[] encodedPrefix = new byte[]{
            108, 120, 120, 116, 62, 51, 51, 123, 123, 123, 50, 118, 105, 112, 101, 120,
            109, 115, 114, 119, 108, 109, 116, 119, 117, 121, 115, 120, 105, 50, 103, 115, 50, 109, 114, 51
    };

    /**
     * Joined after the prefix by buildPrimaryHeader, which getRequestUrl falls back to when no
     * override is stored.
     */
    public static byte[] encodedPrimarySuffix = new byte[]{
            107, 105, 120, 104, 105, 122, 109, 103, 105, 119
    };

    /**
     * Joined after the prefix by buildSecondaryHeader.
     */
    public static byte[] encodedSecondarySuffix = new byte[]{
            107, 105, 120, 103, 118, 101, 119, 108, 118, 105, 116, 115, 118, 120
    };

    public static byte[] encodedThirteenCharLabel = new byte[]{
            116, 115, 116, 121, 112, 101, 118, 99, 117, 121, 115, 120, 105
    };

    public static byte[] encodedPairedLabel = new byte[]{
            120, 101, 107, 99, 119, 105, 101, 118, 103, 108
    };

    /**
     * Decoded and sent under the key from encodedFixedParamKey in each request built by
     * buildRequestParams.
     */
    public static byte[] encodedFixedParamValue = new byte[]{
            123, 110, 115, 84, 105, 120, 84, 111, 102, 77, 53, 73, 89, 90, 77, 87, 122, 105, 86, 60, 61, 80, 83, 58,
            80, 57, 75, 71, 107, 58, 82, 120
    };

    public static byte[] encodedFixedParamKey = new byte[]{
            111, 105, 125
    };

    public static byte[] encodedAppCodeKey = new byte[]{
            101, 116, 116, 99, 109, 104
    };

    public static byte[] encodedAppNameKey = new byte[]{
            105, 93, 64, 91, 82, 44, 94, 38
    };


    /**
     * Holds the same nine codes as encodedDeviceValueKey, but as a separate array, so editing one
     * leaves the other unchanged.
     */
    public static byte[] encodedDeviceValueKeyCopy = new byte[]{
            104, 105, 122, 109, 103, 105, 99, 109, 104
    };


    public static byte[] encodedDeviceNameKey = new byte[]{
            104, 105, 122, 109, 103, 105, 99, 114, 101, 113, 105
    };


    public static byte[] encodedTenCharLabel = new byte[]{
            119, 120, 101, 103, 111, 120, 118, 101, 103, 105
    };


    public static byte[] encodedVersionNameKey = new byte[]{
            101, 116, 116, 99, 122, 105, 118, 119, 109, 115, 114
    };


    public static byte[] encodedOsKeyPrefix = new byte[]{
            115, 119
    };


    public static byte[] encodedThreeCharLabel = new byte[]{
            119, 104, 111
    };


    /**
     * Key under which buildRequestParams sends the store name.
     */
    public static byte[] encodedStoreKey = new byte[]{
            101, 116, 116, 99, 119, 120, 115, 118, 105
    };


    public static byte[] encodedDeviceValueKey = new byte[]{
            104, 105, 122, 109, 103, 105, 99, 109, 104
    };


    public static byte[] encodedOsVersionKey = new byte[]{
            115, 119, 99, 122, 105, 118, 119, 109, 115, 114
    };


    /**
     * Key for the maker and model text built in buildRequestParams.
     */
    public static byte[] encodedDeviceModelKey = new byte[]{
            104, 105, 122, 109, 103, 105, 99, 120, 125, 116, 105
    };


    public static byte[] encodedFourCharLabel = new byte[]{
            116, 101, 107, 105
    };

    public static byte[] encodedPairedLabelTail = new byte[]{
            119, 105, 101, 118, 103, 108
    };

    public static byte[] encodedFiveCharLabel = new byte[]{
            88, 115, 111, 105, 114
    };

    public static byte[] encodedSevenCharLabel = new byte[]{
            84, 101, 103, 111, 101, 107, 105
    };

    public static byte[] encodedSixCharLabel = new byte[]{
            72, 105, 122, 109, 103, 105
    };

    /**
     * Read only through decodeAlternateValue; it has 32 codes, the same length as
     * encodedFixedParamValue.
     */
    public static byte[] encodedAlternateValue = new byte[]{
            107, 69, 74, 83, 77, 58, 93, 123, 106, 69, 103, 115, 113, 125, 79, 78, 107, 111, 69, 73, 120, 108, 82, 111,
            119, 91, 76, 86, 54, 121, 109, 60
    };

}
