/*
 * Carries one SYNC frame body as an Avro specific record and converts it to and from Avro binary.
 * Avro's generic code reads and writes the three fields by position through get and put. toBytes
 * and fromBytes wrap the specific writer and reader around the shared SCHEMA$.
 */
package com.alnolor.common.endpoint.gen;

/**
 * Avro body of a SYNC frame in both directions: the request id (the first event's id), the
 * server's result (null in a request) and the events.
 */
@org.apache.avro.specific.AvroGenerated
public class EventSyncRequest extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * The record schema splices in the SyncResponseResultType and Event schemas, so changing either
   * of them changes this wire format. The field order here fixes the indexes 0, 1 and 2 used by
   * get and put.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"EventSyncRequest\",\"namespace\":\"com.alnolor.common.endpoint.gen\",\"fields\":["
      + "{\"name\":\"requestId\",\"type\":\"int\"},"
      + "{\"name\":\"status\",\"type\":[\"null\"," + SyncResponseResultType.SCHEMA$ + "]},"
      + "{\"name\":\"events\",\"type\":{\"type\":\"array\",\"items\":" + Event.SCHEMA$ + "}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  public int requestId;
  /**
   * Null is legal here because the schema makes status a union of null and the enum.
   */
  public SyncResponseResultType status;
  public java.util.List<Event> events;

  public EventSyncRequest() {}

  public EventSyncRequest(int requestId, SyncResponseResultType status, java.util.List<Event> events) {
    this.requestId = requestId;
    this.status = status;
    this.events = events;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }

  @Override
  public Object get(int field$) {
    switch (field$) {
    case 0: return requestId;
    case 1: return status;
    case 2: return events;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * The casts are unchecked, so a value of the wrong type throws ClassCastException. A null at
   * index 0 throws on unboxing to int.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void put(int field$, Object value$) {
    switch (field$) {
    case 0: requestId = (Integer) value$; break;
    case 1: status = (SyncResponseResultType) value$; break;
    case 2: events = (java.util.List<Event>) value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Each call uses a fresh binary encoder over an in-memory stream. The flush is needed because
   * the encoder buffers, and without it the returned array could come out short.
   */
  public byte[] toBytes() throws java.io.IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    org.apache.avro.io.BinaryEncoder encoder = org.apache.avro.io.EncoderFactory.get().binaryEncoder(out, null);
    new org.apache.avro.specific.SpecificDatumWriter<EventSyncRequest>(SCHEMA$).write(this, encoder);
    encoder.flush();
    return out.toByteArray();
  }

  public static EventSyncRequest fromBytes(byte[] data) throws java.io.IOException {
    org.apache.avro.io.BinaryDecoder decoder = org.apache.avro.io.DecoderFactory.get().binaryDecoder(data, null);
    return new org.apache.avro.specific.SpecificDatumReader<EventSyncRequest>(SCHEMA$).read(null, decoder);
  }
}
