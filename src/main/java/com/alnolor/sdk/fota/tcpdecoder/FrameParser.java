package com.alnolor.sdk.fota.tcpdecoder;

import com.alnolor.sdk.fota.tcpdecoder.frame.Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame 解析类，将一个 byte[] 数组解析成多个 Frame 对象
 */
public final class FrameParser {

    /**
     * 当前解析的 Frame 对象
     */
    Frame currentFrame = null;

    private int frameCount;

    /**
     * 注册的所有回调
     * <p>当一个 Frame 对象完成解析是，会以同步的方式通知所有 listener </p>
     * <p>使用 {@link FrameParser#addListener(FrameListener)} 方法添加回调</p>
     */
    private final List<FrameListener> listeners = new ArrayList<>();

    private Frame getCurrentFrame() {
        return currentFrame;
    }

    private void clearCurrentFrame() {
        this.currentFrame = null;
    }

    private void notifyListeners(Frame frame) {
        for (FrameListener l : listeners) {
            l.onFrame(frame);
        }
    }

    /**
     * 解码一个 byte[] 数组，每个解析完成的 Frame 都会通知所有 listener
     *
     * @param bytes 要解析的字节数组
     * @return 己解析的字节数
     */
    public final int parse(byte[] bytes) {
        int offset = 0;
        while (bytes.length > offset) {
            if (null == currentFrame) {
                int remain = bytes.length - offset;
                if (remain <= 0) {
                    return offset;
                }
                byte frameTypeCode = bytes[offset];
                currentFrame = new Frame(frameTypeCode);
                offset++;
            }
            offset += currentFrame.processBytes(bytes, offset);
            if (currentFrame.isComplete()) {
                Frame frame = currentFrame;
                notifyListeners(frame);
                currentFrame = null;
            }
        }
        return offset;
    }

    /**
     * 给解析器添加一个回调，通知每一个解析成功的 Frame
     *
     * @param listener 要添加的回调
     */
    public final void addListener(FrameListener listener) {
        listeners.add(listener);
    }
}
