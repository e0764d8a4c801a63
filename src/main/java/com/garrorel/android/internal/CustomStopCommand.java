/*
 * A parcelable event of type CustomStop. It is built either from a name, a data map and a unique
 * id, or read back from a Parcel through CREATOR. AbstractEvent does all the field reading and
 * writing.
 */
package com.garrorel.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

class CustomStopCommand extends AbstractEvent {

    /**
     * Android looks up this static CREATOR field by reflection when unparcelling, so nothing here
     * references it directly.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<CustomStopCommand> CREATOR =
            new Parcelable.Creator<CustomStopCommand>() {
                @Override
                public CustomStopCommand createFromParcel(Parcel parcel) {
                    return new CustomStopCommand(parcel);
                }

                @Override
                public CustomStopCommand[] newArray(int size) {
                    return new CustomStopCommand[size];
                }
            };

    CustomStopCommand(String name, Map<String, Object> data, String uniqueId) {
        super(Event.EventType.CustomStop, name, data, uniqueId);
    }

    CustomStopCommand(Parcel in) {
        super(in);
    }
}
