/*
 * Callback with one argument-free method that asks the implementer to reset.
 */
package app.ble.callbacks;

public interface ResetListener {
    void reset();
}
