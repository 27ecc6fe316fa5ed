/*
 * Callback for the start and the end of a named transfer, with its total.
 */
package app.ble.util;

public interface TransferListener {
    // 文件传输开始
    void onTransferStarted(String name, int total);

    // 文件传输完成
    void onTransferFinished(String name, int total);

}
