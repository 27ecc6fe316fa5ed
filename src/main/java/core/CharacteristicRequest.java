package core;

import app.ble.callbacks.CharacteristicValueListener;
import app.ble.callbacks.DataReceiveListener;
import app.ble.callbacks.DataSentListener;
import app.ble.callbacks.DeviceActionListener;
import app.ble.callbacks.DeviceEventListener;
import app.ble.callbacks.DeviceStateListener;
import app.ble.callbacks.MtuChangeListener;
import app.ble.callbacks.ResetListener;
import no.nordicsemi.android.ble.MtuRequest;
import no.nordicsemi.android.ble.Operation;
import no.nordicsemi.android.ble.Request;
import no.nordicsemi.android.ble.RequestQueue;
import no.nordicsemi.android.ble.TimeoutableRequest;
import no.nordicsemi.android.ble.ValueChangedCallback;

/**
 * One GATT operation of the Nordic BLE library (a request, a queue of requests or a value
 * callback), with listeners chained on it before enqueue().
 */
public class CharacteristicRequest {
    final Object request;

    CharacteristicRequest(Object request) {
        this.request = request;
    }

    public CharacteristicRequest timeout(long millis) {
        ((TimeoutableRequest) request).timeout(millis);
        return this;
    }

    public CharacteristicRequest add(CharacteristicRequest operation) {
        ((RequestQueue) request).add((Operation) operation.request);
        return this;
    }

    public CharacteristicRequest fail(DeviceStateListener listener) {
        ((Request) request).fail(listener::onStateChanged);
        return this;
    }

    public CharacteristicRequest before(DeviceActionListener listener) {
        ((Request) request).before(listener::onDeviceAction);
        return this;
    }

    public CharacteristicRequest done(DeviceEventListener listener) {
        ((Request) request).done(listener::onDeviceEvent);
        return this;
    }

    public CharacteristicRequest invalid(ResetListener listener) {
        ((Request) request).invalid(listener::reset);
        return this;
    }

    public CharacteristicRequest with(DataSentListener listener) {
        ((no.nordicsemi.android.ble.WriteRequest) request).with(listener::onDataSent);
        return this;
    }

    public CharacteristicRequest split(CharacteristicValueListener listener) {
        ((no.nordicsemi.android.ble.WriteRequest) request).split(listener::onValueChanged);
        return this;
    }

    public CharacteristicRequest withMtuListener(MtuChangeListener listener) {
        ((MtuRequest) request).with(listener::onMtuChanged);
        return this;
    }

    public CharacteristicRequest withListener(DataReceiveListener listener) {
        ((ValueChangedCallback) request).with(listener::onDataReceived);
        return this;
    }

    public void enqueue() {
        ((Request) request).enqueue();
    }
}
