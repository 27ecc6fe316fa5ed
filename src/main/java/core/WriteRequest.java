package core;

/**
 * A write of one characteristic value.
 */
public class WriteRequest extends CharacteristicRequest {
    WriteRequest(no.nordicsemi.android.ble.WriteRequest request) {
        super(request);
    }
}
