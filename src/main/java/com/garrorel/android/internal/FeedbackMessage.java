/*
 * Holds one immutable message of a feedback thread: its timestamp, direction, text, delivery
 * status and an optional server id. Equality uses the server ids when both messages have one and
 * falls back to timestamps otherwise. Ordering always uses timestamps, and toString yields the
 * text.
 */
package com.garrorel.android.internal;

import java.util.Date;

final class FeedbackMessage implements Comparable {
    public enum DeliveryStatus {
        DeliveryPending,  // not yet delivered to server
        Delivered,        // received by server
        FromPush,         // received through push
        FromServer,       // received from server
        DeliveryError     // delivery failed
    }

    public final Date timestamp;
    public final boolean isReply;
    public final String text;
    public final DeliveryStatus status;

    private final String serverId;

    @Override
    public int compareTo(Object object) {
        // Throws ClassCastException when given anything that is not a FeedbackMessage.
        return compareByTimestamp((FeedbackMessage)object);
    }

    FeedbackMessage(Date timestamp, boolean isReply, String text, DeliveryStatus status, String serverId) {
        this.timestamp = timestamp;
        this.isReply = isReply;
        this.text = text;
        this.status = status;
        this.serverId = serverId;
    }

    @Override
    public boolean equals(Object object) {
        boolean result;
        if (this == object) {
            result = true;
        } else if (!(object instanceof FeedbackMessage)) {
            result = false;
        } else {
            FeedbackMessage other = (FeedbackMessage)object;
            // Example: two messages with server id "42" are equal even with different timestamps;
            // if either id is null, equal timestamps decide.
            if (serverId != null && other.serverId != null) {
                result = serverId.equals(other.serverId);
            } else {
                result = timestamp.equals(other.timestamp);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Equal messages share a timestamp, whether or not both have a server id.
        return timestamp.hashCode();
    }

    public int compareByTimestamp(FeedbackMessage other) {
        return timestamp.compareTo(other.timestamp);
    }

    @Override
    public String toString() {
        return text;
    }
}
