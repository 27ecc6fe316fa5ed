package com.alnolor.common.endpoint.gen;

/**
 * Avro record for one event. Every field except attrValue3 is non-null in SCHEMA$, and the int
 * fields are primitives, so a fresh instance holds 0 and null until set.
 */
@org.apache.avro.specific.AvroGenerated
public class ZyEventData extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Parsed once when the class loads. The field order here fixes the indexes used by get, put and
   * the Builder (eventId=0 … attrValue3=8), so reordering fields in the schema also means
   * renumbering those switches. attrValue3 is the only nullable field, through its bytes/null
   * union. The avro.java.string property makes readers produce java.lang.String, which is what the
   * String casts in put rely on.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"ZyEventData\",\"namespace\":\"com.alnolor.common.endpoint.gen\",\"fields\":[{\"name\":\"eventId\",\"type\":\"int\"},{\"name\":\"attrName\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"eventFlag\",\"type\":\"int\"},{\"name\":\"attrType\",\"type\":\"int\"},{\"name\":\"attrValue1\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"attrValue2\",\"type\":\"int\"},{\"name\":\"totalFrames\",\"type\":\"int\"},{\"name\":\"currentFrame\",\"type\":\"int\"},{\"name\":\"attrValue3\",\"type\":[\"bytes\",\"null\"]}],\"version\":1,\"displayName\":\"ZyEventData\"}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Held as a primitive even though the accessors use Integer. A null passed to any Integer
   * setter, to the all-args constructor or to put is unboxed and throws NullPointerException.
   */
  private int eventId;
  private String attrName;
  private int eventFlag;
  private int attrType;
  private String attrValue1;
  private int attrValue2;
  private int totalFrames;
  private int currentFrame;
  /**
   * Stored by reference. The setters and build() keep the caller's buffer, so later changes to its
   * contents or position show through this record.
   */
  private java.nio.ByteBuffer attrValue3;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public ZyEventData() {}

  /**
   * All-args constructor.
   * @param eventId The new value for eventId
   * @param attrName The new value for attrName
   * @param eventFlag The new value for eventFlag
   * @param attrType The new value for attrType
   * @param attrValue1 The new value for attrValue1
   * @param attrValue2 The new value for attrValue2
   * @param totalFrames The new value for totalFrames
   * @param currentFrame The new value for currentFrame
   * @param attrValue3 The new value for attrValue3
   */
  public ZyEventData(Integer eventId, String attrName, Integer eventFlag, Integer attrType, String attrValue1, Integer attrValue2, Integer totalFrames, Integer currentFrame, java.nio.ByteBuffer attrValue3) {
    // Each Integer argument is unboxed here, so a null for eventId, eventFlag, attrType,
    // attrValue2, totalFrames or currentFrame throws NullPointerException. No check ties
    // currentFrame to totalFrames.
    this.eventId = eventId;
    this.attrName = attrName;
    this.eventFlag = eventFlag;
    this.attrType = attrType;
    this.attrValue1 = attrValue1;
    this.attrValue2 = attrValue2;
    this.totalFrames = totalFrames;
    this.currentFrame = currentFrame;
    this.attrValue3 = attrValue3;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  /**
   * The index matches the schema field position and is used by Avro's generic read and write
   * paths. A value outside 0..8 is rejected.
   */
  @Override
  public Object get(int field$) {
    switch (field$) {
    case 0: return eventId;
    case 1: return attrName;
    case 2: return eventFlag;
    case 3: return attrType;
    case 4: return attrValue1;
    case 5: return attrValue2;
    case 6: return totalFrames;
    case 7: return currentFrame;
    case 8: return attrValue3;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  /**
   * Values arrive already decoded. A null for an int field (0, 2, 3, 5, 6, 7) fails on unboxing,
   * and a value of the wrong type fails with ClassCastException.
   */
  @Override
  public void put(int field$, Object value$) {
    switch (field$) {
    case 0: eventId = (Integer)value$; break;
    case 1: attrName = (String)value$; break;
    case 2: eventFlag = (Integer)value$; break;
    case 3: attrType = (Integer)value$; break;
    case 4: attrValue1 = (String)value$; break;
    case 5: attrValue2 = (Integer)value$; break;
    case 6: totalFrames = (Integer)value$; break;
    case 7: currentFrame = (Integer)value$; break;
    case 8: attrValue3 = (java.nio.ByteBuffer)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'eventId' field.
   * @return The value of the 'eventId' field.
   */
  public Integer getEventId() {
    return eventId;
  }

  /**
   * Sets the value of the 'eventId' field.
   * @param value the value to set.
   */
  public void setEventId(Integer value) {
    // Unboxes the argument, so null throws NullPointerException rather than clearing the field.
    this.eventId = value;
  }

  /**
   * Gets the value of the 'attrName' field.
   * @return The value of the 'attrName' field.
   */
  public String getAttrName() {
    return attrName;
  }

  /**
   * Sets the value of the 'attrName' field.
   * @param value the value to set.
   */
  public void setAttrName(String value) {
    this.attrName = value;
  }

  /**
   * Gets the value of the 'eventFlag' field.
   * @return The value of the 'eventFlag' field.
   */
  public Integer getEventFlag() {
    return eventFlag;
  }

  /**
   * Sets the value of the 'eventFlag' field.
   * @param value the value to set.
   */
  public void setEventFlag(Integer value) {
    this.eventFlag = value;
  }

  /**
   * Gets the value of the 'attrType' field.
   * @return The value of the 'attrType' field.
   */
  public Integer getAttrType() {
    return attrType;
  }

  /**
   * Sets the value of the 'attrType' field.
   * @param value the value to set.
   */
  public void setAttrType(Integer value) {
    this.attrType = value;
  }

  /**
   * Gets the value of the 'attrValue1' field.
   * @return The value of the 'attrValue1' field.
   */
  public String getAttrValue1() {
    return attrValue1;
  }

  /**
   * Sets the value of the 'attrValue1' field.
   * @param value the value to set.
   */
  public void setAttrValue1(String value) {
    this.attrValue1 = value;
  }

  /**
   * Gets the value of the 'attrValue2' field.
   * @return The value of the 'attrValue2' field.
   */
  public Integer getAttrValue2() {
    return attrValue2;
  }

  /**
   * Sets the value of the 'attrValue2' field.
   * @param value the value to set.
   */
  public void setAttrValue2(Integer value) {
    this.attrValue2 = value;
  }

  /**
   * Gets the value of the 'totalFrames' field.
   * @return The value of the 'totalFrames' field.
   */
  public Integer getTotalFrames() {
    return totalFrames;
  }

  /**
   * Sets the value of the 'totalFrames' field.
   * @param value the value to set.
   */
  public void setTotalFrames(Integer value) {
    this.totalFrames = value;
  }

  /**
   * Gets the value of the 'currentFrame' field.
   * @return The value of the 'currentFrame' field.
   */
  public Integer getCurrentFrame() {
    return currentFrame;
  }

  /**
   * Sets the value of the 'currentFrame' field.
   * @param value the value to set.
   */
  public void setCurrentFrame(Integer value) {
    this.currentFrame = value;
  }

  /**
   * Gets the value of the 'attrValue3' field.
   * @return The value of the 'attrValue3' field.
   */
  public java.nio.ByteBuffer getAttrValue3() {
    return attrValue3;
  }

  /**
   * Sets the value of the 'attrValue3' field.
   * @param value the value to set.
   */
  public void setAttrValue3(java.nio.ByteBuffer value) {
    this.attrValue3 = value;
  }

  /**
   * Creates a new ZyEventData RecordBuilder.
   * @return A new ZyEventData RecordBuilder
   */
  public static ZyEventData.Builder newBuilder() {
    // Starts with no field marked as set. build() then needs every field set, because the schema
    // gives none of them a default.
    return new ZyEventData.Builder();
  }
  
  /**
   * Creates a new ZyEventData RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new ZyEventData RecordBuilder
   */
  public static ZyEventData.Builder newBuilder(ZyEventData.Builder other) {
    return new ZyEventData.Builder(other);
  }
  
  /**
   * Creates a new ZyEventData RecordBuilder by copying an existing ZyEventData instance.
   * @param other The existing instance to copy.
   * @return A new ZyEventData RecordBuilder
   */
  public static ZyEventData.Builder newBuilder(ZyEventData other) {
    return new ZyEventData.Builder(other);
  }
  
  /**
   * RecordBuilder for ZyEventData instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<ZyEventData>
    implements org.apache.avro.data.RecordBuilder<ZyEventData> {

    private int eventId;
    private String attrName;
    private int eventFlag;
    private int attrType;
    private String attrValue1;
    private int attrValue2;
    private int totalFrames;
    private int currentFrame;
    private java.nio.ByteBuffer attrValue3;

    /** Creates a new Builder */
    private Builder() {
      super(ZyEventData.SCHEMA$);
    }
    
    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(ZyEventData.Builder other) {
      // The base constructor takes the schema and state from the other builder. The checks below
      // then copy each value and mark it as set.
      super(other);
      // An int field is never null, so this check always passes. Every int field ends up marked as
      // set here, even one that was never set or was cleared in the source builder, where it still
      // holds its old value or 0.
      if (isValidValue(fields()[0], other.eventId)) {
        this.eventId = data().deepCopy(fields()[0].schema(), other.eventId);
        fieldSetFlags()[0] = true;
      }
      // A null attrName fails this check because the schema does not accept null, so the field
      // stays unset. build() will then throw unless it is set again.
      if (isValidValue(fields()[1], other.attrName)) {
        this.attrName = data().deepCopy(fields()[1].schema(), other.attrName);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.eventFlag)) {
        this.eventFlag = data().deepCopy(fields()[2].schema(), other.eventFlag);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.attrType)) {
        this.attrType = data().deepCopy(fields()[3].schema(), other.attrType);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.attrValue1)) {
        this.attrValue1 = data().deepCopy(fields()[4].schema(), other.attrValue1);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.attrValue2)) {
        this.attrValue2 = data().deepCopy(fields()[5].schema(), other.attrValue2);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.totalFrames)) {
        this.totalFrames = data().deepCopy(fields()[6].schema(), other.totalFrames);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.currentFrame)) {
        this.currentFrame = data().deepCopy(fields()[7].schema(), other.currentFrame);
        fieldSetFlags()[7] = true;
      }
      // The bytes/null union accepts null, so a null attrValue3 still counts as set. A non-null
      // buffer is deep-copied, so the new builder does not share it with the source.
      if (isValidValue(fields()[8], other.attrValue3)) {
        this.attrValue3 = data().deepCopy(fields()[8].schema(), other.attrValue3);
        fieldSetFlags()[8] = true;
      }
    }
    
    /**
     * Creates a Builder by copying an existing ZyEventData instance
     * @param other The existing instance to copy.
     */
    private Builder(ZyEventData other) {
            // Copying from a record: each int field is always copied and marked set. The String
            // fields are skipped when null, and attrValue3 is copied even when null.
            super(ZyEventData.SCHEMA$);
      if (isValidValue(fields()[0], other.eventId)) {
        this.eventId = data().deepCopy(fields()[0].schema(), other.eventId);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.attrName)) {
        this.attrName = data().deepCopy(fields()[1].schema(), other.attrName);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.eventFlag)) {
        this.eventFlag = data().deepCopy(fields()[2].schema(), other.eventFlag);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.attrType)) {
        this.attrType = data().deepCopy(fields()[3].schema(), other.attrType);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.attrValue1)) {
        this.attrValue1 = data().deepCopy(fields()[4].schema(), other.attrValue1);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.attrValue2)) {
        this.attrValue2 = data().deepCopy(fields()[5].schema(), other.attrValue2);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.totalFrames)) {
        this.totalFrames = data().deepCopy(fields()[6].schema(), other.totalFrames);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.currentFrame)) {
        this.currentFrame = data().deepCopy(fields()[7].schema(), other.currentFrame);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.attrValue3)) {
        this.attrValue3 = data().deepCopy(fields()[8].schema(), other.attrValue3);
        fieldSetFlags()[8] = true;
      }
    }

    /**
      * Gets the value of the 'eventId' field.
      * @return The value.
      */
    public Integer getEventId() {
      return eventId;
    }

    /**
      * Sets the value of the 'eventId' field.
      * @param value The value of 'eventId'.
      * @return This builder.
      */
    public ZyEventData.Builder setEventId(int value) {
      // An int is never null, so this validation cannot fail.
      validate(fields()[0], value);
      this.eventId = value;
      fieldSetFlags()[0] = true;
      return this; 
    }

    /**
      * Checks whether the 'eventId' field has been set.
      * @return True if the 'eventId' field has been set, false otherwise.
      */
    public boolean hasEventId() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'eventId' field.
      * @return This builder.
      */
    public ZyEventData.Builder clearEventId() {
      // Only the flag is reset. The stored int is kept and getEventId still returns it, but
      // build() treats the field as unset. The other int clear methods behave the same way.
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'attrName' field.
      * @return The value.
      */
    public String getAttrName() {
      return attrName;
    }

    /**
      * Sets the value of the 'attrName' field.
      * @param value The value of 'attrName'.
      * @return This builder.
      */
    public ZyEventData.Builder setAttrName(String value) {
      // Throws AvroRuntimeException for null, because attrName has no null branch and no default.
      // setAttrValue1 behaves the same way.
      validate(fields()[1], value);
      this.attrName = value;
      fieldSetFlags()[1] = true;
      return this; 
    }

    /**
      * Checks whether the 'attrName' field has been set.
      * @return True if the 'attrName' field has been set, false otherwise.
      */
    public boolean hasAttrName() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'attrName' field.
      * @return This builder.
      */
    public ZyEventData.Builder clearAttrName() {
      // Unlike the int fields, the String is nulled as well as being marked unset.
      attrName = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'eventFlag' field.
      * @return The value.
      */
    public Integer getEventFlag() {
      return eventFlag;
    }

    /**
      * Sets the value of the 'eventFlag' field.
      * @param value The value of 'eventFlag'.
      * @return This builder.
      */
    public ZyEventData.Builder setEventFlag(int value) {
      validate(fields()[2], value);
      this.eventFlag = value;
      fieldSetFlags()[2] = true;
      return this; 
    }

    /**
      * Checks whether the 'eventFlag' field has been set.
      * @return True if the 'eventFlag' field has been set, false otherwise.
      */
    public boolean hasEventFlag() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'eventFlag' field.
      * @return This builder.
      */
    public ZyEventData.Builder clearEventFlag() {
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'attrType' field.
      * @return The value.
      */
    public Integer getAttrType() {
      return attrType;
    }

    /**
      * Sets the value of the 'attrType' field.
      * @param value The value of 'attrType'.
      * @return This builder.
      */
    public ZyEventData.Builder setAttrType(int value) {
      validate(fields()[3], value);
      this.attrType = value;
      fieldSetFlags()[3] = true;
      return this; 
    }

    /**
      * Checks whether the 'attrType' field has been set.
      * @return True if the 'attrType' field has been set, false otherwise.
      */
    public boolean hasAttrType() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'attrType' field.
      * @return This builder.
      */
    public ZyEventData.Builder clearAttrType() {
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'attrValue1' field.
      * @return The value.
      */
    public String getAttrValue1() {
      return attrValue1;
    }

    /**
      * Sets the value of the 'attrValue1' field.
      * @param value The value of 'attrValue1'.
      * @return This builder.
      */
    public ZyEventData.Builder setAttrValue1(String value) {
      validate(fields()[4], value);
      this.attrValue1 = value;
      fieldSetFlags()[4] = true;
      return this; 
    }

    /**
      * Checks whether the 'attrValue1' field has been set.
      * @return True if the 'attrValue1' field has been set, false otherwise.
      */
    public boolean hasAttrValue1() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'attrValue1' field.
      * @return This builder.
      */
    public ZyEventData.Builder clearAttrValue1() {
      attrValue1 = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    /**
      * Gets the value of the 'attrValue2' field.
      * @return The value.
      */
    public Integer getAttrValue2() {
      return attrValue2;
    }

    /**
      * Sets the value of the 'attrValue2' field.
      * @param value The value of 'attrValue2'.
      * @return This builder.
      */
    public ZyEventData.Builder setAttrValue2(int value) {
      validate(fields()[5], value);
      this.attrValue2 = value;
      fieldSetFlags()[5] = true;
      return this; 
    }

    /**
      * Checks whether the 'attrValue2' field has been set.
      * @return True if the 'attrValue2' field has been set, false otherwise.
      */
    public boolean hasAttrValue2() {
      return fieldSetFlags()[5];
    }


    /**
      * Clears the value of the 'attrValue2' field.
      * @return This builder.
      */
    public ZyEventData.Builder clearAttrValue2() {
      fieldSetFlags()[5] = false;
      return this;
    }

    /**
      * Gets the value of the 'totalFrames' field.
      * @return The value.
      */
    public Integer getTotalFrames() {
      return totalFrames;
    }

    /**
      * Sets the value of the 'totalFrames' field.
      * @param value The value of 'totalFrames'.
      * @return This builder.
      */
    public ZyEventData.Builder setTotalFrames(int value) {
      validate(fields()[6], value);
      this.totalFrames = value;
      fieldSetFlags()[6] = true;
      return this; 
    }

    /**
      * Checks whether the 'totalFrames' field has been set.
      * @return True if the 'totalFrames' field has been set, false otherwise.
      */
    public boolean hasTotalFrames() {
      return fieldSetFlags()[6];
    }


    /**
      * Clears the value of the 'totalFrames' field.
      * @return This builder.
      */
    public ZyEventData.Builder clearTotalFrames() {
      fieldSetFlags()[6] = false;
      return this;
    }

    /**
      * Gets the value of the 'currentFrame' field.
      * @return The value.
      */
    public Integer getCurrentFrame() {
      return currentFrame;
    }

    /**
      * Sets the value of the 'currentFrame' field.
      * @param value The value of 'currentFrame'.
      * @return This builder.
      */
    public ZyEventData.Builder setCurrentFrame(int value) {
      validate(fields()[7], value);
      this.currentFrame = value;
      fieldSetFlags()[7] = true;
      return this; 
    }

    /**
      * Checks whether the 'currentFrame' field has been set.
      * @return True if the 'currentFrame' field has been set, false otherwise.
      */
    public boolean hasCurrentFrame() {
      return fieldSetFlags()[7];
    }


    /**
      * Clears the value of the 'currentFrame' field.
      * @return This builder.
      */
    public ZyEventData.Builder clearCurrentFrame() {
      fieldSetFlags()[7] = false;
      return this;
    }

    /**
      * Gets the value of the 'attrValue3' field.
      * @return The value.
      */
    public java.nio.ByteBuffer getAttrValue3() {
      return attrValue3;
    }

    /**
      * Sets the value of the 'attrValue3' field.
      * @param value The value of 'attrValue3'.
      * @return This builder.
      */
    public ZyEventData.Builder setAttrValue3(java.nio.ByteBuffer value) {
      // Null is accepted here through the bytes/null union. The buffer is kept by reference and
      // not copied.
      validate(fields()[8], value);
      this.attrValue3 = value;
      fieldSetFlags()[8] = true;
      return this; 
    }

    /**
      * Checks whether the 'attrValue3' field has been set.
      * @return True if the 'attrValue3' field has been set, false otherwise.
      */
    public boolean hasAttrValue3() {
      return fieldSetFlags()[8];
    }


    /**
      * Clears the value of the 'attrValue3' field.
      * @return This builder.
      */
    public ZyEventData.Builder clearAttrValue3() {
      // After this, build() fails unless attrValue3 is set again, even to null, because the union
      // has no default.
      attrValue3 = null;
      fieldSetFlags()[8] = false;
      return this;
    }

    @Override
    public ZyEventData build() {
      // Any failure while filling the record, including a field that was never set, is rethrown
      // below as AvroRuntimeException.
      try {
        ZyEventData record = new ZyEventData();
        // For an unset field, defaultValue is used. This schema declares no defaults, so any unset
        // field makes build() throw instead of leaving 0 or null. The cast to Integer is unboxed
        // into the primitive field.
        record.eventId = fieldSetFlags()[0] ? this.eventId : (Integer) defaultValue(fields()[0]);
        record.attrName = fieldSetFlags()[1] ? this.attrName : (String) defaultValue(fields()[1]);
        record.eventFlag = fieldSetFlags()[2] ? this.eventFlag : (Integer) defaultValue(fields()[2]);
        record.attrType = fieldSetFlags()[3] ? this.attrType : (Integer) defaultValue(fields()[3]);
        record.attrValue1 = fieldSetFlags()[4] ? this.attrValue1 : (String) defaultValue(fields()[4]);
        record.attrValue2 = fieldSetFlags()[5] ? this.attrValue2 : (Integer) defaultValue(fields()[5]);
        record.totalFrames = fieldSetFlags()[6] ? this.totalFrames : (Integer) defaultValue(fields()[6]);
        record.currentFrame = fieldSetFlags()[7] ? this.currentFrame : (Integer) defaultValue(fields()[7]);
        // A null attrValue3 passes through only when it was explicitly set. The buffer reference
        // is handed to the record without copying.
        record.attrValue3 = fieldSetFlags()[8] ? this.attrValue3 : (java.nio.ByteBuffer) defaultValue(fields()[8]);
        return record;
      } catch (Exception e) {
        // Wraps checked and unchecked causes alike, so callers only need to handle
        // AvroRuntimeException.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }
}
