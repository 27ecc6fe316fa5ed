/*
 * Splits a byte array into 16-byte chunks and wraps each one in a 20-byte packet. The packet holds
 * a 2-byte little-endian index, the payload, 0xFF filler and a CRC in its last two bytes. Call
 * setData first, which resets all state. Then call nextPacket while hasMoreChunks is true,
 * advancing currentIndex from -1, and finish with buildEndPacket, which carries the next index
 * after the last chunk. updateProgress turns the next index into a percentage.
 */
package app.ble.util;

public class PacketChunker {
    public final int chunkSize = 16;
    private final String TAG = this.getClass().getSimpleName();

    private byte[] data;
    private int currentIndex = -1;
    private int progress;
    private int chunkCount;

    public int getProgress() {
        return progress;
    }

    public boolean updateProgress() {
        // For example, with 3 chunks and one packet sent: floor(1 / 3.0 * 100) = 33. The method
        // returns true only when the percentage changes.
        int current = (int) Math.floor(getNextIndex() / (float) chunkCount * 100);
        if (current == progress) return false;
        progress = current;
        return true;
    }

    public boolean isLastChunk() {
        return currentIndex + 1 == chunkCount;
    }

    public void setData(byte[] cmd){
        reset();
        this.data = cmd;
        int length = cmd.length;
        // Rounds up: 40 bytes give 40 / 16 + 1 = 3 chunks, and 32 bytes give 2. An empty array
        // gives 0 chunks, so hasMoreChunks is false.
        if (length % chunkSize == 0) {
            chunkCount = length / chunkSize;
        } else {
            chunkCount = (int) Math.floor(length / chunkSize + 1);
        }

    }

    public int getChunkCount() {
        return chunkCount;
    }

    public int getNextIndex() {
        return currentIndex + 1;
    }

    public boolean hasMoreChunks() {
        return chunkCount > 0 && currentIndex + 1 < chunkCount;
    }

    public void reset() {
        currentIndex = -1;
        progress = 0;
        chunkCount = 0;
        data = null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public byte[] nextPacket() {
        int index = getNextIndex();
        byte[] pkt = buildPacket(index);
        currentIndex = index;
        return pkt;
    }

    public byte[] buildPacket(int index) {
        int length = data.length;
        // Only the last chunk is shorter. For 40 bytes, index 2 carries 40 - 32 = 8 bytes, and
        // data of 16 bytes or fewer goes out whole in one packet.
        if (length > chunkSize) {
            if (index + 1 == chunkCount) {
                length = length - index * chunkSize;
            } else {
                length = chunkSize;
            }
        }
        length += 4;
        byte[] pkt = new byte[20];
        for (int i = 0; i < 20; i++) {
            pkt[i] = (byte) 0xff;
        }
        // The payload goes at bytes 2..17 and leaves 18 and 19 for the CRC; unused payload bytes
        // keep their 0xFF filler.
        System.arraycopy(data, index * chunkSize, pkt, 2, length - 4);
        writeIndex(pkt, index);
        writeCrc(pkt, computeCrc(pkt));
        ByteDump.dump(pkt,false);
        return pkt;
    }

    /**
     * The end packet is 16 bytes, all filler apart from the index and the CRC, which covers its
     * first 14 bytes.
     */
    public byte[] buildEndPacket() {
        byte[] pkt = new byte[16];
        for (int i = 0; i < 16; i++) {
            pkt[i] = (byte) 0xff;
        }
        writeIndex(pkt, getNextIndex());
        writeCrc(pkt, computeCrc(pkt));
        ByteDump.dump(pkt,false);
        return pkt;
    }

    public void writeIndex(byte[] pkt, int index) {
        pkt[0] = (byte) (index & 0xFF);
        pkt[1] = (byte) ((index >> 8) & 0xFF);
    }

    public void writeCrc(byte[] pkt, int crc) {
        pkt[pkt.length - 2] = (byte) (crc & 0xFF);
        pkt[pkt.length - 1] = (byte) ((crc >> 8) & 0xFF);
    }


    // CRC-16 (reflected polynomial 0xA001, initial value 0xFFFF) over all bytes except the last two
    public int computeCrc(byte[] data) {
        int crc = 0xFFFF;
        int limit = data.length - 2;
        short[] table = {
                0x0000, (short) 0xA001
        };
        for (int i = 0; i < limit; i++) {
            int v0 = data[i] & 0xFF;
            for (int v = 0; v < 8; v++, v0 >>= 1) {
                // Each bit shifts crc right and XORs 0xA001 in only when the low bits of the data
                // byte and crc differ; the two-entry table chooses 0 or the polynomial.
                crc = (crc >> 1) ^ (0xFFFF & table[(v0 ^ crc) & 0x01]);
            }
        }
        return crc;
    }
}
