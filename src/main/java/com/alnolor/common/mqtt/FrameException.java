/*
 * Checked exception with a message, thrown for malformed, unknown or unresolvable frames.
 */
package com.alnolor.common.mqtt;

public final class FrameException extends Exception {

    private static final long serialVersionUID = -4199380083919581924L;

    public FrameException(String message){
        super(message);
    }
}
