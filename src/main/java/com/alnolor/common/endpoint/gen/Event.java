package com.alnolor.common.endpoint.gen;

/**
 * Avro record of one family event on the link: the family name, its data, the sending endpoint
 * (set by the server), the target endpoint, the sub-device keyhash and the meta flags.
 */
@org.apache.avro.specific.AvroGenerated
public class Event extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final String NULLABLE_STRING = "[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]";
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Event\",\"namespace\":\"com.alnolor.common.endpoint.gen\",\"fields\":["
      + "{\"name\":\"eventClassFQN\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},"
      + "{\"name\":\"eventData\",\"type\":" + ZyEventData.SCHEMA$ + "},"
      + "{\"name\":\"source\",\"type\":" + NULLABLE_STRING + "},"
      + "{\"name\":\"target\",\"type\":" + NULLABLE_STRING + "},"
      + "{\"name\":\"subKeyhash\",\"type\":" + NULLABLE_STRING + "},"
      + "{\"name\":\"metaFlag\",\"type\":\"int\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  public String eventClassFQN;
  public ZyEventData eventData;
  public String source;
  public String target;
  public String subKeyhash;
  public int metaFlag;

  public Event() {}

  public Event(String eventClassFQN, ZyEventData eventData, String source, String target, String subKeyhash, int metaFlag) {
    this.eventClassFQN = eventClassFQN;
    this.eventData = eventData;
    this.source = source;
    this.target = target;
    this.subKeyhash = subKeyhash;
    this.metaFlag = metaFlag;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }

  @Override
  public Object get(int field$) {
    switch (field$) {
    case 0: return eventClassFQN;
    case 1: return eventData;
    case 2: return source;
    case 3: return target;
    case 4: return subKeyhash;
    case 5: return metaFlag;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  @Override
  public void put(int field$, Object value$) {
    switch (field$) {
    case 0: eventClassFQN = (String) value$; break;
    case 1: eventData = (ZyEventData) value$; break;
    case 2: source = (String) value$; break;
    case 3: target = (String) value$; break;
    case 4: subKeyhash = (String) value$; break;
    case 5: metaFlag = (Integer) value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
}
