/*
 * Subclasses BleConnectManager's inner BondReceiver, binding it to the given manager through a
 * qualified super call, and forwards each broadcast unchanged to the inherited handling.
 */
package app.ble.connect;

import android.content.Context;
import android.content.Intent;

public class BondReceiverProxy extends BleConnectManager.BondReceiver {
    public final BleConnectManager manager;

    public BondReceiverProxy(final BleConnectManager manager) {
        manager.super();
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
