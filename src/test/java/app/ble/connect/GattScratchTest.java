package app.ble.connect;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ble.BleDevice;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = BleDevice.ShadowOtaUpdater.class, instrumentedPackages = "ota")
public class GattScratchTest {
    @Test
    public void connectAndPing() {
        BleDevice dev = new BleDevice("AA:BB:CC:DD:EE:01", "K1abcdefghijklmnopqrstuvwxyz", 5, 258, BleDevice.NO_PAIRING, "123456");
        FirmwareUpdateManager m = new FirmwareUpdateManager(RuntimeEnvironment.getApplication()) { @Override public void log(int pr, String msg) { System.out.println("LOG " + Thread.currentThread().getName() + " " + android.os.SystemClock.uptimeMillis() + " " + msg); } };
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final List<String> ev = new ArrayList<>();
        m.setListener((BleDataCallback) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{BleDataCallback.class},
                (p, meth, args) -> { ev.add(meth.getName() + (args != null && args.length == 3 && args[2] instanceof byte[] ? app.ble.util.ByteDump.toHex((byte[]) args[2], true) : "")); return meth.getReturnType() == boolean.class ? false : null; }));
        m.connect(dev.device(), 8000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println(android.os.SystemClock.uptimeMillis() + "EV1 " + ev + " state=" + m.getConnectionState() + " ready=" + m.isDeviceReady() + " mtu=" + m.getMtuSize());
        m.sendPdu(new byte[]{(byte) 0xDD, (byte) 0xE8, 0, 2, 0, (byte) (-(0xDD + 0xE8 + 2) & 0xFF)});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("EV2 " + ev);
    }
}
