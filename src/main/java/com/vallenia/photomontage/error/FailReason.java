/*
 * Pairs an error category from ErrorType with the Throwable behind it. Both are final and fixed at
 * construction.
 */
package com.vallenia.photomontage.error;

public class FailReason {

    private final ErrorType errorType;
    private final Throwable cause;

    public FailReason(ErrorType errorType, Throwable cause) {
        this.errorType = errorType;
        this.cause = cause;
    }

    public enum ErrorType {
        IO_ERROR,


        DECODING_ERROR,

        NETWORK_DENIED,

        OUT_OF_MEMORY,

        UNKNOWN
    }
}
