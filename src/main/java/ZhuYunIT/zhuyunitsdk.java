package ZhuYunIT;

import app.ble.util.BleLog;

/**
 * The SDK's log.
 */
public class zhuyunitsdk {
    public static void Zhuyunit(String tag, String msg) {
        BleLog.warn(tag, msg);
    }
}
