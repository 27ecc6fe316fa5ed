/*
 * Lists the two SYNC outcomes with their Avro enum schema. Avro writes a symbol as its index, so
 * the order SUCCESS, FAILURE is part of the wire format.
 */
package com.alnolor.common.endpoint.gen;

@org.apache.avro.specific.AvroGenerated
public enum SyncResponseResultType {
    SUCCESS, FAILURE;

    public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"enum\",\"name\":\"SyncResponseResultType\",\"namespace\":\"com.alnolor.common.endpoint.gen\",\"symbols\":[\"SUCCESS\",\"FAILURE\"]}");

    public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
}
