/*
 * Pairs a FrameParser with a listener: the public constructor creates a parser and registers
 * itself on it, so feeding bytes to parser calls onFrame once per completed frame. onFrame does
 * nothing here; subclasses override it.
 */
package com.alnolor.sdk.fota.tcpdecoder.frame;

import com.alnolor.sdk.fota.tcpdecoder.FrameListener;
import com.alnolor.sdk.fota.tcpdecoder.FrameParser;

/**
 * 已解码成功的 Frame 回调
 */
public class FrameAdapter implements FrameListener {

    /**
     * 设置 {@link FrameParser} 封装成 {@link FrameAdapter} 对象
     */
    private FrameAdapter(FrameParser parser) {
        this.parser = parser;
        this.parser.addListener(this);
    }

    public FrameAdapter() {
        this.parser = new FrameParser();
        this.parser.addListener(this);
    }

    public FrameParser parser;

    private FrameParser getParser() {
        return parser;
    }

    private void setParser(FrameParser parser) {
        this.parser = parser;
    }

    @Override
    public void onFrame(Frame frame) {

    }
}
