package com.garrorel.android;

/**
 * Enum for ad errors
 */
public enum AdError {
    Success(0),
    ServerFailure(1),
    LoadingThrottled(2),
    InventoryUnavailable(3),
    ConfigurationError(4),
    /**
     * Codes from 257 up sit above the low-numbered load errors, so the two groups cannot collide.
     */
    BannerVisibleWithoutContent(256 + 1),
    AdUnloaded(256 + 2),
    Unknown(65535);

    private final int errorCode;

    private AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns the error code.
     * @return Error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Static helper to get an error object from an error code
     * @param code Error code
     * @return AdError, or Unknown if no error has this code
     */
    public static AdError fromCode(int code) {
        // Linear scan over all values; any code not listed, including negative ones, gives
        // Unknown.
        for (AdError e : AdError.values()) {
            if (e.errorCode == code) {
                return e;
            }
        }
        return Unknown;
    }
}
