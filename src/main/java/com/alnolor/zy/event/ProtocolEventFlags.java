/*
 * Packs and unpacks an event's flag word: read, read error, a two-bit quality-of-service level,
 * response and no-authority. The boolean and byte constructors compute rawValue from the fields.
 * The int constructor and reparse derive the fields from rawValue instead. equals compares both
 * the fields and rawValue, and compareTo uses toString and rawValue.
 */
package com.alnolor.zy.event;

/**
 * 事件标志位: 位0 read, 位1 readError, 位2-3 qos, 位4 response, 位5 noAuthority
 */
public final class ProtocolEventFlags implements Comparable {

    boolean read;
    boolean readError;
    byte qos;
    private boolean noAuthority;
    boolean response;
    int rawValue;

    public ProtocolEventFlags(boolean e_read, ZYEventQOSType e_qos, boolean e_response) {
        // A null level packs as 0. Otherwise the enum ordinal is used, so INVALID becomes 3.
        this(e_read, e_qos == null ? 0 : (byte) e_qos.ordinal(), e_response);
    }

    public ProtocolEventFlags(boolean e_read, byte e_qos, boolean e_response) {
        read = e_read;
        readError = false;
        qos = e_qos;
        response = e_response;
        noAuthority = false;

        // readError is not packed here, so bit 1 stays 0. Example: read, qos 2 and response give 1
        // + 8 + 0 + 16 = 25, while qos 1 sets bit 2 (4) instead. Only qos 0 to 3 fits; qos 4 would
        // add 16, the response bit.
        this.rawValue =
                ((read ? 1 : 0) << 0) +
                        (qos >> 1 << 3) + ((qos & 0x1) << 2) +
                        ((response ? 1 : 0) << 4) +
                        ((noAuthority ? 1 : 0) << 5);
    }

    public ProtocolEventFlags(int flags) {

        this.rawValue = flags;
        byte bits[] = ZYEventFamily.intToBits(flags);

        // Each flag sits at index 31 minus its packed bit position, so read (bit 0) is bits[31]
        // and response (bit 4) is bits[27]. qos is rebuilt from bits[29] as the low bit and
        // bits[28] as the high bit.
        read = bits[31] == 1;
        readError = bits[30] == 1;
        qos = (byte) ((bits[29] << 0) + (bits[28] << 1));

        response = bits[27] == 1;
        noAuthority = bits[26] == 1;
    }

    private boolean isResponse() {
        return response;
    }

    private boolean isRead() {
        return read;
    }

    private boolean hasNoAuthority() {
        return noAuthority;
    }

    private ZYEventQOSType getQos() {
        ZYEventQOSType[] values = ZYEventQOSType.values();
        // Values below the enum size map by ordinal, and anything at or above it becomes INVALID.
        return qos < values.length ? values[qos] : ZYEventQOSType.INVALID;

    }

    private byte getQosByte() {
        return qos;
    }


    private int getRawValue() {
        return rawValue;

    }


    private int reparse() {
        int flags = rawValue;
        byte bits[] = ZYEventFamily.intToBits(flags);

        read = bits[31] == 1;
        readError = bits[30] == 1;
        qos = (byte) ((bits[29] << 0) + (bits[28] << 1));

        response = bits[27] == 1;
        noAuthority = bits[26] == 1;

        return flags;
    }

    /**
     * Unlike the constructors, this also packs readError into bit 1. It sets only rawValue, so
     * reparse must run afterwards for the fields to follow.
     */
    private int packFlags(boolean read, boolean readError, short qos, boolean response, boolean noAuthority) {

        this.rawValue =
                ((read ? 1 : 0) << 0) +
                        ((readError ? 1 : 0) << 1) +
                        (qos >> 1 << 3) + ((qos & 0x1) << 2) +
                        ((response ? 1 : 0) << 4) +
                        ((noAuthority ? 1 : 0) << 5);
        return this.rawValue;
    }

    private boolean isReadError() {
        return this.readError;
    }

    private int compareFlags(ProtocolEventFlags otherFlags) {
        if (otherFlags == null) return -1;
        String otherDesc = otherFlags.toString();
        String thisDesc = toString();
        if (otherDesc.equals(thisDesc)) return 0;
        return otherFlags.rawValue - this.rawValue;

    }

    /**
     * Returns 0 for equal descriptions. Otherwise it returns the other's rawValue minus this
     * one's, so higher rawValue sorts first: this at 1 against another at 25 gives 24.
     */
    @Override
    public int compareTo(Object o) {
        ProtocolEventFlags otherFlags = (ProtocolEventFlags) o;
        if (otherFlags == null) return -1;
        String otherDesc = otherFlags.toString();
        String thisDesc = toString();
        if (otherDesc.equals(thisDesc)) return 0;
        return otherFlags.rawValue - this.rawValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProtocolEventFlags)) return false;
        ProtocolEventFlags that = (ProtocolEventFlags) o;
        return read == that.read &&
                readError == that.readError &&
                qos == that.qos &&
                response == that.response &&
                noAuthority == that.noAuthority && rawValue == that.rawValue;
    }

    @Override
    public String toString() {
        return "ProtocolWithEventFlagInfo:" + rawValue + "{" +
                "isRead0=" + read +
                ", isReadError1=" + readError +
                ", qos2_3=" + qos +
                ", isResponse4=" + response +
                ", noAuthority5=" + noAuthority +
                '}';
    }

}
