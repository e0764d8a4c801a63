/*
 * Holds the values a Command is built from. The single id given to the constructor fills both
 * pendingId and requestId. tags is the only field that stays mutable and is not set here.
 */
package com.garrorel.android.internal;

import android.os.Messenger;

import org.json.JSONObject;

import java.util.Collection;

/**
 * What a Command is built from: the server's json, the messenger through which it is completed,
 * the id it is pending under (also the id its responses are requested under) and the tags of the
 * request that fetched it, in request order.
 */
public class CommandData {
    public final JSONObject json;
    public final Messenger messenger;
    public final String pendingId;
    public final String requestId;
    public Collection<String> tags;

    public CommandData(JSONObject json, Messenger messenger, String id) {
        this.json = json;
        this.messenger = messenger;
        this.pendingId = id;
        this.requestId = id;
    }
}
