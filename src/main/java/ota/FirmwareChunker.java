/*
 * Splits a firmware image into 20-byte packets: a 2-byte little-endian chunk index, then up to 16
 * payload bytes, then a 2-byte CRC-16 at the end, with unused bytes left at 0xFF. setFirmware must
 * be called first, because it resets the state and fixes the chunk count. nextPacket then hands
 * out the chunks in order by advancing currentIndex, and hasMoreChunks, isComplete and
 * progressChanged all read that cursor.
 */
package ota;

import app.ble.util.ByteDump;

/**
 * 处理升级包
 */
public class FirmwareChunker {
    private static final int MAX_PAYLOAD_BYTES = 16;
    /**
     * The header is the two index bytes in front plus the two CRC bytes at the end, so 16 + 4
     * exactly fills PACKET_SIZE.
     */
    private static final int HEADER_BYTES = 4;
    private static final int PACKET_SIZE = 20;
    /**
     * -1 means no chunk has been handed out yet, so the next index is 0.
     */
    private int currentIndex = -1;
    private int totalChunks;
    private int progress;
    private byte[] firmware;

    public int getProgress() {
        return progress;
    }

    public boolean isComplete() {
        return currentIndex + 1 == totalChunks;
    }

    public void setFirmware(byte[] firmwareBinary) {
        reset();
        this.firmware = firmwareBinary;
        int byteCount = firmwareBinary.length;
        if (byteCount % MAX_PAYLOAD_BYTES == 0) {
            totalChunks = byteCount / MAX_PAYLOAD_BYTES;
        } else {
            // Rounds up for a partial last chunk: 40 bytes gives 40 / 16 = 2, plus 1, so 3 chunks.
            // An empty image gives 0 chunks.
            totalChunks = (int) Math.floor((byteCount / MAX_PAYLOAD_BYTES) + 1);
        }
    }

    public boolean hasMoreChunks() {
        return totalChunks > 0 && (currentIndex + 1) < totalChunks;
    }

    public int getNextIndex() {
        return currentIndex + 1;
    }

    public boolean progressChanged() {
        // Floored percentage of chunks already taken. With 3 chunks and next index 1, 1/3 * 100
        // gives 33.
        int newProgress = (int) Math.floor(((float) getNextIndex() / totalChunks) * 100f);
        if (newProgress == progress) {
            return false;
        } else {
            progress = newProgress;
            return true;
        }
    }

    public void reset() {
        progress = 0;
        totalChunks = 0;
        currentIndex = -1;
        firmware = null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public byte[] nextPacket() {
        int nextIdx = getNextIndex();
        byte[] payload = buildChunk(nextIdx);
        // The cursor moves only after the chunk is built, so a throwing buildChunk leaves it
        // unchanged.
        currentIndex = nextIdx;
        return payload;
    }

    public byte[] buildChunk(int chunkNumber) {
        int len = firmware.length;
        if (len > MAX_PAYLOAD_BYTES) {
            int tail = chunkNumber + 1;
            if (tail == totalChunks) {
                // Only the last chunk carries the remainder: with a 40-byte image, chunk 2 gets 40
                // - 32 = 8 bytes. An image of 16 bytes or less is sent whole in one chunk.
                len = len - chunkNumber * MAX_PAYLOAD_BYTES;
            } else {
                len = MAX_PAYLOAD_BYTES;
            }
        }
        len += HEADER_BYTES;
        byte[] packet = new byte[PACKET_SIZE];
        for (int i = 0; i < PACKET_SIZE; i++) {
            packet[i] = (byte) 0xFF;
        }

        // The payload starts after the two index bytes, and in a short last chunk the bytes up to
        // the CRC stay 0xFF. The CRC is computed after the index is written because it covers
        // bytes 0 to 17.
        System.arraycopy(firmware, chunkNumber * MAX_PAYLOAD_BYTES, packet, 2, len - HEADER_BYTES);
        writeIndex(packet, chunkNumber);
        int checksum = computeCrc16(packet);
        writeCrc(packet, checksum);
        ByteDump.process(packet, true);
        return packet;
    }

    /**
     * Builds a 16-byte packet filled with 0xFF that carries the next index and a CRC.
     */
    public byte[] buildFinalPacket() {
        byte[] data = new byte[MAX_PAYLOAD_BYTES];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) 0xFF;
        }
        // The index goes in bytes 0 and 1 and the CRC in bytes 14 and 15, so the CRC covers the
        // first 14 bytes.
        writeIndex(data, getNextIndex());
        int checksum = computeCrc16(data);
        writeCrc(data, checksum);
        ByteDump.process(data, true);
        return data;
    }

    public void writeIndex(byte[] buffer, int index) {
        buffer[0] = (byte) (index & 0xFF);
        // Little-endian; only the low 16 bits of the index are kept.
        buffer[1] = (byte) ((index >> 8) & 0xFF);
    }

    public void writeCrc(byte[] buffer, int checksum) {
        // The CRC always fills the last two bytes, low byte first, whatever the buffer length.
        int offset = buffer.length - 2;
        buffer[offset] = (byte) (checksum & 0xFF);
        buffer[offset + 1] = (byte) ((checksum >> 8) & 0xFF);
    }

    public int computeCrc16(byte[] packet) {
        // The last two bytes are skipped because writeCrc stores the result there.
        int length = packet.length - 2;
        short[] table = new short[]{
                (short) 0x0000, (short) 0xa001
        };

        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            int value = packet[i];
            for (int j = 0; j < 8; j++) {
                int lsb = (crc ^ value) & 0x01;
                // Reflected CRC-16 with polynomial 0xA001, starting from 0xFFFF and taking each
                // byte's bits from the low bit up. The mask undoes the sign extension of the
                // negative short 0xa001.
                crc = ((int) table[lsb] & 0xFFFF) ^ (crc >> 1);
                value >>= 1;
            }
        }
        return crc;
    }
}
