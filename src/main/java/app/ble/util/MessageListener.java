/*
 * Callback for a string message sent or received, with an address and an id.
 */
package app.ble.util;

public interface MessageListener {
    void onMessageSent(String message, String address, int id);
    void  onMessageReceived(String message, String address, int id);
}
