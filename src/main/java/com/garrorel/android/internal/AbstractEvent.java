/*
 * An Event that also carries a unique id. The id is parcelled after Event's own fields, so the
 * parcel constructor reads it in that same order. createEvent builds the follow-up event as a
 * plain Event.
 */
package com.garrorel.android.internal;

import android.os.Parcel;

import java.util.Map;

/**
 * An event that carries one more string, the unique id written as header field 102. A timed
 * event's start and stop share it.
 */
abstract class AbstractEvent extends Event {
    final String uniqueId;

    AbstractEvent(EventType type, String name, Map<String, Object> data, String uniqueId) {
        super(type, name, data);
        this.uniqueId = uniqueId;
    }

    /**
     * Reads Event's fields first, then the unique id, as writeToParcel writes them.
     */
    AbstractEvent(Parcel in) {
        super(in);
        uniqueId = in.readString();
    }

    /**
     * Builds the event that follows this one, with the given data. By default it has the same
     * type and name.
     */
    Event createEvent(Map<String, Object> data) {
        // The result is a plain Event, so the unique id is not carried over.
        return new Event(type, name, data);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(uniqueId);
    }
}
