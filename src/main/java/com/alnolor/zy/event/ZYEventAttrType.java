/*
 * Lists attribute value kinds: none, string, int, string plus int, or hex.
 */
package com.alnolor.zy.event;

public enum ZYEventAttrType {
    NONE, String,Int, StringAndInt, Hex
}
