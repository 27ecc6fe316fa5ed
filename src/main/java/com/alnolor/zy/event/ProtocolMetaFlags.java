/*
 * Packs a protocol message's flags into one int: sync-response needed, app as source, child
 * device, a reserved bit, and a two-bit target-type code. A raw int is decoded through
 * ZYEventFamily.intToBits, reading array indices 31 down to 26. The flag-based constructor encodes
 * the six fields into the low six bits through computeValue. Equality compares every decoded field
 * and the raw value, and ordering is by raw value.
 */
package com.alnolor.zy.event;

/**
 * 协议的元数据标志位，打包存放在一个 int 值中。
 */
public final class ProtocolMetaFlags implements Comparable {
    /*
    * 下面的 bit 序号是 ZYEventFamily.intToBits 返回数组中的下标
    *
    * 设备是否需要对该事件进行response
    * //bit=31 needSyncResponse: //是否需要同步。值为1时，设备或App需要回复对事件的同步应答
    *
    * 方向是APP 或是 Dev
    * //bit=30 sourceIsApp: //方向，是对端发来的？还是，app发的
    *
    * //bit=29 isChildDev
    *
    * //bit=28 ignoreBit: //待定义
    *
    * 该类数据发给谁
    * //bit=27 targetDeviceLow: ZYEventWithTargetType===targetTypeCode
    * //bit=26 targetDeviceHigh: ZYEventWithTargetType===targetTypeCode
    */
    private byte targetTypeCode;
    /**
     * These fields are package-private and are written only by the constructors, so the decoded
     * flags stay in step with value after construction.
     */
    boolean needSyncResponse;
    boolean sourceIsApp;
    boolean isChildDev;
    boolean ignoreBit;
    /**
     * The raw packed int, either as passed in or as computed from the flags.
     */
    int value;

    public ProtocolMetaFlags(int value) {
        this.value = value;
        reloadFlags();
    }

    protected ProtocolMetaFlags(boolean needSyncResponse, boolean sourceIsApp, boolean isChildDev, ZYEventWithTargetType targetDeviceZytype) {
        this.needSyncResponse = needSyncResponse;
        this.sourceIsApp = sourceIsApp;
        this.isChildDev = isChildDev;
        // The reserved bit is set to true here whatever the caller passes.
        this.ignoreBit = true;
        // A null target gives code 0; otherwise the enum ordinal is narrowed to a byte.
        this.targetTypeCode = (byte) (null == targetDeviceZytype ? 0 : targetDeviceZytype.ordinal());

        // Example: needSyncResponse true, sourceIsApp false, isChildDev true, ignoreBit true,
        // target code 2 gives 1 + 0 + 4 + 8 + (0 << 4) + (1 << 5) = 45.
        this.value = computeValue(needSyncResponse, sourceIsApp, isChildDev, ignoreBit, targetTypeCode);
    }

    /*
    * 根据 value 重新解析各标志位
    */
    private int reloadFlags() {
        int tmpV = value;
        byte[] metaFlagsBuf = ZYEventFamily.intToBits(tmpV);
        // Each array entry is compared with 1, so any other entry value reads as false.
        this.needSyncResponse = (metaFlagsBuf[31] == 1);
        this.sourceIsApp = (metaFlagsBuf[30] == 1);
        this.isChildDev = (metaFlagsBuf[29] == 1);
        this.ignoreBit = (metaFlagsBuf[28] == 1);
        // Index 27 is the low bit and index 26 the high bit, so entries 1 and 1 give code 3, and 0
        // and 1 give code 2.
        this.targetTypeCode = (byte) ((metaFlagsBuf[27] << 0) + (metaFlagsBuf[26] << 1));
        return tmpV;
    }

    private static int computeValue(boolean needSyncResponse, boolean sourceIsApp, boolean isChildDev, boolean ignoreBit, short targetTypeCode){
        // Bit 0 holds the sync flag, bit 1 the source, bit 2 the child-device flag and bit 3 the
        // reserved bit. Bits 4 and 5 hold the low and high halves of the target code.
        return ((needSyncResponse ? 1 : 0) << 0)
                + ((sourceIsApp ? 1 : 0) << 1)
                + ((isChildDev ? 1 : 0) << 2)
                + ((ignoreBit ? 1 : 0) << 3)
                + (((targetTypeCode & 0x1) << 4)/*first low bit*/ + ((targetTypeCode >> 1) << 5)/*second high bit*/);
    }

    /**
     * @return value
     */
    private int getValue() {
        return value;
    }

    private boolean isNeedSyncResponse() {
        return needSyncResponse;
    }

    private boolean isSourceIsApp() {
        return sourceIsApp;
    }

    private boolean isChildDev() {
        return isChildDev;
    }

    private byte getTargetTypeCode() {
        return targetTypeCode;
    }

    private ZYEventWithTargetType getTargetType() {
        ZYEventWithTargetType[] typeArray = ZYEventWithTargetType.values();
        // Any code at or above the number of enum constants maps to INVALID rather than indexing
        // out of range.
        return this.targetTypeCode < typeArray.length ? typeArray[this.targetTypeCode]
                : ZYEventWithTargetType.INVALID;
    }

    private boolean isIgnoreBit() {
        return ignoreBit;
    }

    @Override
    public final String toString() {
        return "ProtocolWithMetaFlagInfo:" + value + "{" +
                "needSyncResponse0=" + needSyncResponse +
                ", sourceIsAPP1=" + sourceIsApp +
                ", isChildDev2=" + isChildDev +
                ", ignoreBit0V3=" + ignoreBit +
                ", targetIsDev4_5=" + targetTypeCode +
                '}';
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test also returns false for null.
        if (false == (o instanceof ProtocolMetaFlags)) return false;

        ProtocolMetaFlags that = (ProtocolMetaFlags) o;

        return needSyncResponse == that.needSyncResponse &&
                sourceIsApp == that.sourceIsApp &&
                isChildDev == that.isChildDev &&
                ignoreBit == that.ignoreBit &&
                targetTypeCode == that.targetTypeCode && value == that.value;
    }

    private int compareWith(ProtocolMetaFlags o) {
        if (o == null) return -1;
        // The string includes value and every decoded field, so objects that print the same
        // compare as 0.
        if (o.toString().equals(this.toString())) return 0;

        // Otherwise the result is the other value minus this one; for example, this.value 3
        // against o.value 10 gives 7.
        return o.value - this.value;
    }

    @Override
    public final int compareTo(Object o) {
        // An argument of another type throws ClassCastException; null passes the cast and yields
        // -1.
        return compareWith((ProtocolMetaFlags) o);
    }
}
