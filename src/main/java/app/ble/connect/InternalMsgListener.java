package app.ble.connect;

import com.norterix.ble.dao.ZYBleMsgListener;

/**
 * A listener that gets only the answers to the SDK's own requests (ids 62964, 62966, 62967).
 */
public interface InternalMsgListener extends ZYBleMsgListener {
}
