package com.alnolor.common.endpoint.gen;

import java.nio.ByteBuffer;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.data.RecordBuilder;
import org.apache.avro.specific.AvroGenerated;
import org.apache.avro.specific.SpecificRecord;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.avro.specific.SpecificRecordBuilderBase;

/**
 * Avro record for sync request metadata. Field indexes 0 to 4 follow the order in SCHEMA$:
 * publicKey, endpointPublicKeyHash, zyMetaFlag, hexTypeSize, timeout. get, put, the builder's
 * fields() lookups and its set flags all rely on that order.
 */
@AvroGenerated
public class SyncRequestMetaData extends SpecificRecordBase implements SpecificRecord {

    /**
     * publicKey, endpointPublicKeyHash and timeout are unions with null, while zyMetaFlag and
     * hexTypeSize are plain ints. No field declares a default, so build() needs every field set,
     * the nullable ones included.
     */
    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"SyncRequestMetaData\",\"namespace\":\"com.alnolor.common.endpoint.gen\",\"fields\":[{\"name\":\"publicKey\",\"type\":[\"bytes\",\"null\"]},{\"name\":\"endpointPublicKeyHash\",\"type\":[\"bytes\",\"null\"]},{\"name\":\"zyMetaFlag\",\"type\":\"int\"},{\"name\":\"hexTypeSize\",\"type\":\"int\"},{\"name\":\"timeout\",\"type\":[\"long\",\"null\"]}],\"direction\":\"out\"}");

    private ByteBuffer publicKey;

    private ByteBuffer endpointPublicKeyHash;

    private int zyMetaFlag;

    private int hexTypeSize;

    private Long timeout;

    /**
     * Default constructor.  Note that this does not initialize fields
     * to their default values from the schema.  If that is desired then
     * one should use <code>newBuilder()</code>.
     */
    public SyncRequestMetaData() {}

    /**
     * All-args constructor.
     */
    public SyncRequestMetaData(ByteBuffer publicKey, ByteBuffer endpointPublicKeyHash, Integer zyMetaFlag, Integer hexTypeSize, Long timeout) {
        // Buffers are stored as given, not copied, so later changes to them show through in this
        // record.
        this.publicKey = publicKey;
        this.endpointPublicKeyHash = endpointPublicKeyHash;
        // A null zyMetaFlag or hexTypeSize throws NullPointerException here, when it is unboxed
        // into the int field.
        this.zyMetaFlag = zyMetaFlag;
        this.hexTypeSize = hexTypeSize;
        this.timeout = timeout;
    }

    public static Schema getClassSchema() { return SCHEMA$; }

    /** Creates a new SyncRequestMetaData RecordBuilder */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Creates a new SyncRequestMetaData RecordBuilder by copying an existing Builder */
    public static Builder newBuilder(Builder other) {
        return new Builder(other);
    }

    /** Creates a new SyncRequestMetaData RecordBuilder by copying an existing SyncRequestMetaData instance */
    public static Builder newBuilder(SyncRequestMetaData other) {
        return new Builder(other);
    }

    // Used by DatumWriter.  Applications should not call.
    @Override
    public Object get(int field$) {
        // Positions must match the SCHEMA$ field order, because the Avro writer reads fields by
        // index.
        switch (field$) {
            case 0: return publicKey;
            case 1: return endpointPublicKeyHash;
            case 2: return zyMetaFlag;
            case 3: return hexTypeSize;
            case 4: return timeout;
            default: throw new AvroRuntimeException("Bad index");
        }
    }

    public ByteBuffer getEndpointPublicKeyHash() { return endpointPublicKeyHash; }

    public Integer getHexTypeSize() { return hexTypeSize; }

    public ByteBuffer getPublicKey() { return publicKey; }

    @Override
    public Schema getSchema() { return SCHEMA$; }

    public Long getTimeout() { return timeout; }

    public Integer getZyMetaFlag() { return zyMetaFlag; }

    // Used by DatumReader.  Applications should not call.
    @Override
    @SuppressWarnings(value="unchecked")
    public void put(int field$, Object value$) {
        switch (field$) {
            case 0: publicKey = (ByteBuffer)value$; break;
            case 1: endpointPublicKeyHash = (ByteBuffer)value$; break;
            // A null value at index 2 or 3 throws NullPointerException on unboxing, matching the
            // schema, which allows no null there.
            case 2: zyMetaFlag = (Integer)value$; break;
            case 3: hexTypeSize = (Integer)value$; break;
            case 4: timeout = (Long)value$; break;
            default: throw new AvroRuntimeException("Bad index");
        }
    }

    /**
     * Sets the value of the 'endpointPublicKeyHash' field.
     */
    public void setEndpointPublicKeyHash(ByteBuffer value) {
        this.endpointPublicKeyHash = value;
    }

    /**
     * Sets the value of the 'hexTypeSize' field.
     */
    public void setHexTypeSize(Integer value) {
        // Null throws NullPointerException on unboxing into the int field.
        this.hexTypeSize = value;
    }

    /**
     * Sets the value of the 'publicKey' field.
     */
    public void setPublicKey(ByteBuffer value) {
        this.publicKey = value;
    }

    /**
     * Sets the value of the 'timeout' field.
     */
    public void setTimeout(Long value) {
        this.timeout = value;
    }

    /**
     * Sets the value of the 'zyMetaFlag' field.
     */
    public void setZyMetaFlag(Integer value) {
        // Null throws NullPointerException on unboxing into the int field.
        this.zyMetaFlag = value;
    }

    /** RecordBuilder for SyncRequestMetaData instances. */
    public static class Builder extends SpecificRecordBuilderBase<SyncRequestMetaData>
            implements RecordBuilder<SyncRequestMetaData> {

        private ByteBuffer publicKey;

        private ByteBuffer endpointPublicKeyHash;

        private int zyMetaFlag;

        private int hexTypeSize;

        private Long timeout;

        /** Creates a new Builder */
        private Builder() {
            // All set flags start false, so each field must be set before build().
            super(SyncRequestMetaData.SCHEMA$);
        }

        /** Creates a Builder by copying an existing Builder */
        private Builder(SyncRequestMetaData.Builder other) {
            super(other);
            // A field is marked set because its value passes the check, not because it was set in
            // other. Every field here is an int or a union with null, so the check passes for any
            // value and all five flags end up true. deepCopy gives this builder its own buffers.
            if (isValidValue(fields()[0], other.publicKey)) {
                this.publicKey = data().deepCopy(fields()[0].schema(), other.publicKey);
                fieldSetFlags()[0] = true;
            }
            if (isValidValue(fields()[1], other.endpointPublicKeyHash)) {
                this.endpointPublicKeyHash = data().deepCopy(fields()[1].schema(), other.endpointPublicKeyHash);
                fieldSetFlags()[1] = true;
            }
            if (isValidValue(fields()[2], other.zyMetaFlag)) {
                this.zyMetaFlag = data().deepCopy(fields()[2].schema(), other.zyMetaFlag);
                fieldSetFlags()[2] = true;
            }
            if (isValidValue(fields()[3], other.hexTypeSize)) {
                this.hexTypeSize = data().deepCopy(fields()[3].schema(), other.hexTypeSize);
                fieldSetFlags()[3] = true;
            }
            if (isValidValue(fields()[4], other.timeout)) {
                this.timeout = data().deepCopy(fields()[4].schema(), other.timeout);
                fieldSetFlags()[4] = true;
            }
        }

        /** Creates a Builder by copying an existing SyncRequestMetaData instance */
        private Builder(SyncRequestMetaData other) {
            super(SyncRequestMetaData.SCHEMA$);
            // Same rule as the builder copy: all five fields are marked set. The buffers are
            // deep-copied, so the builder shares no ByteBuffer with the source record.
            if (isValidValue(fields()[0], other.publicKey)) {
                this.publicKey = data().deepCopy(fields()[0].schema(), other.publicKey);
                fieldSetFlags()[0] = true;
            }
            if (isValidValue(fields()[1], other.endpointPublicKeyHash)) {
                this.endpointPublicKeyHash = data().deepCopy(fields()[1].schema(), other.endpointPublicKeyHash);
                fieldSetFlags()[1] = true;
            }
            if (isValidValue(fields()[2], other.zyMetaFlag)) {
                this.zyMetaFlag = data().deepCopy(fields()[2].schema(), other.zyMetaFlag);
                fieldSetFlags()[2] = true;
            }
            if (isValidValue(fields()[3], other.hexTypeSize)) {
                this.hexTypeSize = data().deepCopy(fields()[3].schema(), other.hexTypeSize);
                fieldSetFlags()[3] = true;
            }
            if (isValidValue(fields()[4], other.timeout)) {
                this.timeout = data().deepCopy(fields()[4].schema(), other.timeout);
                fieldSetFlags()[4] = true;
            }
        }

        /** Gets the value of the 'publicKey' field */
        public ByteBuffer getPublicKey() {
            return publicKey;
        }

        /** Sets the value of the 'publicKey' field */
        public Builder setPublicKey(ByteBuffer value) {
            validate(fields()[0], value);
            // The buffer is kept by reference, and build() passes it to the record without
            // copying.
            this.publicKey = value;
            fieldSetFlags()[0] = true;
            return this;
        }

        /** Checks whether the 'publicKey' field has been set */
        public boolean hasPublicKey() {
            return fieldSetFlags()[0];
        }

        /** Clears the value of the 'publicKey' field */
        public Builder clearPublicKey() {
            publicKey = null;
            fieldSetFlags()[0] = false;
            return this;
        }

        /** Gets the value of the 'endpointPublicKeyHash' field */
        public ByteBuffer getEndpointPublicKeyHash() {
            return endpointPublicKeyHash;
        }

        /** Sets the value of the 'endpointPublicKeyHash' field */
        public Builder setEndpointPublicKeyHash(ByteBuffer value) {
            validate(fields()[1], value);
            this.endpointPublicKeyHash = value;
            fieldSetFlags()[1] = true;
            return this;
        }

        /** Checks whether the 'endpointPublicKeyHash' field has been set */
        public boolean hasEndpointPublicKeyHash() {
            return fieldSetFlags()[1];
        }

        /** Clears the value of the 'endpointPublicKeyHash' field */
        public Builder clearEndpointPublicKeyHash() {
            endpointPublicKeyHash = null;
            fieldSetFlags()[1] = false;
            return this;
        }

        /** Gets the value of the 'zyMetaFlag' field */
        public Integer getZyMetaFlag() {
            return zyMetaFlag;
        }

        /** Sets the value of the 'zyMetaFlag' field */
        public Builder setZyMetaFlag(int value) {
            validate(fields()[2], value);
            this.zyMetaFlag = value;
            fieldSetFlags()[2] = true;
            return this;
        }

        /** Checks whether the 'zyMetaFlag' field has been set */
        public boolean hasZyMetaFlag() {
            return fieldSetFlags()[2];
        }

        /** Clears the value of the 'zyMetaFlag' field */
        public Builder clearZyMetaFlag() {
            // Only the flag is cleared and the old value stays. build() then asks for the schema
            // default, which this field lacks, so build() fails until the field is set again.
            fieldSetFlags()[2] = false;
            return this;
        }

        /** Gets the value of the 'hexTypeSize' field */
        public Integer getHexTypeSize() {
            return hexTypeSize;
        }

        /** Sets the value of the 'hexTypeSize' field */
        public Builder setHexTypeSize(int value) {
            validate(fields()[3], value);
            this.hexTypeSize = value;
            fieldSetFlags()[3] = true;
            return this;
        }

        /** Checks whether the 'hexTypeSize' field has been set */
        public boolean hasHexTypeSize() {
            return fieldSetFlags()[3];
        }

        /** Clears the value of the 'hexTypeSize' field */
        public Builder clearHexTypeSize() {
            // Only the flag is cleared. With no schema default, build() fails until the field is
            // set again.
            fieldSetFlags()[3] = false;
            return this;
        }

        /** Gets the value of the 'timeout' field */
        public Long getTimeout() {
            return timeout;
        }

        /** Sets the value of the 'timeout' field */
        public Builder setTimeout(Long value) {
            validate(fields()[4], value);
            this.timeout = value;
            fieldSetFlags()[4] = true;
            return this;
        }

        /** Checks whether the 'timeout' field has been set */
        public boolean hasTimeout() {
            return fieldSetFlags()[4];
        }

        /** Clears the value of the 'timeout' field */
        public Builder clearTimeout() {
            timeout = null;
            fieldSetFlags()[4] = false;
            return this;
        }

        @Override
        public SyncRequestMetaData build() {
            try {
                SyncRequestMetaData record = new SyncRequestMetaData();
                // Unset fields fall back to defaultValue. The schema declares no defaults, so that
                // lookup throws, and the catch rethrows it as AvroRuntimeException.
                record.publicKey = fieldSetFlags()[0] ? this.publicKey : (ByteBuffer) defaultValue(fields()[0]);
                record.endpointPublicKeyHash = fieldSetFlags()[1] ? this.endpointPublicKeyHash : (ByteBuffer) defaultValue(fields()[1]);
                record.zyMetaFlag = fieldSetFlags()[2] ? this.zyMetaFlag : (Integer) defaultValue(fields()[2]);
                record.hexTypeSize = fieldSetFlags()[3] ? this.hexTypeSize : (Integer) defaultValue(fields()[3]);
                record.timeout = fieldSetFlags()[4] ? this.timeout : (Long) defaultValue(fields()[4]);
                return record;
            } catch (Exception e) {
                throw new AvroRuntimeException(e);
            }
        }
    }
}
