/*
 * A mutable int box whose public value starts at 0.
 */
package com.alnolor.protocol.status;

public final class ValueHolder {
    public int value = 0;

    private void setValue(int value) {
        this.value = value;
    }

    private int getValue() {
        return value;
    }
}
