/*
 * Describes one operation on a named device attribute, with its id, operation text and value, set
 * only through setters. There are no getters, and no method touches the public jsonDetail field.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class DevAttrOperation implements Serializable {
    private String operId;
    private String operation;
    private String attrName;
    private String attrValue;
    public String jsonDetail;

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }
}
