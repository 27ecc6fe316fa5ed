/*
 * Sync frame whose body is a twelve-byte header: a nine-byte protocol prefix, a big-endian
 * keep-alive and one flags byte. writeHeader packs signed, retained, level and sync type into the
 * flags byte. decodeHeader checks the prefix, unpacks the same fields and leaves the buffer
 * positioned just after the header. FrameDecoder builds a bare instance to parse, and resolve then
 * swaps it for a signed or unsigned payload frame that reads the remaining bytes from the shared
 * buffer.
 */
package com.alnolor.common.ZhuYunIT.payload;

import com.alnolor.common.mqtt.FrameException;

public class SyncFrame extends BaseFrame {

    private int keepAlive;

    private static final int DEFAULT_LEVEL = 4;

    boolean signed;

    public boolean retained;

    public int level;

    /**
     * Flags byte layout: bit 0 signed, bit 1 retained, bits 2 and 3 the level, bits 4 to 7 the
     * sync type code.
     */
    public static final byte RESERVED_FLAG = 1;
    public static final byte PRIMARY_FLAG = 1 << 0;
    public static final byte SECONDARY_FLAG = 1 << 1;
    public static final byte LEVEL_1_FLAG = 1 << 2;
    public static final byte LEVEL_2_FLAG = 1 << 3;
    public static final byte LEVEL_MASK = LEVEL_1_FLAG | LEVEL_2_FLAG;
    public static final int LEVEL_3_FLAG = LEVEL_1_FLAG | LEVEL_2_FLAG;
    SyncType syncType;

    /**
     * decodeHeader must match this prefix byte for byte; its nine bytes plus two keep-alive bytes
     * and one flags byte make the twelve-byte header.
     */
    private static final byte[] PROTOCOL_HEADER = { 0x00, 0x06, 0x4b, 0x61, 0x61,
            0x74, 0x63, 0x70, (byte) 0x01};

    public SyncFrame() {
        super();
        keepAlive = 0;
        signed = false;
        retained = false;
        syncType = SyncType.UNUSED;
        messageType = PacketType.ZYIOTSYNC;
    }

    protected SyncFrame(SyncFrame other) {
        super(other);
        keepAlive = other.keepAlive;
        signed = other.signed;
        retained = other.retained;
        level = other.level;
        syncType = other.syncType;
    }

    /**
     * Leaves keepAlive at zero and syncType UNUSED; payload subclasses set the type after this
     * runs.
     */
    public SyncFrame(boolean signed, boolean retained, int level) {
        this.keepAlive = 0;
        this.syncType = SyncType.UNUSED;
        this.messageType = PacketType.ZYIOTSYNC;
        this.signed = signed;
        this.retained = retained;
        this.level = level;
        // protocol header, keep-alive and flags
        this.remainingLength = 12;
    }

    private int getKeepAlive() {
        return keepAlive;
    }

    private void setLevel(int level) {
        this.level = level;
    }

    private void setRetained(boolean retained) {
        this.retained = retained;
    }

    private boolean isRetained() {
        return this.retained;
    }

    private boolean isSigned(){
        return this.signed;
    }

    private void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    private void setSyncType(SyncType syncType) {
        this.syncType = syncType;
    }

    private void setSigned(boolean signed){
        this.signed = signed;
    }

    private SyncType getSyncType() {
        return syncType;
    }

    private int getLevel() {
        return level;
    }

    protected final void writeHeader() {
        buffer.put( PROTOCOL_HEADER);

        // Keep-alive goes out high byte first, so 300 is written as 0x01 then 0x2C.
        byte msbKeepAlive = (byte) (keepAlive >> 8);
        buffer.put( msbKeepAlive);

        byte lsbKeepALive = (byte) (keepAlive & 0x00FF);
        buffer.put(lsbKeepALive);

        byte flags = signed ? PRIMARY_FLAG : 0;
        if(retained){
            flags |= SECONDARY_FLAG;
        }

        // Only levels 1 to 3 set bits; any other value writes none and decodes back as 0.
        int level = this.level;
        if(level == 1){
            flags |= LEVEL_1_FLAG;
        }else if(level == 2){
            flags |= LEVEL_2_FLAG;
        }else if(level == 3){
            flags |= (byte) LEVEL_3_FLAG;
        }

        // Example: signed, not retained, level 1, SYNC gives 0x01 | 0x04 | 0x10 = 0x15.
        flags = (byte) (flags | (byte) (syncType.code << 4));

        buffer.put( flags);
    }

    @Override
    protected void decodeBody() throws FrameException {
        decodeHeader();
    }

    protected final void decodeHeader() throws FrameException {
        for (int i = 0; i < PROTOCOL_HEADER.length; ++i) {
            if (PROTOCOL_HEADER[i] != buffer.get()) {
                throw new FrameException("ZYIOTtcp protocol version missmatch");
            }
        }

        // Both keep-alive bytes are masked with 0xFF before combining, so a byte at or above 0x80
        // is not sign-extended into the result.
        int msbKeepalive = buffer.get();
        int in = msbKeepalive & 0xFF;
        int lsbKeepalive = buffer.get();
        in = in << 8;
        in = in | lsbKeepalive & 0xFF;
        keepAlive = in;

        byte flags = buffer.get();

        int flagValue = flags & 0xFF;

        if ((flagValue & 1) != 0) {
            signed = true;
        } else {
            signed = false;
        }

        if ((flagValue & 2) != 0) {
            retained = true;
        } else {
            retained = false;
        }

        if (( flagValue & LEVEL_MASK) == LEVEL_1_FLAG) {
            level = 1;
        } else if (( flagValue & LEVEL_MASK ) == LEVEL_2_FLAG) {
            level = 2;
        } else if (( flagValue & LEVEL_MASK ) == LEVEL_3_FLAG) {
            level = 3;
        } else {
            level = 0;
        }

        // Any high-nibble value other than the SYNC code decodes as UNUSED, which resolve then
        // rejects.
        byte messageType = (byte) ((flags >> 4) & 0xF);

        if (messageType == SyncType.SYNC.code) {
            syncType = SyncType.SYNC;
        }else{
            syncType = SyncType.UNUSED;
        }
    }

    /**
     * Picks the signed or unsigned class by the decoded signed bit and builds it from this frame's
     * state; those constructors read the rest of the payload from the shared buffer.
     */
    public final BaseFrame resolve() throws FrameException {
        switch (syncType){
            case SYNC:
                if(signed){
                    return new SyncSignedFrame(this);
                }
                return new SyncUnsignedFrame(this);

            case UNUSED:
            default:
                throw new FrameException("ALNOLORSync Message type is incorrect");

        }
    }

    @Override
    protected void writeBody() {
        writeHeader();
    }


    @Override
    public final boolean hasDeferredPayload() {
        return false;
    }


}
