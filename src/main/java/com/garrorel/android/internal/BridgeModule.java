package com.garrorel.android.internal;

/**
 * Base of the native objects that an ad page reaches through the script bridge (see JsBridge).
 * It holds nothing: each module keeps its own state and names its own methods.
 */
abstract class BridgeModule {
}
