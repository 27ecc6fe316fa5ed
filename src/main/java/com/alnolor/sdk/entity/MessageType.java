/*
 * Pairs a message type id with its name. It has setters only, plus a public jsonDetail string.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class MessageType implements Serializable {
    private int id;
    private String name;
    public String jsonDetail;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
