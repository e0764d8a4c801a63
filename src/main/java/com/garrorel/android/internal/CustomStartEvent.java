/*
 * Represents an event of type CustomStart that gets a fresh unique id when created in code, or is
 * rebuilt from a Parcel through CREATOR. createEvent then turns it into its paired stop command.
 */
package com.garrorel.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.Event.EventType;

import java.util.Map;
import java.util.UUID;

public final class CustomStartEvent extends AbstractEvent {
    CustomStartEvent(String name, Map<String, Object> metaData) {
        // A new random UUID for each instance, so two starts that share a name still get different
        // ids.
        super(EventType.CustomStart, name, metaData, UUID.randomUUID().toString());
    }
    
    /**
     * Only CREATOR below calls this, to restore an instance from a Parcel.
     */
    private CustomStartEvent(Parcel in) {
        super(in);
    }
    
    @Override
    Event createEvent(Map<String, Object> metaData) {
        // The stop event keeps this event's name and uniqueId, so both carry the same
        // identifiers.
        return new CustomStopCommand(name, metaData, uniqueId);
    }
    
    public static final Parcelable.Creator<CustomStartEvent> CREATOR = new Creator<CustomStartEvent>() {
        @Override
        public CustomStartEvent createFromParcel(Parcel source) {
            return new CustomStartEvent(source);
        }

        @Override
        public CustomStartEvent[] newArray(int size) {
            return new CustomStartEvent[size];
        }
    };
}
