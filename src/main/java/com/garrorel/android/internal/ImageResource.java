/*
 * Keeps the bubble image as a Base64 string in code and turns it into PNG bytes only when first
 * asked for.
 */
package com.garrorel.android.internal;

import android.util.Base64;

/**
 * The message bubble: a compiled nine-patch PNG (40x40 solid white, authored at 480 dpi) whose
 * "npTc" chunk stretches the middle 4 pixels each way and pads the content 12 pixels on each side.
 * The bubble colours come from the tint.
 */
final class ImageResource {
    private static byte[] imageBytes;

    /**
     * Decoded once and cached; every caller gets the same array.
     */
    public static synchronized byte[] getImageBytes() {
        // The synchronized method makes the null check and the decode one step, so two first
        // callers cannot both decode; a caller that writes into the returned array changes it for
        // everyone.
        if (imageBytes != null) {
            return imageBytes;
        }
        imageBytes = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAAVG5wVGMAAgIJIAAAACgAAAAAAAAMAAAADAAAAAwAAAAMMAAAAAAAABIAAAAWAAAAEgAAABYAAAABAAAAAQAAAAEAAAABAAAAAQAAAAEAAAABAAAAAQAAAAE4R7auAAAANElEQVR42u3OMQ0AAAwDoPo33apYsgMUkD4XQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUHBGwMAnOhpy2FrwgAAAABJRU5ErkJggg==", Base64.DEFAULT);

        return imageBytes;
    }
}
