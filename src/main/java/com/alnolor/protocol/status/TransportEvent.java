/*
 * Models timestamped transport events that carry either a protocol Event with a sequence number
 * or, in the nested subclass, one transmit-data item. All state sits in public mutable fields, and
 * each accessor is private, so callers read and write the fields directly.
 */
package com.alnolor.protocol.status;

import com.alnolor.common.endpoint.gen.Event;
import com.alnolor.common.endpoint.gen.EventSyncRequest;
import com.alnolor.common.endpoint.gen.TransmitDataInfo;

public class TransportEvent {
    public long timestamp;

    /**
     * Stays null for transmit-data events, because their constructor sets only the timestamp and
     * the data.
     */
    public Event event;

    /**
     * Defaults to 0 unless the three-argument constructor sets it.
     */
    public int sequence;

    /**
     * Reuses the parent's timestamp field; its own event and sequence keep their defaults, null
     * and 0.
     */
    public static final class TransportEventTransmitData extends TransportEvent {
        public TransmitDataInfo.ZYTransmitDataItem data;

        public TransportEventTransmitData(long newTimestamp, TransmitDataInfo.ZYTransmitDataItem newData) {
            this.data = newData;
            this.timestamp = newTimestamp;
        }

        private TransmitDataInfo.ZYTransmitDataItem getData() {
            return data;
        }

        private void setData(TransmitDataInfo.ZYTransmitDataItem data) {
            this.data = data;
        }

        @Override
        public final String toString() {
            return "TransportEventTransmitData [timestamp=" + timestamp + ", data=" + data + "]";
        }
    }

    public TransportEvent() {
    }

    public TransportEvent(long timestamp, Event event, int sequence) {
        this.timestamp = timestamp;
        this.event = event;
        this.sequence = sequence;
    }

    private long getTimestamp() {
        return timestamp;
    }

    private int getSequence() {
        return sequence;
    }


    private void setEvent(Event event) {
        this.event = event;
    }

    private Event getEvent() {
        return event;
    }

    private void setSequence(int sequence) {
        this.sequence = sequence;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Leaves out the sequence, so two events that differ only in sequence print the same.
        return "TransportEvent [timestamp=" + timestamp + ", event=" + event + "]";
    }

    /**
     * Declared as an inner, non-static class, so creating one needs an enclosing TransportEvent
     * instance, for example outer.new TransportSyncRequest().
     */
    public final class TransportSyncRequest extends EventSyncRequest {
        public int value;

        private void setValue(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

    }
}
