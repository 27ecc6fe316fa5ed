package ZhuYunIT;

import app.ble.util.Logger2;

/**
 * The SDK's log.
 */
public class zhuyunitsdk {
    public static void Zhuyunit(String tag, String msg) {
        Logger2.warn(tag, msg);
    }
}
