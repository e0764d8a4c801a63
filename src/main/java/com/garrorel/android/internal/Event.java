/*
 * Holds one analytics event: a type, the creation time, an optional name and a parameter map. The
 * event can be written to and rebuilt from an Android Parcel. writeToParcel and the Parcel
 * constructor must read and write the fields in the same order: type ordinal, timestamp, name
 * flag, optional name, then the map.
 */
package com.garrorel.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

class Event implements Parcelable {
    /**
     * Rebuilds events from a Parcel through the Parcel constructor. newArray only allocates an
     * empty array.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {

        @Override
        public Event createFromParcel(Parcel source) {
            return readEvent(source);
        }

        @Override
        public Event[] newArray(int size) {
            return newEventArray(size);
        }

        public Event readEvent(Parcel source) {
            return new Event(source);
        }

        public Event[] newEventArray(int size) {
            return new Event[size];
        }
    };
    final EventType type;
    final long timestamp;
    final String name;
    final Map<String, Object> params;

    Event(EventType type, String name, Map<String, Object> params) {
        this.type = type;
        // The timestamp is set at construction, and a parcel round trip keeps the original value.
        timestamp = System.currentTimeMillis();
        this.name = name;
        this.params = params;
    }

    Event(Parcel in) {
        // The type is stored by ordinal, not by its code, so reordering the enum changes how
        // already written parcels are read.
        type = EventType.values()[in.readInt()];
        timestamp = in.readLong();
        if (in.readInt() == 0) {
            name = null;
        } else {
            name = in.readString();
        }
        // The map's values must be types a Parcel can write. They are read back with this class's
        // class loader.
        params = in.readHashMap(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeLong(timestamp);
        // A flag precedes the name so that null can be restored.
        if (name == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(name);
        }
        dest.writeMap(params);
    }

    /**
     * Each code is separate from its ordinal and has gaps. For example, UserData has ordinal 4 but
     * code 7.
     */
    enum EventType {
        Startup((byte) 1),
        Shutdown((byte) 2),
        Environment((byte) 3),
        Custom((byte) 4),
        UserData((byte) 7),
        Command((byte) 8),
        CustomStart((byte) 9),
        CustomStop((byte) 10),
        TagRequest((byte) 11),
        RegisterPush((byte) 12),
        OpenedPush((byte) 13),
        AdImpression((byte) 14),
        AdClick((byte) 15),
        AdStatus((byte) 16),
        AdClose((byte) 17),
        Feedback((byte) 18),
        DismissedPush((byte) 19),
        UnregisterPush((byte) 20);

        private final byte code;

        EventType(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }
}
