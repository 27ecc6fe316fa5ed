/*
 * Splits incoming byte chunks into frames and hands each finished one to registered listeners.
 * decode takes the frame type from the high nibble of a frame's first byte, builds an empty frame
 * for it and feeds the following bytes to consume. A frame still incomplete when a chunk ends
 * stays in currentFrame, so the next call continues it without reading another type byte.
 * Completed frames are resolved, passed to listeners and cleared.
 */
package com.alnolor.common.mqtt;

import com.alnolor.common.ZhuYunIT.payload.BaseFrame;
import com.alnolor.common.ZhuYunIT.payload.ConnackPacket;
import com.alnolor.common.ZhuYunIT.payload.DisconnectPacket;
import com.alnolor.common.ZhuYunIT.payload.PacketType;
import com.alnolor.common.ZhuYunIT.payload.PingReqFrame;
import com.alnolor.common.ZhuYunIT.payload.PingRespFrame;
import com.alnolor.common.ZhuYunIT.payload.SyncFrame;
import com.alnolor.common.ZhuYunIT.payload.TransmitFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameDecoder {
    public static final Logger LOG = LoggerFactory.getLogger(FrameDecoder.class);

    public BaseFrame currentFrame;

    /**
     * Returns the index just past the last byte taken; an empty array skips the loop and returns
     * 0.
     */
    public int decode(byte[] buf) throws FrameException {
        if(buf != null && buf.length < 100){
            LOG.trace("Received Buffer Data:{}", Arrays.toString(buf));
        }

        int origin = 0;
        int processed = origin;
        while (buf.length > origin) {
            if(currentFrame == null) {
                if ((buf.length - origin) <= 0){
                    break;
                }

                // Only the high nibble selects the frame, and low flag bits, such as the one
                // TransmitFrame sets, are dropped; first byte 0x31 gives id 3.
                int messageTypeNo = (buf[origin] & 0xFF);

                byte messageTypeId = (byte)(messageTypeNo  >> 4);

                currentFrame = createFrame(messageTypeId);

                LOG.trace("Decoding buf Length:{}, originBufDataInt:{}, originBufDataByte:{}, messageTypeNo:{}, messageTypeId:{}, remain ByteBuf:{}",
                        buf.length, buf[origin], messageTypeNo, messageTypeId, origin !=0 ? Arrays.toString(Arrays.copyOfRange(buf, origin, buf.length)) : "");

                // Skips the type byte so consume starts at the length bytes.
                processed = origin + 1;
            }

            processed = processed + currentFrame.consume(buf, processed);
            LOG.trace(" currentFrame consumed length={} bufferLength={} complete={}", buf.length, processed, currentFrame.isComplete());

            if(currentFrame.isComplete()) {
                // Listeners receive the resolved frame, which may be a different object than
                // currentFrame.
                notifyListeners(currentFrame.resolve());
                currentFrame = null;
            }

            // The next pass starts at the first byte this frame did not consume, so a chunk
            // holding several frames yields each in turn.
            origin = processed;
        }

        return processed;
    }

    /**
     * Maps the type id to a new empty frame; CONNECT and any unmatched id throw FrameException.
     */
    public static BaseFrame createFrame(byte threeBitMessageType)
            throws FrameException {
        BaseFrame frame = null;
        if (threeBitMessageType == PacketType.CONNACK.code) {
            frame = new ConnackPacket();
        } else if (threeBitMessageType == PacketType.CONNECT.code) {
            throw new FrameException("20230721 cancel received CONNECT.so return incorrect messageType format "+ threeBitMessageType);
        } else if (threeBitMessageType == PacketType.DISCONNECT.code) {
            frame = new DisconnectPacket();
        } else if (threeBitMessageType == PacketType.ZYIOTSYNC.code) {
            frame = new SyncFrame();
        } else if (threeBitMessageType == PacketType.PINGREQ.code) {
            frame = new PingReqFrame();
        } else if (threeBitMessageType == PacketType.PINGRESP.code) {
            frame = new PingRespFrame();
        } else if (threeBitMessageType == PacketType.TRANSMIT.code) {
            frame = new TransmitFrame();
        } else {
            throw new FrameException("Got incorrect messageType format " + threeBitMessageType);
        }

        return frame;
    }

    private void reset() {
        currentFrame = null;
    }

    private final List<FrameListener> listeners = new ArrayList<FrameListener>();

    /**
     * Calls listeners synchronously in the order added; a listener added twice gets each frame
     * twice.
     */
    public final void notifyListeners(BaseFrame frame) {
        for (FrameListener frameListener : listeners) {
            frameListener.onFrame(frame);
        }
    }

    public final void addListener(FrameListener frameListener) {
        listeners.add(frameListener);
    }

}
